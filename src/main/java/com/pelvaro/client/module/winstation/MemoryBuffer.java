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
        data = new byte[0x10000];
        limit = 0;
        pos = 0;
    }

    public byte readByte()
        throws IOException
    {
        return data[pos++];
    }

    public void readBytes(byte bytes[], int i, int j)
        throws IOException
    {
        System.arraycopy(data, pos, bytes, i, j);
        pos += j;
    }

    public int readUnsignedByte()
        throws IOException
    {
        return data[pos++] & 0xff;
    }

    public int readShort()
        throws IOException
    {
        int i = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        if((i & 0x8000) != 0)
            i |= 0xffff0000;
        return i;
    }

    public int readInt()
        throws IOException
    {
        int i = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        return i;
    }

    public int readUnsignedShort()
        throws IOException
    {
        int i = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
        pos += 3;
        if((i & 0x800000) != 0)
            i |= 0xff000000;
        return i;
    }

    public int readUnsignedInt()
        throws IOException
    {
        int i = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
        pos += 3;
        return i;
    }

    public int readVarInt()
        throws IOException
    {
        int i = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | data[pos + 3] << 24;
        pos += 4;
        return i;
    }

    public void skip(int i)
        throws IOException
    {
        pos += i;
    }

    public String readString(int i, int j)
        throws IOException
    {
        Object obj = null;
        String s;
        if(i == 1)
        {
            // j little-endian UTF-16 characters
            StringBuffer stringbuffer = new StringBuffer();
            for(int k = 0; k < j * 2; k += 2)
                stringbuffer.append((char)((data[pos + k] & 0xff) + ((data[pos + k + 1] & 0xff) << 8)));

            s = new String(stringbuffer);
        } else
        {
            s = new String(data, pos, j);
        }
        pos += j * (i == 1 ? 2 : 1);
        return s;
    }

    public int available()
    {
        return limit - pos;
    }

    public void onData(byte bytes[], int i, int j)
    {
        System.arraycopy(bytes, i, data, pos, j);
        pos += j;
    }

    public void onErrorCode(int i, Throwable throwable)
    {
        closed = true;
    }

    public void onException(Throwable throwable)
    {
    }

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
