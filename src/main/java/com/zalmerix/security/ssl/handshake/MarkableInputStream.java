/*
 * Marks the current read position of a byte-array stream so reset() can rewind there after a
 * failed parse.
 */
package com.zalmerix.security.ssl.handshake;

import java.io.ByteArrayInputStream;

class MarkableInputStream extends ByteArrayInputStream
{

    MarkableInputStream(byte buffer[])
    {
        super(buffer);
    }

    MarkableInputStream(byte buffer[], int offset, int length)
    {
        super(buffer, offset, length);
    }

    void markCurrent()
    {
        mark(pos);
    }
}
