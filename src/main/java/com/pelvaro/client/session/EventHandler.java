package com.pelvaro.client.session;

/**
 * Told of each state a session manager goes through.
 */
public interface EventHandler
{
    public void onStateChanged(StateChange event);
}
