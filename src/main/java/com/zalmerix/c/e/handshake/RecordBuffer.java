/*
 * An input stream over buffered handshake bytes. append returns a new buffer with the unread
 * remainder followed by the new data, and setMark lets a parser rewind to the current position.
 */
package com.zalmerix.c.e.handshake;

import java.io.ByteArrayInputStream;

class RecordBuffer extends ByteArrayInputStream
{
    public RecordBuffer append(byte bytes[], int length)
    {
        int available = available();
        byte combined[] = new byte[available + length];
        // Only unread bytes are carried over, so bytes already consumed are dropped from the new
        // buffer.
        read(combined, 0, available);
        System.arraycopy(bytes, 0, combined, available, length);
        return new RecordBuffer(combined);
    }

    RecordBuffer(byte bytes[])
    {
        super(bytes);
    }

    RecordBuffer()
    {
        super(new byte[0]);
    }

    void setMark()
    {
        mark(available());
    }
}
