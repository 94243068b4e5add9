/*
 * Records bytes pulled from a source ChannelContext while scanning it for a byte pattern, then
 * serves those recorded bytes back before reading further from the source. startSearch arms a
 * search, and continueSearch is called repeatedly until it returns false. The bytes are stored in
 * a list of 512-byte blocks. Once the pattern is found, its own bytes are dropped from the record
 * and the bytes before it become replay data. Every read method takes bytes from the blocks while
 * hasData is set and falls through to the source afterwards.
 */
package com.pelvaro.client.module.framing;

import com.pelvaro.client.module.ChannelContext;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Buffers bytes read from a source until a byte pattern has been found, then
 * replays the buffered bytes before reading on from the source.
 */
public class ReplayBuffer implements ChannelContext {
    /**
     * Bytes per storage block; blocks that have been read are rotated to the end for reuse rather
     * than freed.
     */
    private static final int BLOCK_SIZE = 512;
    private static final int INITIAL_BLOCKS = 1;
    private ChannelContext source;
    private Vector blocks;
    private byte[] currentBlock;
    /**
     * Index of the block being written during a search; advanceBlock lowers it as read blocks
     * rotate away.
     */
    private int blockIndex;
    /**
     * Next read position within currentBlock during replay.
     */
    private int readOffset;
    /**
     * Position of the last byte written in the write block; it starts at -1 so that appendByte's
     * first byte lands at 0.
     */
    private int writeOffset;
    /**
     * Recorded bytes not yet read back; the pattern's bytes are removed from this count once they
     * match.
     */
    private int available;
    private byte[] pattern;
    private int patternLength;
    private boolean searching;
    /**
     * True while recorded bytes remain to be replayed.
     */
    private boolean hasData;
    private char[] charBuffer;

    public ReplayBuffer() {
        searching = false;
        hasData = false;
        blocks = new Vector();
        charBuffer = new char[0];
        blocks.addElement(new byte[BLOCK_SIZE]);
    }

    public void startSearch(ChannelContext source, byte[] pattern, File logfile) throws IOException {
        this.pattern = pattern;
        patternLength = this.pattern.length;

        // A search already running keeps its state; only the pattern set above is replaced.
        if (searching) {
            return;
        }
        // Positions are reset only when nothing is left to replay, so unread recorded bytes
        // survive a new search.
        if (available <= 0) {
            blockIndex = 0;
            readOffset = 0;
            writeOffset = -1;
        }
        currentBlock = (byte[]) blocks.elementAt(blockIndex);
        searching = true;
        hasData = false;
        this.source = source;
    }

    private byte appendByte() throws IOException {
        writeOffset++;
        // On reaching a block end, moves to the next block, reusing a spare one if present, before
        // storing the byte read from source.
        if (writeOffset == BLOCK_SIZE) {
            blockIndex++;
            if (blockIndex < blocks.size()) {
                currentBlock = (byte[]) blocks.elementAt(blockIndex);
            } else {
                currentBlock = new byte[BLOCK_SIZE];
                blocks.addElement(currentBlock);
            }
            writeOffset = 0;
        }
        available++;
        byte ch = source.readByte();
        currentBlock[writeOffset] = ch;
        return ch;
    }

    public boolean continueSearch() throws IOException {
        int availableAhead = source.available();
        // Reads only while at least a pattern's length of bytes is available from source, so it
        // never waits on partial input; it returns true while the pattern is still not found.
        while ((searching) && (availableAhead >= patternLength)) {
            int matches = 0;
            if (matches < patternLength) {
                byte lastByte;
                do {
                    lastByte = appendByte();
                    availableAhead--;
                } while ((lastByte == pattern[matches]) && (++matches < patternLength));
            }
            // Example: pattern A B and source bytes X A B record three bytes; the match removes
            // the last two, leaving X to replay with hasData true.
            if (matches == patternLength) {
                available -= matches;
                writeOffset -= matches;
                // Steps back across block boundaries when the pattern began in an earlier block.
                while (writeOffset < 0) {
                    writeOffset += BLOCK_SIZE;
                    blockIndex--;
                }
                // Replay starts from the first block, where readOffset points.
                currentBlock = (byte[]) blocks.elementAt(0);
                searching = false;
                hasData = (available > 0);
            }
        }
        return searching;
    }

    public boolean isMatched() {
        return hasData;
    }

    /**
     * Rotates the first block to the end for reuse and lowers blockIndex so that it still names
     * the same block.
     */
    private void advanceBlock() throws IOException {
        blocks.removeElementAt(0);
        blocks.addElement(currentBlock);
        blockIndex--;
        currentBlock = (byte[]) blocks.elementAt(0);
        hasData = (available > 0);
    }

    /**
     * ChannelContext
     */
    public int available() {
        // Counts replay bytes plus whatever the source still has, since reads fall through to the
        // source once replay is empty.
        return available + source.available();
    }

    public void trimBlocks() {
        int limit = blocks.size();
        // Keeps at least half the blocks and at least one, plus every block through blockIndex
        // while data is buffered; with 6 blocks and blockIndex 1 it keeps 3.
        int lowerBound = Math.max(limit / 2, available > 0 ? blockIndex + 1 : 1);
        for (int ix = limit - 1; ix >= lowerBound; ix--) {
            blocks.removeElementAt(ix);
        }
    }

