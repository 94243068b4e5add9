/*
 * A fixed 65536-byte array is first filled as an InboundSink, with onData appending at pos, and
 * then read as a DataReader after flip sets limit to the filled length and moves pos back to 0.
 * Multi-byte reads are little-endian and advance pos without checking limit, and available reports
 * limit - pos. clear empties the buffer for reuse.
 */
package com.pelvaro.client.module.winstation;

import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.InboundSink;

import java.io.IOException;

public class MemoryBuffer
    implements DataReader, InboundSink
{

    public MemoryBuffer()
    {
        closed = false;
        data = new byte[BUFFER_SIZE];
        limit = 0;
        pos = 0;
    }

    public byte readByte()
        throws IOException
    {
        return data[pos++];
    }

    public void readBytes(byte bytes[], int offset, int length)
        throws IOException
    {
        System.arraycopy(data, pos, bytes, offset, length);
        pos += length;
    }

    public int readUnsignedByte()
        throws IOException
    {
        return data[pos++] & 0xff;
    }

    public int readShort()
        throws IOException
    {
        // Two bytes, sign-extended from bit 15; e.g. bytes 0xFE, 0xFF give 0xFFFE, which becomes
        // -2.
        int value = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        if((value & 0x8000) != 0)
            value |= 0xffff0000;
        return value;
    }

    public int readInt()
        throws IOException
    {
        // Reads the same two bytes as readShort but leaves them unsigned, so 0xFE, 0xFF gives
        // 65534.
        int value = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        return value;
    }

    public int readUnsignedShort()
        throws IOException
    {
        // Three bytes, sign-extended from bit 23; readUnsignedInt reads the same three bytes
        // without the extension.
        int value = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
        pos += 3;
        if((value & 0x800000) != 0)
            value |= 0xff000000;
        return value;
    }

    public int readUnsignedInt()
        throws IOException
    {
        int value = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
        pos += 3;
        return value;
    }

    public int readVarInt()
        throws IOException
    {
        // The top byte is not masked, so its sign becomes the sign of the 32-bit result.
        int value = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | data[pos + 3] << 24;
        pos += 4;
        return value;
    }

    public void skip(int amount)
        throws IOException
    {
        pos += amount;
    }

    public String readString(int format, int length)
        throws IOException
    {
        String text;
        if(format == 1)
        {
            // length little-endian UTF-16 characters
            StringBuffer chars = new StringBuffer();
            for(int k = 0; k < length * 2; k += 2)
                chars.append((char)((data[pos + k] & 0xff) + ((data[pos + k + 1] & 0xff) << 8)));

            text = new String(chars);
        } else
        {
            text = new String(data, pos, length);
        }
        // Format 1 uses two bytes per character, so a length of 3 advances pos by 6; any other
        // format uses length bytes, decoded with the platform default charset.
        pos += length * (format == 1 ? 2 : 1);
        return text;
    }

    public int available()
    {
        return limit - pos;
    }

    public void onData(byte bytes[], int offset, int length)
    {
        System.arraycopy(bytes, offset, data, pos, length);
        pos += length;
    }

    public void onErrorCode(int code, Throwable throwable)
    {
        closed = true;
    }

    public void onException(Throwable throwable)
    {
    }

    /**
     * Call after filling and before reading: limit becomes the number of bytes written so far.
     */
    public void flip()
    {
        limit = pos;
        pos = 0;
    }

    public void clear()
    {
        limit = 0;
        pos = 0;
    }

    private static final int BUFFER_SIZE = 0x10000;
    private byte data[];
    private int pos;
    private int limit;
    private boolean closed;
}
