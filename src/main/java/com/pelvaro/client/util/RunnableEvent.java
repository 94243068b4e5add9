/*
 * An ActionEvent that carries a Runnable, with an invocation source and a command string that says
 * how it is run.
 */
package com.pelvaro.client.util;

import java.awt.event.ActionEvent;

/**
 * RunnableEvent is used internally to support invokeLater and invokeAndWait
 */
final class RunnableEvent extends ActionEvent {
	/**
	 * With the INVOKE_AND_WAIT command, the posting thread is blocked on the event itself.
	 */
	static final String INVOKE_LATER = "invokeLater";
	static final String INVOKE_AND_WAIT = "invokeAndWait";
	private static final int    EVENT_ID = 2999;

	private Runnable runnable;
	
	public RunnableEvent(InvocationSource source, Runnable runnable, String command) {
		super(source, EVENT_ID, command);
		
		this.runnable = runnable;
	}
	
	public Runnable getRunnable() { return runnable; };
}