    private byte readBufferedByte() throws IOException {
        byte ch = currentBlock[readOffset++];
        available--;
        hasData = (available > 0);
        if (readOffset == BLOCK_SIZE) {
            readOffset = 0;
            advanceBlock();
        }
        return ch;
    }

    private int readBufferedUnsignedByte() throws IOException {
        byte ch = currentBlock[readOffset++];
        available--;
        hasData = (available > 0);
        if (readOffset == BLOCK_SIZE) {
            readOffset = 0;
            advanceBlock();
        }
        return (ch & 0xFF);
    }

    public synchronized void skip(int bytes) throws IOException {
        // Skipping at least the recorded count empties the replay and skips the remainder in
        // source; a shorter skip moves readOffset and rotates blocks as it crosses block ends.
        if (available <= bytes) {
            int remaining = bytes - available;
            available = 0;
            hasData = false;
            source.skip(remaining);
        } else {
            available -= bytes;
            readOffset += bytes;
            while (readOffset >= BLOCK_SIZE) {
                advanceBlock();
                readOffset -= BLOCK_SIZE;
            }
        }
    }

    public synchronized void readFully(byte[] target, int offset, int len) throws IOException {
        // Copies runs from the replay block by block; for example, 10 recorded bytes and len 20
        // copy 10 from the block and read the last 10 from source.
        int blockSize = Math.min(BLOCK_SIZE - readOffset, available);
        while ((len >= blockSize) && (hasData)) {
            System.arraycopy(currentBlock, readOffset, target, offset, blockSize);
            available -= blockSize;
            advanceBlock();
            readOffset = 0;
            offset += blockSize;
            len -= blockSize;
            blockSize = Math.min(BLOCK_SIZE, available);
        }
        if (len > 0) {
            if (hasData) {
                System.arraycopy(currentBlock, readOffset, target, offset, len);
                readOffset += len;
                available -= len;
            } else {
                source.readFully(target, offset, len);
            }
        }
    }

    public synchronized byte readByte() throws IOException {
        return (hasData) ? readBufferedByte() : source.readByte();
    }

    public synchronized int readUnsignedByte() throws IOException {
        return (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
    }

    public synchronized int readShort() throws IOException {
        // hasData is tested again for each byte, so a value that straddles the end of the replay
        // takes its later bytes from source.
        int low = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int high = (hasData) ? readBufferedByte() : source.readByte();
        return (low | (high << 8));
    }

    public synchronized int readUnsignedShort() throws IOException {
        int low = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int high = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        return (low | (high << 8));
    }

    public synchronized int readInt24() throws IOException {
        int low1 = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int low2 = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int high = (hasData) ? readBufferedByte() : source.readByte();
        return (low1 | (low2 << 8) | (high << 16));
    }

    public synchronized int readUnsignedInt24() throws IOException {
        int v0 = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int v1 = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int v2 = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        return (v0 | (v1 << 8) | (v2 << 16));
    }

    public synchronized int readInt() throws IOException {
        int v0 = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int v1 = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int v2 = (hasData) ? readBufferedUnsignedByte() : source.readUnsignedByte();
        int v3 = (hasData) ? readBufferedByte() : source.readByte();
        return (v0 | (v1 << 8) | (v2 << 16) | (v3 << 24));
    }

    private String readUnicodeString(int length) throws IOException {
        int ix = 0;
        // length counts bytes, so 5 bytes give two characters, each read low byte first, and one
        // skipped odd byte.
        int len = length >> 1;
        // The character buffer only grows and is reused between calls.
        if (len > charBuffer.length) {
            charBuffer = new char[len];
        }
        while (length > 1) {
            charBuffer[ix++] = (char) readUnsignedShort();
            length -= 2;
        }
        if (length == 1) {
            skip(1);
        }
        String s = new String(charBuffer, 0, ix);
        return s;
    }

    /**
     * Here a type 1 len counts bytes, while for other types len bytes are decoded with the
     * platform default charset.
     */
    public synchronized String readString(int type, int len) throws IOException {
        String s = null;
        if (type == 1) {
            // two bytes per character
            s = readUnicodeString(len);
        } else {
            StringBuffer sb = new StringBuffer(len);
            int blockSize = Math.min(BLOCK_SIZE - readOffset, available);
            while ((len >= blockSize) && (hasData)) {
                sb.append(new String(currentBlock, readOffset, blockSize));
                available -= blockSize;
                advanceBlock();
                readOffset = 0;
                len -= blockSize;
                blockSize = Math.min(BLOCK_SIZE, available);
            }
            if (len > 0) {
                if (hasData) {
                    sb.append(new String(currentBlock, readOffset, len));
                    readOffset += len;
                    available -= len;
                } else {
                    // With the replay empty, currentBlock serves as scratch space for reading from
                    // source in 512-byte pieces, each decoded on its own.
                    while (len >= BLOCK_SIZE) {
                        source.readFully(currentBlock, 0, BLOCK_SIZE);
                        sb.append(new String(currentBlock, 0, BLOCK_SIZE));
                        len -= BLOCK_SIZE;
                    }
                    if (len > 0) {
                        source.readFully(currentBlock, 0, len);
                        sb.append(new String(currentBlock, 0, len));
                    }
                }
            }
            s = sb.toString();
        }

        return s;
    }
}
