/*
 * Queued by destroy to make the detached peer non-focusable and then destroy it on the event
 * queue.
 */
package com.pelvaro.client.module.vd.twi.impl;

class PeerCloseTask implements Runnable {
	private final SeamlessBridge peer;

	private final TwiWindow window;

	PeerCloseTask(TwiWindow window, SeamlessBridge peer) {
		this.window = window;
		this.peer = peer;
	}

	public void run() {
		this.peer.setFocusable(false);
		this.peer.destroy();
	}
}
