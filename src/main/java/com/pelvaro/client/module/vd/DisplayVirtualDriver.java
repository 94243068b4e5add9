package com.pelvaro.client.module.vd;

/**
 * A virtual driver described to the server as type 1, with two sizes, and two more for a server
 * with high throughput.
 */
public interface DisplayVirtualDriver {

	int getWidth();

	int getHeight();

	int getWidthEx();

	int getHeightEx();
}
