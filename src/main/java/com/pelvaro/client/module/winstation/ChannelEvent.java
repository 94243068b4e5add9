package com.pelvaro.client.module.winstation;

/**
 * The window-adjust command of a channel, queued for the server: command 0x32, the channel, then
 * the count of bytes the client has taken from it as a 16-bit little-endian value.
 */
class ChannelEvent extends PlainPacketBuffer {

    private static final int CMD_WINDOW_ADJUST = 0x32;

    ChannelEvent(int channel, int count) {
        super(new byte[] {(byte) CMD_WINDOW_ADJUST, (byte) channel, (byte) count, (byte) (count >> 8)}, 0, 4);
    }
}
