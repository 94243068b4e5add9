package com.pelvaro.client.util;

import com.ms.awt.peer.ComponentPeerX;
import com.ms.win32.User32;

import java.awt.Frame;

class k implements DecorationSupport {

	public boolean isUndecoratedSupported() {
		return true;
	}

	/**
	 * This method will ensure that the frame is not visible while its borders
	 * are removed through the native window style.  It will then ensure that
	 * the frame is visible again.
	 * 
	 * @param frame The frame to be changed.
	 * @param undecorated false to remove the borders, true to keep them
	 */
	public void setUndecorated(Frame frame, boolean undecorated) {
		boolean needShow = frame.isVisible();
		if (needShow) {
			frame.setVisible(false);
		}
		frame.dispose();
		frame.addNotify();
		if (!undecorated) {
			Object peer = frame.getPeer();
			if (peer instanceof ComponentPeerX) {
				int hwnd = ((ComponentPeerX)peer).getHwnd();
				// -16 is GWL_STYLE; 0xc40000 is WS_BORDER | WS_DLGFRAME | WS_THICKFRAME
				User32.SetWindowLong(hwnd, -16, User32.GetWindowLong(hwnd, -16) & ~0xc40000);
			}
		}
		if (needShow) {
			frame.setVisible(true);
		}
	}
}
