/*
 * A per-channel ring buffer that the decoder fills through writeHeader and onData and a reader
 * drains through the DataReader methods, with each side blocking in a timed wait when the other
 * has not kept up. Positions are masked with bufferSize - 1, and one slot is left unused so that
 * readPos == writePos means empty. A blocked side publishes the byte count it needs in a wait
 * mark, and the other side notifies once that much is present. onErrorCode sets closed and wakes
 * both sides, so waits that still lack bytes end in EOFException.
 */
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

    public PacketStream(int id, WinstationDriver winstationDriver, int maxSize, boolean lengthHeader)
    {
        // 0x7fffffff means nobody is waiting: masked counts never reach it, so no notify is sent.
        readWaitMark = 0x7fffffff;
        writeWaitMark = 0x7fffffff;
        closed = false;
        headerBytes = new byte[2];
        stringBytes = new byte[0];
        stringChars = new char[0];
        // The mask arithmetic needs a power-of-two size: 4096 & 4095 is 0 and passes, while 3000 &
        // 2999 is nonzero and throws.
        if(maxSize == 0 || (maxSize & maxSize - 1) != 0)
        {
            throw new IllegalArgumentException((new StringBuffer()).append("maxSize ").append(maxSize).append(" is not a power of 2").toString());
        } else
        {
            channelId = id;
            driver = winstationDriver;
            bufferSize = maxSize;
            bufferMask = bufferSize - 1;
            // Writes, reads and skips are split into quarter-buffer pieces so each piece fits
            // within the bufferSize - 1 usable bytes.
            chunkSize = bufferSize / 4;
            buffer = new byte[bufferSize];
            readPos = 0;
            writePos = 0;
            writesLengthHeader = lengthHeader;
            return;
        }
    }

    public final int getChannelId()
    {
        return channelId;
    }

    public void sendWindowAdjust(int event)
        throws IOException
    {
        driver.sendEvent(channelId, event);
    }

    public void writeChunk(byte bytes[], int offset, int length)
    {
        driver.sendBytes(channelId, bytes, offset, length);
    }

    public void finish()
    {
    }

    public void sendClose()
    {
        // A null fault is passed to the driver as the close signal.
        driver.handleError((DriverFault)null);
    }

    public void onError(Throwable throwable)
    {
        // Only a DriverFault is passed on; null or any other Throwable becomes sendClose.
        if(throwable instanceof DriverFault)
            driver.handleError((DriverFault)throwable);
        else
        if(throwable == null)
            sendClose();
        else
            sendClose();
    }

    void writeHeader(int length)
        throws IOException
    {
        if(writesLengthHeader)
        {
            // PacketWriter encodes the length into the two header bytes, which enter the ring
            // ahead of the payload like ordinary data.
            PacketWriter.write(headerBytes, 0, length);
            writeChunked(headerBytes, 0, 2);
        }
    }

    public void onData(byte bytes[], int offset, int length)
        throws IOException
    {
        writeChunked(bytes, offset, length);
    }

    private void writeChunked(byte bytes[], int offset, int length)
        throws IOException
    {
        int chunk;
        for(chunk = chunkSize; length > chunk; length -= chunk)
        {
            // Free space is (readPos - writePos - 1) & mask; e.g. size 16, readPos 4 and writePos
            // 10 give 9 free and 6 used, 15 in all.
            if(chunk > (readPos - writePos - 1 & bufferMask))
                waitForSpace(chunk);
            // If the stream closed while space was available, the remaining bytes are dropped
            // without an error; a close seen inside waitForSpace throws EOFException instead.
            if(closed)
                return;
            copyToBuffer(bytes, offset, chunk);
            offset += chunk;
        }

        // The remainder waits for a full chunk of space, not just its own length.
        if(length > (readPos - writePos - 1 & bufferMask))
            waitForSpace(chunk);
        if(closed)
        {
            return;
        } else
        {
            copyToBuffer(bytes, offset, length);
            return;
        }
    }

    private void copyToBuffer(byte bytes[], int offset, int length)
    {
        if(bufferSize - writePos >= length)
        {
            System.arraycopy(bytes, offset, buffer, writePos, length);
            writePos = writePos + length & bufferMask;
        } else
        {
            // wraps around the end of the ring buffer
            int firstPart = bufferSize - writePos;
            int secondPart = length - firstPart;
            System.arraycopy(bytes, offset, buffer, writePos, firstPart);
            System.arraycopy(bytes, offset + firstPart, buffer, 0, secondPart);
            // e.g. size 16, writePos 12 and length 6: 4 bytes fill slots 12 to 15, 2 bytes go to
            // slots 0 and 1, and writePos becomes 2.
            writePos = secondPart;
        }
        // Wakes a reader blocked in waitForData once the used count reaches the amount it asked
        // for.
        if((writePos - readPos & bufferMask) >= writeWaitMark)
            synchronized(this)
            {
                notify();
            }
    }

    private synchronized void waitForSpace(int needed)
        throws IOException
    {
        // The writer sets readWaitMark here and the read methods check it after each consume.
        readWaitMark = needed;
        try
        {
            while(needed > (readPos - writePos - 1 & bufferMask)) 
            {
                if(closed)
                    throw new EOFException();
                // The timeout makes the loop recheck space and closed even if a notify is missed.
                wait(TIMEOUT_MS);
            }
        }
        catch(InterruptedException e)
        {
            // Unlike waitForData, an interrupt aborts the write, and readWaitMark keeps the needed
            // value because the reset below is skipped.
            throw new InterruptedIOException();
        }
        readWaitMark = 0x7fffffff;
    }

    public synchronized void onErrorCode(int code, Throwable throwable)
    {
        closed = true;
        // notifyAll wakes both a waiting reader and a waiting writer so each sees closed.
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
        // readPos is only ever stored masked, so the first index needs no mask; later indexes in
        // multi-byte reads do.
        byte value = buffer[i++];
        readPos = i & bufferMask;
        // Free space after this read, compared with the amount a blocked writer asked for.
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
        int value = buffer[i++] & 0xff | (buffer[i++ & bufferMask] & 0xff) << 8;
        readPos = i & bufferMask;
        if((i - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
        return value;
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
        int value = buffer[i++] & 0xff | (buffer[i++ & bufferMask] & 0xff) << 8 | (buffer[i++ & bufferMask] & 0xff) << 16;
        readPos = i & bufferMask;
        if((i - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
        return value;
    }

    public int readVarInt()
        throws EOFException
    {
        int i = readPos;
        if((writePos - i & bufferMask) < 4)
            waitForData(4);
        // The top byte is not masked, so it sets the sign of the result.
        int value = buffer[i++] & 0xff | (buffer[i++ & bufferMask] & 0xff) << 8 | (buffer[i++ & bufferMask] & 0xff) << 16 | buffer[i++ & bufferMask] << 24;
        readPos = i & bufferMask;
        if((i - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
        return value;
    }

    public void skip(int amount)
        throws EOFException
    {
        // Skips in chunk-sized steps so each step can be met by a buffer holding at most
        // bufferSize - 1 bytes.
        for(; amount > chunkSize; amount -= chunkSize)
            skipBytes(chunkSize);

        skipBytes(amount);
    }

    private void skipBytes(int amount)
        throws EOFException
    {
        if((writePos - readPos & bufferMask) < amount)
            waitForData(amount);
        int pos = readPos;
        readPos = pos + amount & bufferMask;
        if((readPos - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
    }

    public String readString(int format, int length)
        throws EOFException
    {
        // stringBytes and stringChars are reused across calls and only ever grow.
        if(length > stringBytes.length)
            stringBytes = new byte[length];
        readBytes(stringBytes, 0, length);
        if(format == 1)
        {
            // little-endian UTF-16
            int charCount = length >> 1;
            if(charCount > stringChars.length)
                stringChars = new char[charCount];
            int i;
            for(i = 0; i < charCount; i++)
                stringChars[i] = (char)(stringBytes[i * 2] & 0xff | stringBytes[i * 2 + 1] << 8);

            return new String(stringChars, 0, charCount);
        }
        try
        {
            // Other formats decode through the platform's alias for ASCII and fall back to the
            // default charset if that alias is unsupported.
            return new String(stringBytes, 0, length, PlatformInfo.getEncodingAlias("ASCII"));
        }
        catch(UnsupportedEncodingException e)
        {
            return new String(stringBytes, 0, length);
        }
    }

    public void readBytes(byte bytes[], int offset, int length)
        throws EOFException
    {
        for(int chunk = chunkSize; length > chunk; length -= chunk)
        {
            readBytesInto(bytes, offset, chunk);
            offset += chunk;
        }

        readBytesInto(bytes, offset, length);
    }

    private void readBytesInto(byte bytes[], int offset, int length)
        throws EOFException
    {
        int pos = readPos;
        // Blocks until the whole piece is present, then copies it with one or two arraycopy calls
        // depending on whether it crosses the end of the array.
        if((writePos - pos & bufferMask) < length)
            waitForData(length);
        if(length <= bufferSize - pos)
        {
            System.arraycopy(buffer, pos, bytes, offset, length);
            pos = readPos = pos + length & bufferMask;
        } else
        {
            // wraps around the end of the ring buffer
            int firstPart = bufferSize - pos;
            int secondPart = length - firstPart;
            System.arraycopy(buffer, pos, bytes, offset, firstPart);
            System.arraycopy(buffer, 0, bytes, offset + firstPart, secondPart);
            pos = secondPart;
            readPos = secondPart;
        }
        if((pos - writePos - 1 & bufferMask) >= readWaitMark)
            synchronized(this)
            {
                notify();
            }
    }

    private synchronized void waitForData(int needed)
        throws EOFException
    {
        // The reader sets writeWaitMark here and copyToBuffer checks it after each write.
        writeWaitMark = needed;
        // Used bytes are (writePos - readPos) & mask; the loop exits once enough bytes are
        // present, or throws once the stream is closed.
        while(needed > (writePos - readPos & bufferMask))
        {
            if(closed)
                throw new EOFException();
            try
            {
                wait(TIMEOUT_MS);
            }
            catch(InterruptedException e)
            {
                // interruptions are ignored; keep waiting for data or close
            }
        }
        writeWaitMark = 0x7fffffff;
    }

    public int available()
    {
        // Counts bytes written but not yet read, from 0 up to bufferSize - 1.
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
