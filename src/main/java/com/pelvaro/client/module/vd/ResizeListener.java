package com.pelvaro.client.module.vd;

import java.awt.Dimension;

/**
 * The virtual driver that takes a new size of the session's display.
 */
public interface ResizeListener {

	void onResize(Dimension size);
}
