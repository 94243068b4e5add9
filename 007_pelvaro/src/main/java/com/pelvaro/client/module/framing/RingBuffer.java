package com.pelvaro.client.module.framing;

import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.ChannelContext;
import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.virtualdriver.VirtualDriverException;
import com.pelvaro.client.util.PlatformInfo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

/**
 * A ring buffer that is filled through consumeData and read with
 * little-endian decoding methods; it also writes to its channel.
 * <p>
 * NOTE: the classes methods are synchronised on `this`.
 * </p>
 */
public class RingBuffer implements DataConsumer, ChannelContext, WriteStream {

    /** Was end-of-stream reported? */
		private boolean ended = false;

    private int chunkSize = -1;
    private byte[] stringBytes = new byte[0];
    private char[] stringChars = new char[0];

		public RingBuffer(int channelId, ModuleBase channel, int maxSize) {
				this.capacity = maxSize;

        // `maxSize` must be a power of 2
        int i;
        // Only powers from 4 up to 2^31 pass; the index wrap below relies on capacity - 1 being an
        // all-ones mask.
        for (i = 2; i < 32; i++)
            if (capacity == 1<<i)
                break;
        if (i == 32)
            throw new IllegalArgumentException("maxSize " + maxSize + " is not a power of 2");

        this.channelId = channelId;
        this.channel = channel;
        buffer = new byte[capacity];
        count = 0;
        readPos = 0;
        writePos = 0;
		}

        public final int getChannelId() {
                return channelId;
        }

        /** Send a control command. */
        public void sendControl(int cmd) throws IOException {
                channel.sendCommand(channelId, cmd);
        }

        /** Write bytes to the channel. */
        public void writeBytes(byte buf[], int off, int len) {
            // The chunk size is worked out once, on first write, from the packet size less the
            // encryption level, and kept for later writes.
            if (chunkSize < 0)
                chunkSize = channel.getPacketSize() - channel.getEncryptionLevel();
            // Writes larger than one chunk are split; a zero or negative length sends nothing.
            while (len > 0) {
                int n = Math.min(len, chunkSize);
                channel.sendBytesRange(channelId, buf, off, n);
                len -= n;
                off += n;
            }
        }

        /** Flush channel output. */
        public void flush() {
        }

        /** End stream normally. */
        public void finish() {
                // A null error is passed to signal normal end of stream.
                channel.handleError(null);
        }

    public void endWriting(Throwable reason) {
        if (reason instanceof VirtualDriverException)
            channel.handleError((VirtualDriverException)reason);
        else if (reason == null)
            finish();
        else
            finish();
    }

	/// The channel id of this context
	private int channelId;

    /** The channel used to send data. */
    private ModuleBase channel;

    /** Data buffer */
		private byte[] buffer;

    /** Maximum number of bytes in buffer. */
		private int capacity;

    /** Next position to write to. */
    private int writePos;
    /** Next position to read from. */
    private int readPos;
    /** Number of bytes in buffer. */
		private int count;

        /**
         * Blocks while the buffer is full; readers free space and call notify to wake it.
         */
        public synchronized void consumeData(byte[] buf, int off, int len) throws IOException {
            int consumed = 0;
            while (consumed < len) {

                // we need space in the buffer before we can write
                while (capacity - count == 0 && !ended) {
                    // An interrupt aborts the write, and bytes copied before it stay in the
                    // buffer.
                    try {wait();} catch (InterruptedException e) {throw new InterruptedIOException();}
                }

                // Once the stream has ended, the rest of the input is dropped quietly and no error
                // is raised.
                if (ended) {
                    return;
                }

                // Copies only as much as fits now, then loops back to wait for more room.
                int n = Math.min(capacity - count, len - consumed);
                appendToBuffer(buf, off, n);
                off += n;
                consumed += n;
            }
        }

        /**
         * Append data to buffer.
         *
         * n <= (capacity - count) and there is room for it in `capacity`
         */
        private void appendToBuffer(byte[] buf, int off, int n) {
            // The test uses the room before the physical end of the array, not the free space;
            // data that runs past the end wraps to index 0.
            if (capacity - writePos >= n) {
                // can do it in one go
                System.arraycopy(buf, off, buffer, writePos, n);
                writePos += n;
                // Wraps writePos to 0 when the copy ends exactly at the end of the array.
                writePos &= capacity - 1;
            }
            else {
                // wrap buffer round
                int n2 = capacity - writePos;
                System.arraycopy(buf, off, buffer, writePos, n2);
                // Example: capacity 8, writePos 6, n 5 copies 2 bytes to the end and 3 to the
                // start, leaving writePos at 3.
                writePos = n - n2;
                System.arraycopy(buf, off + n2, buffer, 0, writePos);
            }
            count += n;
            // Wakes one thread waiting on this object, which may be a reader blocked on too few
            // bytes.
            notify();
        }

        public synchronized void endConsuming(int blah, Throwable reason) {
            // notifyAll so every blocked reader and writer sees the end flag and stops waiting.
            ended = true;
            notifyAll();
        }

    /**
     * Read a single byte from the buffer.
     *
     * Blocks until a byte becomes available.
     *
     * @exception EOFException If the end of the stream is encountered..
     */
		public synchronized byte readByte() throws EOFException {
				while (count < 1) {
						if (ended) {
							throw new EOFException();
                     }

                     // Interrupts are ignored here; only end of stream or new data ends the wait.
                     try {wait();} catch (InterruptedException e) {}
                 }
				count--;
				// Index wrap relies on capacity being a power of two.
				byte b = buffer[readPos++];
				readPos &= capacity - 1;
				notify();
				return b;
		}

