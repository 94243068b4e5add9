package com.pelvaro.client.session;

/**
 * Receives the connection notices of the transport driver.
 */
public interface ChannelEvent
{
    public void onConnectionChange(ConnectedNotice notice);
}
