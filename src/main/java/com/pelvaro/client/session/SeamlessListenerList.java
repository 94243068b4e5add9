package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A Vector of SeamlessEventListeners that implements the SeamlessEventListener
 * interface. When this collection dispatches a SeamlessEvent, it forwards
 * it to all of the SeamlessEventListeners it contains.
 */
class SeamlessListenerList extends Vector implements SeamlessEventListener {

    /**
     * Kept for the lifetime of the list but not read by the code in this class.
     */
    private final SessionManager manager;

    /**
     * Private; package code uses the two-argument constructor, whose second argument is ignored.
     */
    private SeamlessListenerList(SessionManager manager) {
        this.manager = manager;
    }

    /**
     * Forwards the specified SeamlessEvent to all of the registered
     * SeamlessListeners.
     * @param event
     */
    public void dispatchEvent(SeamlessEvent event) {
        notifyElements(event);
    }
    
    /**
     * Listeners are called in the order they were registered, on the caller's thread.
     */
    private void notifyElements(SeamlessEvent event) {
        Enumeration e =  elements();
        while(e.hasMoreElements()) {
            ((SeamlessEventListener)e.nextElement()).dispatchEvent(event);
        }
    }

    SeamlessListenerList(SessionManager manager, DefaultChannelListener unused) {
        this(manager);
    }
}
