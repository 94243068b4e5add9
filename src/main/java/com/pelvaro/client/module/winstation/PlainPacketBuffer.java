package com.pelvaro.client.module.winstation;

/**
 * A queued packet of winstation bytes, sent as they are, without a virtual channel header.
 */
public class PlainPacketBuffer extends PacketBuffer {

    public PlainPacketBuffer(byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
    }
}
