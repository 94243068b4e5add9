/*
 * Receives display state events through three callbacks, which DisplayStateNotifier selects by
 * event type 0, 1 or 2.
 */
package com.pelvaro.client.session;

/**
 * A listener for DisplayStateEvent events.
 *
 */
public interface DisplayStateListener {

    public void onEventZero(final DisplayStateEvent event);

    public void onEventOne(final DisplayStateEvent event);

    public void onEventTwo(final DisplayStateEvent event);
}
