/*
 * Sends outgoing bytes through the owning WinStation, tagged with this channel's id and in pieces
 * of at most CHUNK_SIZE, and holds incoming bytes in a fixed ring buffer for blocking
 * little-endian reads. consumeData is the producer side: it waits for enough free space, copies
 * the data in one or two pieces, and then notifies. Each read method waits until enough bytes are
 * buffered, advances readPos with a mask wrap, and notifies a blocked producer. writePos, readPos
 * and available are shared between threads and are changed after construction only inside
 * synchronized methods.
 */
package com.pelvaro.client.module.winstation;

import com.pelvaro.client.module.OutputChannel;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.DataConsumer;

import java.io.IOException;

public class VirtualChannel implements DataConsumer, InputChannel, OutputChannel {

    private WinStation owner;
    /**
     * Ring storage: unread data starts at readPos and spans available bytes, and it may wrap past
     * the end back to index 0.
     */
    private byte[] buffer;
    private int capacity;
    private int channelId;
    private int writePos;
    private int readPos;
    /**
     * Count of unread bytes; the free space that consumeData waits for is capacity minus this.
     */
    private int available;

    // Maximum number of bytes handed to the owner per write.
    private final static int CHUNK_SIZE = 500;
    
    public VirtualChannel(int channelId, WinStation ds, int capacity) {
        this.capacity = capacity;
        this.channelId = channelId;
        this.owner = ds;
        
        buffer = new byte[this.capacity];
        this.available = 0;
        this.readPos = 0;
        this.writePos = 0;
    }
    
    public final int getChannelId() {
        return channelId;
    }
    
    public void writeByte(int b) throws IOException {
        owner.writeChannelByte(channelId, b);
    }

    /**
     * Splits the range into CHUNK_SIZE pieces: for example, len 1200 is sent as 500, 500 and 200
     * bytes, with off advancing each time; len 0 sends nothing.
     */
    public void writeBytes(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int amount = Math.min(len, CHUNK_SIZE);
            owner.writeChannelRange(channelId, b, off, amount);
            len -= amount;
            off += amount;
        }
    }
    
    /**
     * Empty because this class keeps no output buffer of its own; each write is passed to the
     * owner at once.
     */
    public void flush() throws IOException {
    }
    
    public synchronized void consumeData(byte[] b, int off, int len) {
        
        // Waits until the whole block fits; the read methods call notify after they free space, so
        // this loop checks again.
        while (len > capacity - available) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        
        if (capacity - writePos >= len) {
            System.arraycopy(b, off, buffer, writePos, len);
            writePos += len;
            // Does a bitmask instead of a modulus here. Assumes that capacity is a power of two.
            writePos &= (capacity - 1);
        }
        else {
            // Wrapping copy: with capacity 8, writePos 6 and len 5, two bytes go to indexes 6 and
            // 7, writePos becomes 3, and three bytes go to indexes 0 to 2.
            int c = capacity - writePos;
            System.arraycopy(b, off, buffer, writePos, c);
            writePos = (len - c);
            System.arraycopy(b, off + c, buffer, 0, writePos);
        }
        
        available += len;
        // Wakes one waiting thread so that a blocked reader can check available again.
        notify();
    }
    
    public synchronized byte readByte() throws IOException {
        while (available < 1) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        available--;
        byte result = buffer[readPos++];
        readPos &= (capacity - 1);  
        notify();
        return result;
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xff;
    }

    /**
     * Sign-extends the 16-bit value: 0xFFFE becomes -2.
     */
    public int readShort() throws IOException {
        int val = readUnsignedShort();
        if ((val & 0x8000) != 0) {
            val |= 0xffff0000;
        }
        return val;
    }

    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
     */
    public synchronized int readUnsignedShort() throws IOException {
        while (available < 2) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        int result = (buffer[readPos++] & 0xff);
        readPos &= (capacity - 1);
        result |= (buffer[readPos++] & 0xff) << 8;
        readPos &= (capacity - 1);
        available -= 2;
        notify();
        return result;
    }

    /**
     * Reads three bytes and sign-extends from bit 23, so 0x800000 becomes 0xFF800000.
     */
    public int readChar() throws IOException {
        int val = readUnsignedInt();
        if ((val & 0x800000) != 0) {
            val |= 0xff000000;
        }
        return val;
    }

    /**
     * Returns a 3-byte little-endian value in the range 0 to 0xFFFFFF.
     */
    public synchronized int readUnsignedInt() throws IOException {
        while (available < 3) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        int result =(buffer[readPos++] & 0xff);
        readPos &= (capacity - 1);
        result |= (buffer[readPos++] & 0xff) << 8;
        readPos &= (capacity - 1);
        result |= (buffer[readPos++] & 0xff) << 16;
        readPos &= (capacity - 1);
        available -= 3;
        notify();
        return result;
    }

    /**
     * Shifting the fourth byte into bits 24 to 31 gives a negative int when its high bit is set.
     */
    public synchronized int readInt() throws IOException {
        while (available < 4) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        int result =(buffer[readPos++] & 0xff);
        readPos &= (capacity - 1);
        result |= (buffer[readPos++] & 0xff) << 8;
        readPos &= (capacity - 1);
        result |= (buffer[readPos++] & 0xff) << 16;
        readPos &= (capacity - 1);
        result |= (buffer[readPos++] & 0xff) << 24;
        readPos &= (capacity - 1);

        available -= 4;
        notify();
        return result;
    }


    public synchronized void skipBytes(int n) {
        while (available < n) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        available -= n;
        // Skips the bytes by moving readPos without copying anything.
        readPos += n;
        readPos &= (capacity - 1);
        notify();
    }

    public String readString(int encodeType,  int length) throws IOException {
        byte[] buf = new byte[length];
        readFully(buf, 0, length);
        String result= null;
        // Type 1 treats the bytes as 16-bit little-endian characters, and an odd trailing byte is
        // dropped; any other type uses the platform default charset.
        if (encodeType == 1) {
            // little endian 16-bit characters
            StringBuffer drop = new StringBuffer();
            for (int i = 0; i + 1 < buf.length; i += 2) {
                // For example, the bytes 0x41 and 0x00 give 'A'.
                drop.append((char) ((buf[i] & 0xff) + ((buf[i + 1] & 0xff) << 8)));
            }
            result= new String(drop);
        } else {
            result= new String(buf);
        }
        return result;
    }

    public synchronized void readFully(byte[] b, int off, int len) throws IOException {
        while (available < len) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        // All in one copy
        if (len <= capacity - readPos) {
            System.arraycopy(buffer, readPos, b, off, len);
            readPos += len;
            readPos &= (capacity - 1);
        }
        // Split into 2 copies
        else {
            // Wrapping read: with capacity 8, readPos 6 and len 4, two bytes come from indexes 6
            // and 7, readPos becomes 2, and two more bytes come from indexes 0 and 1.
            int in = capacity - readPos;
            System.arraycopy(buffer, readPos, b, off, in);
            readPos = len - in;
            System.arraycopy(buffer, 0, b, off + in, readPos);
        }

        available -= len;
        notify();
    }

}
