package com.pelvaro.client.module.vd;

/**
 * A virtual driver described to the server as type 2, with one length.
 */
public interface ClipboardVirtualDriver {

	int getLength();
}
