/*
 * Wraps a DataReader so that, after beginRead, readUntilMatch pulls bytes from the source into a
 * list of 512-byte chunks until a given byte pattern has been read. The pattern's bytes are then
 * dropped from the end of the queue, and the bytes before it are replayed through the normal read
 * methods before reading falls back to the source. queuedBytes and replaying are the shared state
 * every reader consults, and chunks that have been fully read are rotated to the end for reuse.
 * beginRead must come before readUntilMatch, because it sets the source and the pattern.
 */
package com.pelvaro.client.module.winstation;

import com.pelvaro.client.module.DataReader;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class QueuedInputStream implements DataReader {

    /* Size of the byte arrays in the queued array */
    private static final int CHUNK_SIZE = 512;

    private static final int FLAG_ONE = 1;

    private DataReader source;

    /**
     * During capture currentChunk is the chunk being written, at chunkIndex; during replay it is
     * chunk 0, the read head.
     */
    private Vector chunks;

    private byte[] currentChunk;

    private int chunkIndex;

    private int readOffset;

    /**
     * Index of the last byte stored, with -1 before the first, so the pre-increment in
     * readNextByte lands on 0.
     */
    private int writeOffset;

    /**
     * Bytes captured but not yet replayed; replaying switches off when this reaches zero.
     */
    private int queuedBytes;

    private byte[] pattern;

    private int patternLength;

    private boolean started;

    private boolean replaying;

    private char[] emptyChars;

    public QueuedInputStream() {
        started = false;
        replaying = false;
        emptyChars = new char[0];
        chunks = new Vector();
        queuedBytes = 0;
        chunks.addElement(new byte[CHUNK_SIZE]);
    }

    /**
     * The pattern is replaced even while a capture is running; if bytes are still queued, their
     * positions are kept and new bytes are appended after them.
     */
    public void beginRead(DataReader reader, byte[] pattern, File file)
            throws IOException {

        this.pattern = pattern;
        patternLength = this.pattern.length;
        if (started) {
            return;
        }
        if (queuedBytes <= 0) {
            chunkIndex = 0;
            readOffset = 0;
            writeOffset = -1;
        }
        currentChunk = ((byte[]) chunks.elementAt(chunkIndex));
        started = true;
        replaying = false;
        source = reader;
    }

    /**
     * Stores each source byte at the next write position, reusing a chunk that is already
     * allocated before adding a new one.
     */
    private byte readNextByte() throws IOException {
        writeOffset++;
        if (writeOffset == CHUNK_SIZE) {
            chunkIndex++;
            if (chunkIndex < chunks.size()) {
                currentChunk = ((byte[]) chunks.elementAt(chunkIndex));
            } else {
                currentChunk = new byte[CHUNK_SIZE];
                chunks.addElement(currentChunk);
            }
            writeOffset = 0;
        }
        queuedBytes++;
        return currentChunk[writeOffset] = source.readByte();
    }

    /**
     * Queues bytes from the source until the pattern has been read, then
     * switches to replaying the queued bytes.
     */
    public boolean readUntilMatch() throws IOException {
        // Matching restarts at pattern[0] with the byte after a mismatch. Example: pattern {A,B}
        // and source bytes x A B queue all three, then remove the two pattern bytes, so x is left
        // to replay.
        int remaining = source.available();
        while (started && remaining >= patternLength) {
            int matched = 0;
            if (matched < patternLength) {
                byte b;
                do {
                    b = readNextByte();
                    remaining--;
                } while (b == pattern[matched] && ++matched < patternLength);
            }
            if (matched == patternLength) {
                // The matched pattern bytes are the last ones queued, so both the count and the
                // write position are stepped back over them, crossing chunk boundaries if needed.
                consumeQueued(matched);
                writeOffset -= matched;
                while (writeOffset < 0) {
                    writeOffset += CHUNK_SIZE;
                    chunkIndex--;
                }
                currentChunk = (byte[]) chunks.elementAt(0);
                started = false;
                replaying = queuedBytes > 0;
            }
        }
        // True means the capture is still waiting for more available bytes; false means the
        // pattern was found or no capture was running.
        return started;
    }

    private void consumeQueued(int bytes) {
        queuedBytes -= bytes;
        if (queuedBytes == 0) {
            replaying = false;
        }
        // A negative count is reported and a stack trace is printed, but no exception is thrown.
        if (queuedBytes < 0) {
            System.out.println(new StringBuffer().append("queued = ").append(
                    queuedBytes).toString());
            Thread.dumpStack();
        }
    }

    public boolean isReplaying() {
        return replaying;
    }

    /**
     * Moves the used head chunk to the end and lowers chunkIndex, because every later chunk shifts
     * down by one.
     */
    private void rotateChunk() throws IOException {
        chunks.removeElementAt(0);
        chunks.addElement(currentChunk);
        chunkIndex--;
        currentChunk = (byte[]) chunks.elementAt(0);
    }

    public int available() {
        return queuedBytes + source.available();
    }

    /**
     * This drops the back half of the chunks, for example 5 chunks down to 2, but keeps the first
     * chunk and the chunks still holding queued bytes.
     */
    public void trimChunks() {
        // Example: with 5 chunks and bytes queued up to chunkIndex 3, to = max(2, 4) = 4, so only
        // chunk 4 is removed.
        int n = chunks.size();
        int to = Math.max(n / 2, queuedBytes > 0 ? chunkIndex + 1 : 1);
        for (int i = n - 1; i >= to; i--) {
            chunks.removeElementAt(i);
        }
    }

    private byte readChunkByte() throws IOException {
        byte result = currentChunk[readOffset++];
        consumeQueued(1);
        if (readOffset == CHUNK_SIZE) {
            readOffset = 0;
            rotateChunk();
        }
        return result;
    }

    private int readChunkUnsignedByte() throws IOException {
        byte result = currentChunk[readOffset++];
        consumeQueued(1);
        if (readOffset == CHUNK_SIZE) {
            readOffset = 0;
            rotateChunk();
        }
        return 0xff & result;
    }

    /**
     * When more bytes are queued than requested, it moves through the queue a chunk at a time;
     * otherwise the whole queue is dropped and the rest is skipped in the source.
     */
    public synchronized void skip(int count) throws IOException {
        if (queuedBytes > count) {
            consumeQueued(count);
            readOffset += count;
            while (readOffset >= CHUNK_SIZE) {
                rotateChunk();
                readOffset -= CHUNK_SIZE;
            }
        } else {
            int q = queuedBytes;
            source.skip(count - q);
            consumeQueued(queuedBytes);
        }
    }

    /**
     * Example: readOffset 500, 600 bytes queued and count 100 copy 12 bytes to finish the chunk,
     * rotate, then copy 88 from the next chunk. If the queue runs out, replaying turns off and the
     * rest comes from the source.
     */
    public synchronized void readBytes(byte[] buf, int offset, int count)
            throws IOException {
        int n = Math.min(CHUNK_SIZE - readOffset, queuedBytes);
        // Runs of up to a chunk are copied while replaying; the first run covers only what is
        // left of the current chunk.
        for (; count >= n && replaying; count -= n, n = Math.min(CHUNK_SIZE, queuedBytes)) {
            System.arraycopy(currentChunk, readOffset, buf, offset, n);
            consumeQueued(n);
            rotateChunk();
            readOffset = 0;
            offset += n;
        }
        if (count > 0) {
            if (replaying) {
                System.arraycopy(currentChunk, readOffset, buf, offset, count);
                readOffset += count;
                consumeQueued(count);
            } else {
                source.readBytes(buf, offset, count);
            }
        }
    }

    /**
     * Each multi-byte read below checks replaying per byte, so a value can start in the queue and
     * end in the source.
     */
    public synchronized byte readByte() throws IOException {
        return replaying ? readChunkByte() : source.readByte();
    }

    public synchronized int readUnsignedByte() throws IOException {
        return replaying ? readChunkUnsignedByte() : source.readUnsignedByte();
    }

    /**
     * Reads low byte first; the high byte is read signed, so the result is sign-extended.
     */
    public synchronized int readShort() throws IOException {
        int result = replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte();
        result |= (replaying ? readChunkByte() : source.readByte()) << 8;
        return result;
    }

    public synchronized int readInt() throws IOException {
        int result = replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte();
        result |= (replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte()) << 8;
        return result;
    }

    public synchronized int readUnsignedShort() throws IOException {
        int result = replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte();
        result |= (replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte()) << 8;
        result |= (replaying ? readChunkByte() : source.readByte()) << 16;
        return result;
    }

    public synchronized int readUnsignedInt() throws IOException {
        int result = replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte();
        result |= (replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte()) << 8;
        result |= (replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte()) << 16;
        return result;
    }

    /**
     * Reads four bytes, low byte first, and the top byte read signed supplies the sign.
     */
    public synchronized int readVarInt() throws IOException {
        int result = replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte();
        result |= (replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte()) << 8;
        result |= (replaying ? readChunkUnsignedByte() : source
                .readUnsignedByte()) << 16;
        result |= (replaying ? readChunkByte() : source.readByte()) << 24;
        return result;
    }

    public synchronized String readString(int count, int flags)
            throws IOException {
        throw new RuntimeException("Not implemented");
    }
}
