package com.pelvaro.client.module.framing;

import java.io.IOException;
import java.net.ProtocolException;

/**
 * A <code>DataConsumer</code> that adds a 2-byte little-endian
 * length (including the two length bytes) to data written to it.
 */
public final class LengthPrefixedWriter extends RingBuffer {

    public LengthPrefixedWriter(int channelId, ModuleBase channel, int maxSize) {
        super(channelId, channel, maxSize);
    }

    public synchronized void consumeData(byte[] buf, int off, int len) throws IOException {

        byte[] header = new byte[2];
        // The length counts the two header bytes too, so a payload of 65533 bytes is the largest
        // accepted; 65534 gives 65536 and throws.
        len += 2;
        if (len > 65535)
            throw new ProtocolException("Outsize frame: " + len);
        // Low byte first: a total of 300 (0x012C) is sent as 0x2C, 0x01.
        header[0] = (byte)len;
        header[1] = (byte)(len >>> 8);
        // Both writes happen under this object's lock, so no other writer can slip data between
        // the header and its payload.
        super.consumeData(header, 0, 2);
        super.consumeData(buf, off, len - 2);
    }
}
