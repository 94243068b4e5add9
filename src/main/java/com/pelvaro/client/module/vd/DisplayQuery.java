package com.pelvaro.client.module.vd;

/**
 * The virtual driver that tells the session its display mode.
 */
public interface DisplayQuery {

	int getDisplayMode();
}
