/*
 * Applies a clamped rectangle to a window's peer through the event queue. The peer is captured
 * when the task is built, so a later destroy that clears the window's peer does not affect it.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Rectangle;

class PeerBoundsTask implements Runnable {
	final SeamlessBridge peer;

	private final Rectangle bounds;

	private final TwiWindow window;

	PeerBoundsTask(TwiWindow window, Rectangle bounds) {
		this.window = window;
		this.bounds = bounds;
		this.peer = TwiWindow.getPeer(this.window);
	}

	public void run() {
		if (this.peer == null) {
			return;
		}
		// A zero or negative size is never applied as bounds; the peer only loses focusability
		// when the window's style lacks the tested bit.
		if (this.bounds.width <= 0 || this.bounds.height <= 0) {
			if ((TwiWindow.getStyle(this.window) & 536870912) == 0) {
				this.peer.setFocusable(false);
			}
		} else {
			this.peer.setBounds(this.bounds);
			this.peer.setFocusable(TwiWindow.isReady(this.window));
		}
	}
}
