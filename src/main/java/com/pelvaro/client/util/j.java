package com.pelvaro.client.util;

import java.awt.Frame;

/**
 * Uses Frame.setUndecorated to show the Frame with or without its borders.
 */
public class j implements DecorationSupport {
	public boolean isUndecoratedSupported() {
		return true;
	}

	/**
	 * This method will ensure that the frame is not visible while its borders
	 * are added or removed.  It will then ensure that the frame is visible again.
	 * @param frame The frame to be changed.
	 * @param undecorated false to remove the borders, true to keep them
	 */
	public void setUndecorated(Frame frame, boolean undecorated) {
		boolean needShow = frame.isVisible();
		if (needShow) {
			frame.setVisible(false);
		}
		// Frame.setUndecorated throws while the frame is displayable, so dispose() must come
		// before it.
		frame.dispose();
		// The parameter is inverted: true here keeps the decorations.
		frame.setUndecorated(!undecorated);
		if (needShow) {
			frame.setVisible(true);
		}
	}
}
