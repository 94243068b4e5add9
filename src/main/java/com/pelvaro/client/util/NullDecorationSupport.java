package com.pelvaro.client.util;

import java.awt.Frame;

/**
 * An empty placeholder used when no undecorating support is available.
 */
class NullDecorationSupport implements DecorationSupport {
	public boolean isUndecoratedSupported() {
		return false;
	}

	/**
	 * Does nothing, which matches isUndecoratedSupported returning false.
	 */
	public void setUndecorated(Frame frame, boolean undecorated) {
	}
}
