package com.pelvaro.client.module;

/**
 * A listener on a session's channel: it is told of the blocks read from it.
 */
public interface ChannelListener extends ReceiveListener {
}
