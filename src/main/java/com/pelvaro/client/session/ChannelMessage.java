package com.pelvaro.client.session;

/**
 * Receives the status notices of a running session.
 */
public interface ChannelMessage
{
    public void onStateChange(StatusNotice notice);
}
