package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Notifier for display state events.
 * 
 */
public class DisplayStateNotifier implements DisplayStateListener {

	/**
	 * Constructor: Creates a new instance of DisplayStateNotifier.
	 * 
	 */
	public DisplayStateNotifier() {
		// Fans display state events out to registered listeners, keyed on the event type.
		super();
	}

	/**
	 * registered DisplayStateListeners.
	 */
	Vector listeners = new Vector();

	/**
	 * Send a DisplayStateEvent to all interested listeners
	 * 
	 */
	public void onEventZero(final DisplayStateEvent event) {
		dispatch(event);
	}

	/**
	 * Send a DisplayStateEvent to all interested listeners
	 * 
	 */
	public void onEventOne(final DisplayStateEvent event) {
		dispatch(event);
	}

	/**
     * Send a DisplayEvent to all interested listeners
     * 
     */
    public void onEventTwo(final DisplayStateEvent event) {
        dispatch(event);
    }

	/**
	 * Registers a listener for DisplayStateEvent events
	 * 
	 * @param listener
	 *            object that implements the DisplayStateListener interface
	 */
	public synchronized void addListener(final DisplayStateListener listener) {
		// Null is turned away here so dispatch never has to check for it.
		if (listener == null) {
			throw new NullPointerException("DisplayStateListener");
		}
		// Adding the same listener twice is ignored, so it is notified once per event.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.addElement(listener);
	}

	/**
	 * removes a DisplayStateListener from those Listeners interested in DisplayState info
	 * 
	 * @param listener
	 *            object that implements the DisplayStateListener interface.
	 */
	public synchronized void removeListener(final DisplayStateListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Events with a type other than 0, 1 or 2 reach no listener, whichever notifier method
	 * received them.
	 */
	void dispatch(final DisplayStateEvent event) {
		final Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			final DisplayStateListener listener = (DisplayStateListener) e.nextElement();
			// The event's own type decides the callback, not which onEvent method took it in.
			switch (event.getType()) {
				case 0:
					listener.onEventZero(event);
					break;
				case 1:
					listener.onEventOne(event);
					break;
				case 2:
					listener.onEventTwo(event);
					break;
			}
		}
	}
}
