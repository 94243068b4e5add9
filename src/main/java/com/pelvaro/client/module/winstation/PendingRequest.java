package com.pelvaro.client.module.winstation;

/**
 * An item of the outbound queue (ChannelBuffer), waiting to be sent to the server. An item that is
 * done has started to go out; items added later queue behind the done ones.
 */
public abstract class PendingRequest {

    boolean done;
}
