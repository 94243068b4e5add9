package com.pelvaro.client.session;

/**
 * Told of the state changes of a session stack.
 */
public interface SessionStateListener
{
    public void onStateChanged(StateChange event);
}