    public int readUnsignedByte() throws EOFException {
        return this.readByte() & 0xFF;
    }

    /** Read a signed 2-byte int. (little-endian) */
    public int readShort() throws EOFException {
        int i = readUnsignedShort();
        // Sign-extends bit 15: 0xFFFE becomes -2.
        if ((i & 0x08000) != 0) i |= 0xFFFF0000;
        return i;
    }

    /** Read an unsigned 2-byte int. (little-endian) */
    public synchronized int readUnsignedShort() throws EOFException {
        // Waits for both bytes at once so a value is never half read.
        while (count < 2) {
            if (ended) throw new EOFException();
                try {wait();} catch (InterruptedException e) {}
        }
        int i = buffer[readPos++] & 0xFF;
        readPos &= capacity - 1;
        i |= (buffer[readPos++] & 0xFF) << 8;
        readPos &= capacity - 1;
        count -= 2;
        notify();
        return i;
    }

    /** Read a signed 3-byte int. (little-endian) */
    public int readInt24() throws EOFException {
        int i = readUnsignedInt24();
        // Sign-extends bit 23: 0xFFFFFF becomes -1.
        if ((i & 0x800000) != 0) i |= 0xFF000000;
        return i;
    }

    /** Read an unsigned 3-byte int. (little-endian) */
    public synchronized int readUnsignedInt24() throws EOFException {
        while (count < 3) {
            if (ended) throw new EOFException();
                try {wait();} catch (InterruptedException e) {}
        }
        int i = buffer[readPos++] & 0xFF;
        readPos &= capacity - 1;
        i |= (buffer[readPos++] & 0xFF) << 8;
        readPos &= capacity - 1;
        i |= (buffer[readPos++] & 0xFF) << 16;
        readPos &= capacity - 1;
        count -= 3;
        notify();
        return i;
    }

    /** Read a signed 4-byte int. (little-endian) */
    public synchronized int readInt() throws EOFException {
        while (count < 4) {
            if (ended) throw new EOFException();
                try {wait();} catch (InterruptedException e) {}
        }
        int i = buffer[readPos++] & 0xFF;
        readPos &= capacity - 1;
        i |= (buffer[readPos++] & 0xFF) << 8;
        readPos &= capacity - 1;
        i |= (buffer[readPos++] & 0xFF) << 16;
        readPos &= capacity - 1;
        i |= (buffer[readPos++] & 0xFF) << 24;
        readPos &= capacity - 1;
        count -= 4;
        notify();
        return i;
    }

    /** Skip the given number of bytes. */
    public synchronized void skip(int n) throws EOFException {
        // Skips in steps of at most capacity, since a single wait for more than capacity bytes
        // could never be satisfied.
        while (n > capacity) {
            skipInBuffer(capacity);
            n -= capacity;
        }
        skipInBuffer(n);
    }

    /** Skip the given number of bytes. */
    private void skipInBuffer(int n) throws EOFException {
        // A negative n would move readPos backwards and raise count.
        while (count < n) {
            if (ended) throw new EOFException();
            try {wait();} catch (InterruptedException e) {}
        }
        count -= n;
        readPos += n;
        readPos &= capacity - 1;
        notify();
    }

    /** Read a string from the buffer. */
    public String readString(int type, int byteLen) throws EOFException {
        // The scratch arrays only grow and are reused; callers get a new String, never the arrays
        // themselves.
        if (byteLen > stringBytes.length)
            stringBytes = new byte[byteLen];
        readFully(stringBytes, 0, byteLen);
        // type 1: little-endian UTF-16
        if (type == 1) {
            // An odd byte count drops the last byte.
            int len = byteLen >> 1;
            if (len > stringChars.length)
                stringChars = new char[len];
            int i = 0, j = 0;
            while (i < len) {
                // Reads byte j as the low half and byte j+1 as the high half of each char.
                stringChars[i++] = (char)((stringBytes[j] & 0xFF) | (stringBytes[j+1] << 8));
                j += 2;
            }
            return new String(stringChars, 0, len);
        }
        else {
            try {
                return new String(stringBytes, 0, byteLen,
                    PlatformInfo.getEncodingName("ASCII"));
            }
            catch (UnsupportedEncodingException e) {
                // fall back to the default charset
                return new String(stringBytes, 0, byteLen);
            }
        }
    }

    /**
     * Fill the given buffer with bytes from the stream.
     */
    public synchronized void readFully(byte[] dest, int off, int len) throws EOFException {
        // Splits reads larger than the buffer so each part can be filled in full.
        while (len > capacity) {
            readFromBuffer(dest, off, capacity);
            off += capacity;
            len -= capacity;
        }
        readFromBuffer(dest, off, len);
    }

    /**
     * Read from the buffer into a given array.
     */
    private void readFromBuffer(byte[] dest, int off, int len) throws EOFException {
        while (count < len) {
            if (ended) {
                throw new EOFException();
            }

            try {wait();} catch (InterruptedException e) {}
        }

        if (len <= capacity - readPos) {
            // we can wholly satisfy the request without wrapping
            System.arraycopy(buffer, readPos, dest, off, len);
            readPos += len;
            readPos &= capacity - 1;
        }
        else {
            int n = capacity - readPos;
            System.arraycopy(buffer, readPos, dest, off, n);
            // Example: capacity 8, readPos 6, len 5 takes 2 bytes from the end and 3 from the
            // start, leaving readPos at 3.
            readPos = len - n;
            System.arraycopy(buffer, 0, dest, off + n, readPos);
        }
        count -= len;
        notify();
    }

    /** Return the number of bytes which can be read without blocking. */
    public int available() {
        // Read without the lock, so the value may already be stale when used.
        return count;
    }
}
