/*
 * Adapts a ChannelContext to the ThinwireStreamReader interface by forwarding each read, skip and
 * remaining query unchanged to the current context. setStream rebinds it, so one reader object can
 * serve successive contexts without being rebuilt.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.ChannelContext;

import java.io.IOException;

public class ThinwireStream extends ThinwireStreamReader {
    private ChannelContext stream;

    ThinwireStream(ChannelContext stream) {
        this.stream = stream;
    }

    /**
     * Takes effect from the next call. The class keeps no buffered bytes, so nothing from the old
     * context carries over.
     */
    void setStream(ChannelContext stream) {
        this.stream = stream;
    }

    public byte readByte() throws IOException {
        return stream.readByte();
    }

    public void readFully(byte[] buf, int offset, int len) throws IOException {
        stream.readFully(buf, offset, len);
    }

    public int readUnsignedByte() throws IOException {
        return stream.readUnsignedByte();
    }

    public int readUnsignedInt() throws IOException {
        return stream.readUnsignedInt();
    }

    public int readUnsignedShort() throws IOException {
        return stream.readUnsignedShort();
    }

    public int readShort() throws IOException {
        return stream.readShort();
    }

    public int readInt() throws IOException {
        return stream.readInt();
    }

    /**
     * Returns an int, as the context's readLong does here; ObjectCache reads its hash parts
     * through it.
     */
    public int readLong() throws IOException {
        return stream.readLong();
    }

    public void skipBytes(int n) throws IOException {
        stream.skipBytes(n);
    }

    public String readString(int byteCount, int flags) throws IOException {
        return stream.readString(byteCount, flags);
    }

    public int remaining() {
        return stream.remaining();
    }
}
