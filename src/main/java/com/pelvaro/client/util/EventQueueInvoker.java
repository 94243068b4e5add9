package com.pelvaro.client.util;

import java.awt.Toolkit;

public final class EventQueueInvoker {

	private EventQueueInvoker() {}

	private static final InvocationSource handler   = new InvocationSource();
	private static final Toolkit          toolkit   = Toolkit.getDefaultToolkit();
	
	/**
	 * Posts an event to the system event queue that runs <code>runnable</code> later.
	 */	
	public static void invokeLater(Runnable runnable) {
		RunnableEvent event = new RunnableEvent(handler, runnable, RunnableEvent.INVOKE_LATER);
		toolkit.getSystemEventQueue().postEvent(event);
	}
	
	/**
	 * Posts an event to the system event queue that runs <code>runnable</code>
	 * and waits until the event is notified.
	 */	
	public static void invokeAndWait(Runnable runnable) throws InterruptedException {
    	// We lock until processed...
    	RunnableEvent event = new RunnableEvent(handler, runnable, RunnableEvent.INVOKE_AND_WAIT);
        // Whoever notifies the event must hold its lock. Posting while holding it means the notify
        // cannot happen before wait() releases the lock.
        synchronized(event) {
            toolkit.getSystemEventQueue().postEvent(event);
            event.wait();
        }  
	}	
}
