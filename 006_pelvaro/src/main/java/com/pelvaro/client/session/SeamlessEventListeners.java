/*
 * A Vector of SeamlessListener objects that is itself a SeamlessListener, so one registration on
 * the stack delivers each event to every element in insertion order.
 */
package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

class SeamlessEventListeners extends Vector implements SeamlessListener {
    private final Session session;

    SeamlessEventListeners(final Session _session) {
        super();
        session = _session;
    }

    public void onSeamlessEvent(final SeamlessEvent event) {
        forwardToAll(event);
    }

    /**
     * Each element is cast to SeamlessListener here, so a foreign element fails only when an event
     * arrives.
     */
    private void forwardToAll(final SeamlessEvent event) {
        final Enumeration e = elements();

        while (e.hasMoreElements()) {
            final SeamlessListener displayStateListener = (SeamlessListener) e.nextElement();
            displayStateListener.onSeamlessEvent(event);
        }
    }
}
