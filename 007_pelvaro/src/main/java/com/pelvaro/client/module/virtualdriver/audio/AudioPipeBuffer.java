package com.pelvaro.client.module.virtualdriver.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 *
 * Thread-safe FIFO
 *
 */

public final class AudioPipeBuffer extends InputStream {
    /**
     * A writer that waits this long without finding room stops writing until the next bulk read.
     */
    private static final int WAIT_TIMEOUT_MS = 2000;
    private static final int BUFFER_SIZE = 4096;
    byte[] buffer = new byte[BUFFER_SIZE];

    /** The position of the byte that will be written next */
    int writePos;
    /** The position of the byte that will be read next */
    int readPos;
    /** The number of bytes in the buffer */
    int count;
    /**
     * Cleared when a write times out. Only read(byte[], int, int) sets it again; single-byte reads
     * do not.
     */
    private boolean writeEnabled = true;

    public int available() {
        return count;
    }

    /**
     * Empties the buffer and drops the array, so blocked readers throw and later writes are
     * discarded. notifyAll wakes every waiter.
     */
    public synchronized void close() {
        this.reset();
        buffer = null;
        notifyAll();
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Blocks until a byte arrives or the stream is closed.
     */
    public synchronized int read() throws IOException {
        while (available() < 1 && buffer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        if (buffer == null) {
            throw new IOException("Stream closed");
        }

        int temp = (buffer[readPos++]) & 0xFF;

        if (readPos == BUFFER_SIZE) {
            readPos = 0;
        }
        count--;

        notify();
        return temp;
    }

    public synchronized int read(byte[] output, int offset, int maxlength)
        throws IOException {
        // A bulk read means the consumer is draining again, so dropped writes resume.
        writeEnabled = true;

        while (available() < 1 && buffer != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                break;
            }
        }

        if (buffer == null) {
            throw new IOException("Stream closed");
        }

        int bytesRead = Math.min(maxlength, available());
        if (bytesRead > 0) {
            int lastSpan;

            // Example: readPos 4000 and bytesRead 200 copy 96 bytes from the end and 104 from the
            // start, leaving readPos at 104.
            if (bytesRead > (BUFFER_SIZE - readPos)) {
    			// read into 2 pieces: until the end of the buffer and from the start
            	// of the buffer
                lastSpan = BUFFER_SIZE - readPos;
                System.arraycopy(buffer, readPos, output, offset, lastSpan);
                readPos = bytesRead - lastSpan;
                System.arraycopy(buffer, 0, output, offset + lastSpan, readPos);
            } else {
                System.arraycopy(buffer, readPos, output, offset, bytesRead);
                readPos += bytesRead;
                readPos %= BUFFER_SIZE;
            }

            count -= bytesRead;
        }

        notify();
        return bytesRead;
    }

    public synchronized void reset() {
        count = readPos = writePos = 0;
    }

    /**
     * Never blocks and skips at most the bytes available.
     */
    public synchronized long skip(long bytes) {
        long chunk = Math.min(bytes, available());
        if (chunk > (BUFFER_SIZE - readPos)) {
            readPos = (int) chunk - (BUFFER_SIZE - readPos);
        } else {
            readPos += chunk;
            readPos %= BUFFER_SIZE;
        }
        count -= chunk;
        notify();
        return chunk;
    }

    /**
     * Write <code>source.length</code> bytes from <code>source</code> to this
     * buffer.  If there is not enough space in this buffer, this method waits
     * for room; if none frees up within the wait timeout, the rest is dropped
     * and writing stays disabled until the next bulk read.
     * @param source The bytes to copy into this buffer.
     */
    public void write(byte[] source) {
        write(source, 0, source.length);
    }

    /**
     * Write <code>len</code> bytes from <code>source</code> starting at
     * <code>offset</code> to this buffer.  If there is not enough space in
     * this buffer, this method waits for room; if none frees up within the
     * wait timeout, the rest is dropped and writing stays disabled until the
     * next bulk read.
     * @param source The source for the bytes to be copied.
     * @param offset The first element of <code>source</code> to be copied.
     * @param length The number of bytes to copy.
     */
    public synchronized void write(byte[] source, int offset, int length) {
    	
    	if(!writeEnabled) {
    		// writing is disabled, drop the data
    		return;
    	}
    	
        while (length > 0) {
            // After one timed-out wait with still no room, the rest of this call is dropped and
            // writing is disabled.
            while (contiguousWritable() < 1 && buffer != null) {
                try {
                    wait(WAIT_TIMEOUT_MS);
                    if (contiguousWritable() < 1){
                    	writeEnabled = false;
                    	return;
                    }
                } catch (InterruptedException e) {
                    // An interrupt repeats the wait instead of dropping data.
                    continue;
                }
            }
            if (buffer == null) {
                // writing to a closed stream simply discards data
                return;
            }
            // Data that wraps the array end is copied in two passes of this loop.
            int chunk = contiguousWritable();
            if (chunk > length) {
                chunk = length;
            }
            copyIn(source, offset, chunk);
            length -= chunk;
            offset += chunk;
            notify();
        }
    }

    /**
     * Returns the number of bytes that can be written contiguously to the
     * buffer starting at <code>writePos</code>: the free space, capped at
     * the end of the array.
     */
    private int contiguousWritable() {
        // Example: with count 100 and writePos 4000, the result is min(96, 3996) = 96, and the
        // next pass starts at 0.
        int firstRegion = BUFFER_SIZE - count;
        return Math.min(BUFFER_SIZE - writePos, firstRegion);
    }

    /**
     * Copy <code>length</code> bytes from <code>source</code> to buffer,
     * starting at position <code>writePos</code>
     *
     * Assumes there is room for <code>length</code> of bytes
     * @param source The byte array from which <code>length</code> bytes starting
     * at <code>offset</code> are to be copied.
     * @param offset The first byte in <code>source</code> to be copied.
     * @param length The number of bytes to copy.
     */    
    private void copyIn(byte[] source, int offset, int length) {
        if (buffer == null) {
            // stream is closed, ignore writes
            return;
        }
        System.arraycopy(source, offset, buffer, writePos, length);

        writePos += length;
        if (writePos >= BUFFER_SIZE) {
            writePos -= BUFFER_SIZE;
        }
        count += length;
    }
}
