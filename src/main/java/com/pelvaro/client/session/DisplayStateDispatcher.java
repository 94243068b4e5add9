package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A <code>DisplayStateDispatcher</code> implements the
 * <code>DisplayStateListener</code> interface, and manages a list of interested
 * <code>DisplayStateListener</code>s. When a <code>DisplayStateEvent</code> has to be
 * dispatched, it forwards dispatches to all listeners that are in this list. 
 *  
 */
public class DisplayStateDispatcher implements DisplayStateListener
{

    /**
     * Adds and removes are synchronized; dispatching walks a copy of the Vector, so a listener
     * added or removed meanwhile does not disturb it.
     */
    Vector listeners = new Vector();

    /* (non-Javadoc)
     * @see com.pelvaro.client.session.DisplayStateListener#onDisplayInitialized(com.pelvaro.client.session.SessionEvent)
     */
    public void onDisplayInitialized(SessionEvent event) {
        dispatchDisplayState(event);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.session.DisplayStateListener#onDisplayHidden(com.pelvaro.client.session.SessionEvent)
     */
    public void onDisplayHidden(SessionEvent event)
    {
        dispatchDisplayState(event);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.session.DisplayStateListener#onDisplayMinimized(com.pelvaro.client.session.SessionEvent)
     */
    public void onDisplayMinimized(SessionEvent event) {
        dispatchDisplayState(event);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.session.DisplayStateListener#onDisplayRestored(com.pelvaro.client.session.SessionEvent)
     */
    public void onDisplayRestored(SessionEvent event) {
        dispatchDisplayState(event);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.session.DisplayStateListener#isDisplayAccepting(com.pelvaro.client.session.SessionEvent)
     */
    public boolean isDisplayAccepting(SessionEvent event) {
        // Returns true as soon as any listener accepts, and false when there are no listeners.
        Enumeration e = ((Vector) listeners.clone()).elements();
        while (e.hasMoreElements()) {
            if (((DisplayStateListener) e.nextElement()).isDisplayAccepting(event)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Registers the provided DisplayStateListener with this object.
     * After this, any DisplayStateEvents will be dispatched to this
     * listener. This method is thread safe and ignores repeated
     * registrations of the same listener.
     * @param listener The DisplayStateListener to be added.
     */ 
    public synchronized void addDisplayStateListener(DisplayStateListener listener) {
        // Rejects null at registration so dispatch never has to check for it.
        if (listener == null) {
            throw new NullPointerException( "DisplayStateListener" );
        }

        // A listener registered twice is stored once, so it receives each event only once.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    /**
     * Unregisters the provided DisplayStateListener with this object.
     * After this, any DisplayStateEvents that are dispatched will no longer
     * be delivered to this listener. This method is thread safe.
     * @param listener The DisplayStateListener to be removed.
     */
    public synchronized void removeDisplayStateListener(DisplayStateListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * Convenience method that takes the specified DisplayStateEvent and forwards
     * it to all of the registered DisplayStateListeners.
     * @param event
     */
    void dispatchDisplayState(SessionEvent event) {
        Enumeration e = ((Vector) listeners.clone()).elements();
        while (e.hasMoreElements()) {
            DisplayStateListener listener = (DisplayStateListener) e.nextElement();
            // The event type picks the callback; types outside 0 to 3 are dropped silently.
            switch (event.getType())
            {
            case 0: // initialized
                listener.onDisplayInitialized(event);
                break;
            case 1: // hidden
                listener.onDisplayHidden(event);
                break;
            case 2: // minimized
                listener.onDisplayMinimized(event);
                break;
            case 3: // restored
                listener.onDisplayRestored(event);
                break;
            default:
            }
        }
    }
}
