package com.pelvaro.client.session;

/** Resets Session on exit */
class SessionTeardownHandler implements SessionStateListener {
    private final Session session;

    SessionTeardownHandler(final Session _session) {
        session = _session;
    }

    /**
     * @see SessionStateListener#onSessionStateChanged(SessionState)
     */
    public void onSessionStateChanged(final SessionState event) {
        // Only state 0 triggers teardown; every other state is ignored.
        if (0 == event.getState()) {
            // Notify display state listeners while the stack is still attached.
            DisplayStateEvent seamlessEvent=new DisplayStateEvent(this,0);

            // Display listeners are told first, while the stack is still attached.
            session.displayStateListeners.dispatch(seamlessEvent);

            // Detach everything from the stack and reset the session.
            session.stack.detachHidDispatcher();
            // Each listener attached in start is taken off, except the HID listener, which goes
            // through detachHidDispatcher.
            session.stack.removeObserver(session.observers);
            session.stack.removeSeamlessListener(session.seamlessListeners);
            session.stack.removeEventListener(session.displayStateListeners);
            session.stack.removeStateListener(session.eventQueue);
            // Clearing stack lets start run again and makes the getters throw NoStackException.
            session.stack = null;
            session.closing = false;
        }
    }
}
