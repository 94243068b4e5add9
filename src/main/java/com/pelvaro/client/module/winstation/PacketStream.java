package com.pelvaro.client.module.winstation;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.module.DataReader;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.InboundSink;
import com.pelvaro.client.module.vd.DriverFault;
import com.pelvaro.client.util.PacketWriter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

// Referenced classes of package com.pelvaro.client.module.wd:
//            WinstationDriver
public class PacketStream
    implements InboundSink, DataReader, DataSink
{

    public PacketStream(int i, WinstationDriver winstationdriver, int j, boolean flag)
    {
        readWaitMark = 0x7fffffff;
        writeWaitMark = 0x7fffffff;
        closed = false;
        headerBytes = new byte[2];
        stringBytes = new byte[0];
        stringChars = new char[0];
        if(j == 0 || (j & j - 1) != 0)
        {
            throw new IllegalArgumentException((new StringBuffer()).append("maxSize ").append(j).append(" is not a power of 2").toString());
        } else
        {
            channelId = i;
            driver = winstationdriver;
            bufferSize = j;
            bufferMask = bufferSize - 1;
            chunkSize = bufferSize / 4;
            buffer = new byte[bufferSize];
            readPos = 0;
            writePos = 0;
            writesLengthHeader = flag;
            return;
        }
    }

    public final int getChannelId()
    {
        return channelId;
    }

    public void sendWindowAdjust(int i)
        throws IOException
    {
        driver.sendEvent(channelId, i);
    }

    public void writeChunk(byte bytes[], int i, int j)
    {
        driver.sendBytes(channelId, bytes, i, j);
    }

    public void finish()
    {
    }

    public void sendClose()
    {
        driver.handleError((DriverFault)null);
    }

    public void onError(Throwable throwable)
    {
        if(throwable instanceof DriverFault)
            driver.handleError((DriverFault)throwable);
        else
        if(throwable == null)
            sendClose();
        else
            sendClose();
    }

    void writeHeader(int i)
        throws IOException
    {
        if(writesLengthHeader)
        {
            PacketWriter.write(headerBytes, 0, i);
            writeChunked(headerBytes, 0, 2);
        }
    }

    public void onData(byte bytes[], int i, int j)
        throws IOException
    {
        writeChunked(bytes, i, j);
    }

    private void writeChunked(byte bytes[], int i, int j)
        throws IOException
    {
        int k;
        for(k = chunkSize; j > k; j -= k)
        {
            if(k > (readPos - writePos - 1 & bufferMask))
                waitForSpace(k);
            if(closed)
                return;
            copyToBuffer(bytes, i, k);
            i += k;
        }

        if(j > (readPos - writePos - 1 & bufferMask))
            waitForSpace(k);
        if(closed)
        {
            return;
        } else
        {
            copyToBuffer(bytes, i, j);
            return;
        }
    }

    private void copyToBuffer(byte bytes[], int i, int j)
    {
        if(bufferSize - writePos >= j)
        {
            System.arraycopy(bytes, i, buffer, writePos, j);
            writePos = writePos + j & bufferMask;
        } else
        {
            // wraps around the end of the ring buffer
            int k = bufferSize - writePos;
            int l = j - k;
            System.arraycopy(bytes, i, buffer, writePos, k);
            System.arraycopy(bytes, i + k, buffer, 0, l);
            writePos = l;
        }
        if((writePos - readPos & bufferMask) >= writeWaitMark)
            synchronized(this)
            {
                notify();
            }
    }

    private synchronized void waitForSpace(int i)
        throws IOException
    {
        readWaitMark = i;
        try
        {
            while(i > (readPos - writePos - 1 & bufferMask)) 
            {
                if(closed)
                    throw new EOFException();
                wait(10000L);
            }
        }
        catch(InterruptedException interruptedexception)
        {
            throw new InterruptedIOException();
        }
        readWaitMark = 0x7fffffff;
    }

    public synchronized void onErrorCode(int i, Throwable throwable)
    {
        closed = true;
        notifyAll();
    }

    public synchronized void onException(Throwable throwable)
    {
    }

    public byte readByte()
        throws EOFException
    {
        int i = readPos;
        if((writePos - i & bufferMask) < 1)
            waitForData(1);
        byte value = buffer[i++];
        readPos = i & bufferMask;
        if((i - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
        return value;
    }

    public int readUnsignedByte()
        throws EOFException
    {
        return readByte() & 0xff;
    }

    public int readShort()
        throws EOFException
    {
        int i = readInt();
        if((i & 0x8000) != 0)
            i |= 0xffff0000;
        return i;
    }

    public int readInt()
        throws EOFException
    {
        int i = readPos;
        if((writePos - i & bufferMask) < 2)
            waitForData(2);
        int j = buffer[i++] & 0xff | (buffer[i++ & bufferMask] & 0xff) << 8;
        readPos = i & bufferMask;
        if((i - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
        return j;
    }

    public int readUnsignedShort()
        throws EOFException
    {
        int i = readUnsignedInt();
        if((i & 0x800000) != 0)
            i |= 0xff000000;
        return i;
    }

    public int readUnsignedInt()
        throws EOFException
    {
        int i = readPos;
        if((writePos - i & bufferMask) < 3)
            waitForData(3);
        int j = buffer[i++] & 0xff | (buffer[i++ & bufferMask] & 0xff) << 8 | (buffer[i++ & bufferMask] & 0xff) << 16;
        readPos = i & bufferMask;
        if((i - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
        return j;
    }

    public int readVarInt()
        throws EOFException
    {
        int i = readPos;
        if((writePos - i & bufferMask) < 4)
            waitForData(4);
        int j = buffer[i++] & 0xff | (buffer[i++ & bufferMask] & 0xff) << 8 | (buffer[i++ & bufferMask] & 0xff) << 16 | buffer[i++ & bufferMask] << 24;
        readPos = i & bufferMask;
        if((i - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
        return j;
    }

    public void skip(int i)
        throws EOFException
    {
        for(; i > chunkSize; i -= chunkSize)
            skipBytes(chunkSize);

        skipBytes(i);
    }

    private void skipBytes(int i)
        throws EOFException
    {
        if((writePos - readPos & bufferMask) < i)
            waitForData(i);
        int j = readPos;
        readPos = j + i & bufferMask;
        if((readPos - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
    }

    public String readString(int i, int j)
        throws EOFException
    {
        if(j > stringBytes.length)
            stringBytes = new byte[j];
        readBytes(stringBytes, 0, j);
        if(i == 1)
        {
            // little-endian UTF-16
            int k = j >> 1;
            if(k > stringChars.length)
                stringChars = new char[k];
            int l;
            for(l = 0; l < k; l++)
                stringChars[l] = (char)(stringBytes[l * 2] & 0xff | stringBytes[l * 2 + 1] << 8);

            return new String(stringChars, 0, k);
        }
        try
        {
            return new String(stringBytes, 0, j, PlatformInfo.getEncodingAlias("ASCII"));
        }
        catch(UnsupportedEncodingException unsupportedencodingexception)
        {
            return new String(stringBytes, 0, j);
        }
    }

    public void readBytes(byte bytes[], int i, int j)
        throws EOFException
    {
        for(int k = chunkSize; j > k; j -= k)
        {
            readBytesInto(bytes, i, k);
            i += k;
        }

        readBytesInto(bytes, i, j);
    }

    private void readBytesInto(byte bytes[], int i, int j)
        throws EOFException
    {
        int k = readPos;
        if((writePos - k & bufferMask) < j)
            waitForData(j);
        if(j <= bufferSize - k)
        {
            System.arraycopy(buffer, k, bytes, i, j);
            k = readPos = k + j & bufferMask;
        } else
        {
            // wraps around the end of the ring buffer
            int l = bufferSize - k;
            int i1 = j - l;
            System.arraycopy(buffer, k, bytes, i, l);
            System.arraycopy(buffer, 0, bytes, i + l, i1);
            k = i1;
            readPos = i1;
        }
        if((k - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
    }

    private synchronized void waitForData(int i)
        throws EOFException
    {
        writeWaitMark = i;
        while(i > (writePos - readPos & bufferMask))
        {
            if(closed)
                throw new EOFException();
            try
            {
                wait(10000L);
            }
            catch(InterruptedException interruptedexception)
            {
                // interruptions are ignored; keep waiting for data or close
            }
        }
        writeWaitMark = 0x7fffffff;
    }

    public int available()
    {
        return writePos - readPos & bufferMask;
    }

    private static final long TIMEOUT_MS = 10000L;
    private final int channelId;
    private final byte buffer[];
    private final WinstationDriver driver;
    private final int bufferSize;
    private final int bufferMask;
    private final int chunkSize;
    private volatile int writePos;
    private volatile int readPos;
    private volatile int readWaitMark;
    private volatile int writeWaitMark;
    private volatile boolean closed;
    private final boolean writesLengthHeader;
    private final byte headerBytes[];
    private byte stringBytes[];
    private char stringChars[];
}
