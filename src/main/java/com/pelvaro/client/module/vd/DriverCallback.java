package com.pelvaro.client.module.vd;

/**
 * A virtual driver described to the server as type 3, with two sizes, and two more for a server
 * with high throughput.
 */
public interface DriverCallback {

	int getWidth();

	int getHeight();

	int getWidthEx();

	int getHeightEx();
}
