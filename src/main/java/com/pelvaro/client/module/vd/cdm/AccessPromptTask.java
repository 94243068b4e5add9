/*
 * Asks the user one yes/no question through the channel session's display handler and keeps the
 * answer; CdmChannel.promptUser runs it via EventQueueInvoker.invokeAndWait, then reads isGranted.
 */
package com.pelvaro.client.module.vd.cdm;

class AccessPromptTask implements Runnable {
	/**
	 * Volatile so the caller's thread sees the answer; it stays false if run never finishes.
	 */
	volatile boolean granted;
	volatile String title;
	volatile String message;
	private final CdmChannel table;

	AccessPromptTask(CdmChannel table, String title, String message) {
		this.table = table;
		this.granted = false;
		this.title = title;
		this.message = message;
	}

	public void run() {
		this.granted = CdmChannel.getSession(table).displayHandler.confirm(title, message);
	}

	boolean isGranted() {
		return granted;
	}
}
