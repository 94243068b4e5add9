/*
 * Buffers bytes between one producer that calls writeBlocking and one consumer that calls read, in
 * a fixed 4096-byte circular array guarded by this object's monitor. writePos, readPos and count
 * are shared state, and each side wakes the other with notify after moving data. close nulls the
 * array and wakes every waiter, so blocked readers throw "Stream closed" and blocked writers
 * return. If a writer finds no space within the timeout, the active flag turns writes into no-ops
 * until the next read(byte[],int,int).
 */
package com.pelvaro.client.module.vd.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Fixed-size ring buffer exposed as an InputStream. Data is pushed in
 * with write() and pulled out by the audio player through read().
 */
public final class AudioRingBuffer extends InputStream {

    /**
     * How long writeBlocking waits for free space before it gives up and stops accepting writes.
     */
    private static final int WAIT_TIMEOUT_MS = 2000;
    private static final int BUFFER_SIZE = 4096;

    /**
     * Null after close; every wait loop tests this, so waiters exit instead of sleeping forever.
     */
    byte[] buffer = new byte[BUFFER_SIZE];
    /**
     * count is the number of unread bytes; readPos and writePos wrap at BUFFER_SIZE, so writePos
     * always equals (readPos + count) mod BUFFER_SIZE.
     */
    int writePos = 0, readPos = 0, count = 0;
    /**
     * Cleared on a write timeout; while false, writeBlocking drops data, and only
     * read(byte[],int,int) sets it back.
     */
    private boolean active = true;

    public int available() {
        return count;
    }

    /**
     * Clearing the positions, nulling the array and then waking all threads makes a pending read
     * throw and a pending write return.
     */
    public synchronized void close() {
        reset();
        buffer = null;
        notifyAll();
    }

    public boolean markSupported() {
        return false;
    }

    public synchronized int read() throws IOException {
        // read one byte, waiting for data; throws once the stream is closed
        for (;;) {
            // Data already buffered is still returned after an interrupt; an interrupt while the
            // buffer is empty ends the read with InterruptedIOException.
            if (available() < 1 && buffer != null) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            } else {
                break;
            }
        }
        if (buffer == null) {
            throw new IOException("Stream closed");
        }
        byte b = buffer[readPos++];
        if (readPos == BUFFER_SIZE) {
            readPos = 0;
        }
        --count;
        notify();
        // Masking maps the signed byte to 0..255, the range InputStream.read must return for data.
        return b & 0xff;
    }

    /**
     * Blocks until at least one byte is buffered, then copies at most iLen of the available bytes,
     * so the result may be smaller than iLen; an interrupt ends the wait and returns 0 if nothing
     * is buffered.
     */
    public synchronized int read(byte[] aucData, int iOffset, int iLen) throws IOException {
        active = true;

        // read up to iLen bytes, returning the number of bytes actually read

        for (;;) {
            if (available() < 1 && buffer != null) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    break;
                }
            } else {
                break;
            }
        }

        if (buffer == null) {
            throw new IOException("Stream closed");
        }
        
        int iRead = Math.min(iLen, available());
        if (iRead > 0) {
            // When the data runs past the array end it is copied in two pieces: readPos 4000 and
            // iRead 200 copy 96 bytes from the tail, then 104 from index 0, leaving readPos at
            // 104.
            if (iRead > (BUFFER_SIZE - readPos)) {
                // wrap
                int i = BUFFER_SIZE - readPos;
                System.arraycopy(this.buffer, this.readPos, aucData, iOffset, i);
                this.readPos = iRead - i;
                System.arraycopy(this.buffer, 0, aucData, iOffset + i, this.readPos);
            } else {
                System.arraycopy(this.buffer, this.readPos, aucData, iOffset, iRead);
                this.readPos += iRead;
                // Turns readPos 4096 into 0 when the read ends exactly at the array end.
                this.readPos %= BUFFER_SIZE;
            }
            count -= iRead;
        }
        
        notify();
        return iRead;
    }

    /**
     * Drops all buffered data without waking any waiter.
     */
    public synchronized void reset() {
        count = 0;
        readPos = 0;
        writePos = 0;
    }

    /**
     * Never blocks, and n is clamped to the buffered count; it uses the same wrap rule as read, so
     * readPos 4090 with 10 skipped becomes 4.
     */
    public synchronized long skip(long n) {
        long skipped = Math.min(n, available());

        if (skipped > (BUFFER_SIZE - readPos)) {
            readPos = (int)skipped - (BUFFER_SIZE - readPos);
        } else {
            readPos += (int) skipped;
            readPos %= BUFFER_SIZE;
        }

        count -= skipped;
        
        notify();
        return skipped;
    }

    public void write(byte[] aucData) {
        writeBlocking(aucData,0,aucData.length);
    }

    /**
     * Copies in slices no larger than the contiguous free space, so a write that crosses the array
     * end takes two passes of the outer loop.
     */
    public synchronized void writeBlocking(byte[] aucData, int iOffset, int iLen) {
        if (!active) {
            return;
        }

        // write a buffer of data, waiting up to WAIT_TIMEOUT_MS for space;
        // on timeout further writes are dropped until the next read
        while (iLen > 0) {
            for (;;) {
                if (writableSpace() < 1 && buffer != null) {
                    try {
                        // A notify can end the wait early; if space has appeared the loop goes on,
                        // otherwise the timeout disables this and all later writes.
                        wait(WAIT_TIMEOUT_MS);
                        if (writableSpace() >= 1) break;
                        active = false;
                        return;
                    } catch (InterruptedException ex) {
                    }
                } else {
                    break;
                }
            }
            
            // Closed while this thread waited, so the rest of the data is discarded.
            if (buffer == null) {
                return;
            }
            
            int i = writableSpace();
            
            if (i > iLen) {
                i = iLen;
            }
            
            copyIn(aucData, iOffset, i);
            iLen -= i;
            iOffset += i;
            
            notify();
        }
    }

    /**
     * Free space is capped at the run up to the array end, so copyIn never has to wrap; with count
     * 100 and writePos 4000 the result is min(3996, 96) = 96.
     */
    private int writableSpace() {
        int i = BUFFER_SIZE - count;

        int contiguous_empty = BUFFER_SIZE - writePos;

        if (contiguous_empty < i) {
            i = contiguous_empty;
        }

        return i;
    }

    private void copyIn(byte[] data, int iOffset, int iLen) {
        if (buffer == null) return;

        System.arraycopy(data, iOffset, buffer, writePos, iLen);
        writePos += iLen;

        // Because writableSpace caps each copy, writePos can reach BUFFER_SIZE but not pass it,
        // and this returns it to 0.
        if (writePos >= BUFFER_SIZE) {
            writePos -= BUFFER_SIZE;
        }

        count += iLen;
    }
}
