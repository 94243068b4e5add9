/*
 * Compresses data through a ring-buffer history held in one byte array, writing a bit-packed
 * stream of match lengths and ranked literals followed by a raw tail. onWindowChanged must run
 * first: it sizes the window, hash table and header fields and resets the positions. Each compress
 * call appends its input to the ring, codes the bytes between readPos and writePos, and publishes
 * the result as slice 0 through getOutputChunks, getChunkOffsets and getChunkLengths. Symbol ranks
 * and hash entries persist, so each call's output depends on all earlier calls.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.winstation.ChannelBuffer;
import com.pelvaro.client.module.winstation.FrameCounter;
import com.pelvaro.client.module.winstation.FrameSink;

public class LevelTwoReducer extends ModuleProcessor {
    /**
     * Indexed by a literal's rank, 0 to 255; the literal coder splits each entry into a bit width
     * in the low four bits and the code bits above.
     */
    private static final short[] distanceTable = new short[]{
        4, 132, 20, 148, 37, 165, 293, 421, 54, 182, 310, 438, 566, 694, 822, 950, 71, 199, 327, 455, 583, 711, 839, 967, 1095, 1223, 1351, 1479, 1607, 1735, 1863, 1991, 88, 216, 344, 472, 600, 728, 856, 984, 1112, 1240, 1368, 1496, 1624, 1752, 1880, 2008, 2136, 2264, 2392, 2520, 2648, 2776, 2904, 3032, 3160, 3288, 3416, 3544, 3672, 3800, 3928, 4056, 105, 233, 361, 489, 617, 745, 873, 1001, 1129, 1257, 1385, 1513, 1641, 1769, 1897, 2025, 2153, 2281, 2409, 2537, 2665, 2793, 2921, 3049, 3177, 3305, 3433, 3561, 3689, 3817, 3945, 4073, 4201, 4329, 4457, 4585, 4713, 4841, 4969, 5097, 5225, 5353, 5481, 5609, 5737, 5865, 5993, 6121, 6249, 6377, 6505, 6633, 6761, 6889, 7017, 7145, 7273, 7401, 7529, 7657, 7785, 7913, 8041, 8169, 
        122, 250, 378, 506, 634, 762, 890, 1018, 1146, 1274, 1402, 1530, 1658, 1786, 1914, 2042, 2170, 2298, 2426, 2554, 2682, 2810, 2938, 3066, 3194, 3322, 3450, 3578, 3706, 3834, 3962, 4090, 4218, 4346, 4474, 4602, 4730, 4858, 4986, 5114, 5242, 5370, 5498, 5626, 5754, 5882, 6010, 6138, 6266, 6394, 6522, 6650, 6778, 6906, 7034, 7162, 7290, 7418, 7546, 7674, 7802, 7930, 8058, 8186, 8314, 8442, 8570, 8698, 8826, 8954, 9082, 9210, 9338, 9466, 9594, 9722, 9850, 9978, 10106, 10234, 10362, 10490, 10618, 10746, 10874, 11002, 11130, 11258, 11386, 11514, 11642, 11770, 11898, 12026, 12154, 12282, 12410, 12538, 12666, 12794, 12922, 13050, 13178, 13306, 13434, 13562, 13690, 13818, 13946, 14074, 14202, 14330, 14458, 14586, 14714, 14842, 14970, 15098, 15226, 15354, 15482, 15610, 15738, 15866, 15994, 16122, 16250, 16378
    };
    /**
     * Number of slices currently described, 0 to 2; compress always sets 1.
     */
    private int state;
    /**
     * Holds 16 header bytes from headerOffset, the history ring of windowSize bytes at
     * historyOffset, then two 256-byte tables at hashBase and symbolBase.
     */
    private byte[] window;
    private int headerOffset;
    private int historyOffset;
    /**
     * Table offset mapping each byte value to its current rank.
     */
    private int hashBase;
    /**
     * Table offset mapping each rank back to the byte value that holds it.
     */
    private int symbolBase;
    private int windowSize;
    private int hashSize;
    private int symbolSize;
    private int[] chunkOffsets;
    private int[] chunkLengths;
    /**
     * Slices start as the window itself; compress replaces slot 0 with its output array.
     */
    private byte[][] chunkBuffers;
    /**
     * Capped at half the window; it only enters maxDistance and the starting totalConsumed.
     */
    private int maxMatchLength;
    private int windowMask;
    /**
     * Stream positions that only grow; masking with windowMask gives the ring index, and bytes
     * from readPos up to writePos are stored but not yet coded.
     */
    private int readPos;
    private int writePos;
    private int totalConsumed;
    /**
     * Each entry holds a window position XOR the context that stored it, so the position comes
     * back only when XORed with that same context.
     */
    private long[] hashHeads;
    private static final int MAX_HASH_BITS = 15;
    private static final int HASH_SHIFT_BITS = 10;
    /**
     * Bit accumulator shared by emitBits and addPendingBit: pendingBuffer holds pendingCount bits,
     * lowest first, while pendingWidth and pendingBits stage one length code.
     */
    transient int pendingWidth;
    transient int pendingCount;
    transient long pendingBits;
    transient long pendingBuffer;
    /**
     * Array offsets of the one or two history segments that compress codes.
     */
    private final transient int[] startPositions = new int[2];
    private final transient int[] endPositions = new int[2];

    public LevelTwoReducer() {
        this.window = null;
        this.headerOffset = 0;
        // History starts 16 bytes in, past the header fields, so the 4-byte context read before
        // the first history byte stays inside the array.
        this.historyOffset = 16;
        this.hashBase = -1;
        this.symbolBase = -1;
        this.windowSize = -1;
        this.hashSize = -1;
        this.symbolSize = -1;
        this.hashHeads = null;
    }

    /**
     * With windowBits 16 and matchLimit 258: windowSize 65536, maxMatchLength stays 258,
     * maxDistance is 65536 - 258 - 6 = 65272, and hashBits 13 gives 8192 hash heads.
     */
    public void onWindowChanged(int windowBits, int matchLimit) {
        this.windowSize = 1 << windowBits;
        int halfWindow = this.windowSize >>> 1;
        this.maxMatchLength = matchLimit;
        if(this.maxMatchLength > halfWindow) {
            this.maxMatchLength = halfWindow;
        }

        int maxDistance = this.windowSize - this.maxMatchLength - 6;
        int hashBits = windowBits - 3;
        this.window = new byte[this.historyOffset + this.windowSize + 256 + 256];
        this.hashHeads = new long[1 << hashBits];
        // Stores 32 - hashBits with bit 0 forced on: 13 bits gives 19, 12 bits gives 21.
        this.window[this.headerOffset + 1] = (byte)(32 - hashBits | 1);
        this.writeLe32(this.window, this.headerOffset + 4, (long)((1 << hashBits) - 1));
        this.writeLe32(this.window, this.headerOffset + 8, (long)maxDistance);
        this.windowMask = this.windowSize - 1;
        this.readPos = 0;
        this.writePos = 0;
        this.totalConsumed = this.maxMatchLength;
        this.state = 0;
        this.chunkBuffers = new byte[2][];
        // Both slices point at the window until compress publishes its own output.
        this.chunkBuffers[0] = this.chunkBuffers[1] = this.window;
        this.chunkOffsets = new int[2];
        this.chunkLengths = new int[2];
        this.hashBase = this.historyOffset + this.windowSize;
        this.hashSize = 256;
        this.symbolBase = this.hashBase + this.hashSize;
        this.symbolSize = 256;

        // Both tables start as the identity, so byte value v first has rank v.
        for(int i = 0; i < 256; ++i) {
            this.window[this.hashBase + i] = (byte)i;
            this.window[this.symbolBase + i] = (byte)i;
        }

    }

    /**
     * Wraps once at the ring end: with windowSize 4096, index 4000 and 200 bytes, 96 go to the end
     * and 104 to the start; length is expected to be at most windowSize.
     */
    private void appendWindow(byte[] data, int offset, int length) {
        int start = this.writePos & this.windowMask;
        if(start + length <= this.windowSize) {
            System.arraycopy(data, offset, this.window, this.historyOffset + start, length);
        } else {
            int firstPart = this.windowSize - start;
            int secondPart = length - firstPart;
            System.arraycopy(data, offset, this.window, this.historyOffset + start, firstPart);
            System.arraycopy(data, offset + firstPart, this.window, this.historyOffset, secondPart);
        }

        this.writePos += length;
    }

    /**
     * Codes the whole uncoded range, including bytes left from earlier calls. Output: a 4-byte
     * maxDistance preamble on the first call only, a 2-byte coded count, the bit stream as
     * little-endian 16-bit words, a 2-byte raw count, then raw bytes padded to at least 2.
     */
    public synchronized int compress(byte[] data, int offset, int length, int reservedOffset, int reservedLength, boolean reservedFlag) {
        this.appendWindow(data, offset, length);
        byte[] output = new byte[Math.max(length * 5, 10)];
        int startPos = this.readPos;
        int endPos = this.writePos;
        int outputSize = output.length;
        int hashShift = this.window[this.headerOffset + 1] & 255;
        int hashMask = (int)this.readLe32(this.window, this.headerOffset + 4);
        int maxDistance = (int)this.readLe32(this.window, this.headerOffset + 8);
        int position = startPos;
        int startIndex = startPos & this.windowMask;
        int endIndex = endPos & this.windowMask;
        int segmentCount;
        int byteCount;
        // Readable index 4000 and write index 104 in a 4096 ring give segments 4000 to 4096 and 0
        // to 104, both offset by historyOffset.
        if(startIndex <= endIndex) {
            segmentCount = 1;
            this.startPositions[0] = this.historyOffset + startIndex;
            this.endPositions[0] = this.historyOffset + endIndex;
        } else {
            segmentCount = 2;
            this.startPositions[0] = this.historyOffset + startIndex;
            this.endPositions[0] = this.historyOffset + this.windowSize;
            this.startPositions[1] = this.historyOffset;
            this.endPositions[1] = this.historyOffset + endIndex;
        }

        int outPos = 0;
        int outLimit = outputSize - 12;
        // Header byte 0 is set after the first call, so later outputs start directly with the
        // length field.
        if((this.window[this.headerOffset] & 255) == 0) {
            this.writeLe32(output, outPos, (long)maxDistance);
            outPos += 4;
            this.window[this.headerOffset] = 1;
        }

        // Reserves 2 bytes for the coded byte count, filled in after the stream ends.
        int lengthFieldPos = outPos;
        outPos += 2;
        this.pendingCount = 0;
        this.pendingBuffer = 0L;
        int segment = 0;

        segmentLoop:
        while(segment < segmentCount) {
            int cursor = this.startPositions[segment];
            int segmentEnd = this.endPositions[segment];
            int segmentStart = cursor;
            // Lets output run 10 bytes ahead of input before the growth test stops coding.
            int outputMark = outPos + 10;

            while(true) {
                // Output is produced in batches of up to 100 bytes and never past outLimit, 12
                // bytes short of the buffer end.
                int batchLimit = outPos + 100;
                if(batchLimit > outLimit) {
                    batchLimit = outLimit;
                }

                while(cursor < segmentEnd && outPos < batchLimit) {
                    // Context is the three bytes before the cursor in bits 8 to 31 with the low
                    // byte cleared; at the ring start this read falls into the header area.
                    long context = this.readLe32(this.window, cursor - 4) & -256L;
                    int hashIndex = (int)((context >>> 8 ^ context >>> hashShift) & (long)hashMask);
                    // XOR with the current context undoes the stored one; when both contexts
                    // match, candidate is the earlier position.
                    long candidate = this.hashHeads[hashIndex] & -1L ^ context;
                    int windowPos = cursor - this.historyOffset;
                    // The current position replaces the head, so each hash index keeps only its
                    // latest position.
                    this.hashHeads[hashIndex] = (long)windowPos ^ context;
                    if(candidate <= (long)this.windowMask) {
                        int distance = windowPos - (int)candidate;
                        // Subtracting 1 with the mask makes a zero distance wrap to the mask. A
                        // match is taken only from history that the input not yet coded has not
                        // overwritten, which also rejects a zero distance.
                        if((distance - 1 & this.windowMask) < maxDistance) {
                            if((this.window[cursor - distance] & 255) == (this.window[cursor] & 255) && (distance - 1 & this.windowMask) + (endIndex + this.historyOffset - cursor & this.windowMask) <= this.windowMask) {
                                int matchStart = cursor;
                                ++cursor;

                                while((this.window[cursor - distance] & 255) == (this.window[cursor] & 255) && cursor < segmentEnd) {
                                    ++cursor;
                                }

                                int matchLength = cursor - matchStart;
                                // maxDistance restarts from the header value each call and grows
                                // by every byte coded, widening the allowed distance as coding
                                // advances.
                                maxDistance += matchLength;
                                // Bit 0 of every length code is 1, marking a match: matchLength 2
                                // gives 3 bits of value 3; 5 gives lengthCode 1 after subtracting
                                // 3, so 6 bits of value 15; 20 gives 9 after subtracting 3 and 7,
                                // so 11 bits of 63 | 9 << 6.
                                int lengthCode = matchLength - 1;
                                if(lengthCode < 3) {
                                    this.setPendingBits(3, (long)(1 | lengthCode << 1));
                                } else if((lengthCode -= 3) < 7) {
                                    this.setPendingBits(6, (long)(7 | lengthCode << 3));
                                } else if((lengthCode -= 7) < 31) {
                                    this.setPendingBits(11, (long)(63 | lengthCode << 6));
                                } else {
                                    // Longer matches send an all-ones 11-bit escape, then
                                    // matchLength - 42 in 8 bits (58 for 100); from 297 on, an
                                    // all-ones 8-bit escape precedes the full length in 16 bits.
                                    lengthCode -= 31;
                                    outPos = this.emitBits(output, 11, 2047L, outPos);
                                    if(lengthCode < 255) {
                                        this.setPendingBits(8, (long)lengthCode);
                                    } else {
                                        outPos = this.emitBits(output, 8, 255L, outPos);
                                        this.setPendingBits(16, (long)matchLength);
                                    }
                                }

                                // Only the length is written; the match source is the position
                                // taken from hashHeads.
                                outPos = this.emitBits(output, this.pendingWidth, this.pendingBits, outPos);
                                // Unless the segment ended, the byte after a match is always coded
                                // as a literal next.
                                if(cursor >= segmentEnd) {
                                    break;
                                }
                            } else {
                                // A candidate within maxDistance that fails the byte or overlap
                                // test costs one 0 bit before the literal; a candidate rejected
                                // earlier adds nothing.
                                this.addPendingBit();
                            }
                        }
                    }

                    // Literal: emit the byte's rank and move it halfway towards the front
                    int literal = this.window[cursor] & 255;
                    int rank = this.window[this.hashBase + literal] & 255;
                    ++cursor;
                    ++maxDistance;
                    // A byte at rank 10 moves to rank 5 and the byte there drops to rank 10; ranks
                    // 0 and 1 both promote to 0.
                    int promotedRank = rank >>> 1;
                    int displaced = this.window[this.symbolBase + promotedRank] & 255;
                    this.window[this.symbolBase + rank] = (byte)displaced;
                    this.window[this.symbolBase + promotedRank] = (byte)literal;
                    this.window[this.hashBase + displaced] = (byte)rank;
                    this.window[this.hashBase + literal] = (byte)promotedRank;
                    // Looked up by the rank held before promotion, then split into width and code
                    // bits.
                    int code = distanceTable[rank] & '\uffff';
                    outPos = this.emitBits(output, code & 15, code >>> 4, outPos);
                }

                // Stop compressing once the output grows faster than the input
                if(outPos - outputMark > cursor - segmentStart) {
                    position += cursor - segmentStart;
                    break segmentLoop;
                }

                // Starts another batch until the segment or the output limit is used up.
                if(cursor >= segmentEnd || batchLimit >= outLimit) {
                    position += cursor - segmentStart;
                    break;
                }
            }

            ++segment;
        }

        // Flushes the last partial word; bits above pendingCount are zero.
        if(this.pendingCount > 0) {
            this.writeLe16(output, outPos, (short)((int)(this.pendingBuffer & 65535L)));
            outPos += 2;
            this.pendingCount -= 16;
        }

        // Only the low 16 bits of the coded count are stored.
        this.writeLe16(output, lengthFieldPos, (short)(position - startPos & '\uffff'));
        lengthFieldPos = outPos;
        outPos += 2;
        outLimit = outputSize;
        byteCount = endPos - position;
        // The raw tail covers the uncoded rest, limited to the output space left.
        if(outputSize - outPos > byteCount) {
            outLimit = outPos + byteCount;
        }

        // Remaining bytes are copied uncompressed
        while(outPos < outLimit) {
            output[outPos] = (byte)(this.window[this.historyOffset + (position & this.windowMask)] & 255);
            ++outPos;
            ++position;
        }

        byteCount = outPos - lengthFieldPos - 2;
        this.writeLe16(output, lengthFieldPos, (short)(byteCount & '\uffff'));
        // A raw part under 2 bytes is padded to 2 with bytes never written, which are zero in a
        // new array.
        if(byteCount < 2) {
            outPos += 2 - byteCount;
        }

        outLimit = outPos;
        byteCount = position - startPos;
        this.chunkBuffers[0] = output;
        this.state = 1;
        this.chunkOffsets[0] = 0;
        this.chunkLengths[0] = outLimit;
        // readPos passes only bytes coded or copied, so bytes that did not fit stay in the window
        // for the next call.
        this.totalConsumed += byteCount;
        this.readPos += byteCount;
        return this.state;
    }

    public boolean processFrame(byte[] data, int offset, int length, ChannelBuffer queue, DataBuffer output, FrameSink sink, FrameCounter counter) {
        return false;
    }

    public boolean processChunk(ChannelBuffer queue, DataBuffer output, FrameSink sink, FrameCounter counter) {
        return false;
    }

    /**
     * Describes chunklength bytes at readPos as one or two window slices, split at the ring end as
     * in appendWindow, and sets state to the slice count.
     */
    private void selectChunk(int chunklength) {
        if(chunklength == 0) {
            this.state = 0;
        } else {
            int bufferposition = this.readPos & this.windowMask;
            if(bufferposition + chunklength <= this.windowSize) {
                this.state = 1;
                this.chunkOffsets[0] = this.historyOffset + bufferposition;
                this.chunkLengths[0] = chunklength;
            } else {
                this.state = 2;
                int lenfotwraldatar = this.windowSize - bufferposition;
                this.chunkOffsets[0] = this.historyOffset + bufferposition;
                this.chunkLengths[0] = lenfotwraldatar;
                this.chunkOffsets[1] = this.historyOffset;
                this.chunkLengths[1] = chunklength - lenfotwraldatar;
            }

        }
    }

    /**
     * Returns the field itself, so later compress calls change what the caller holds; the two
     * getters below behave the same way.
     */
    public byte[][] getOutputChunks() {
        return this.chunkBuffers;
    }

    public int[] getChunkOffsets() {
        return this.chunkOffsets;
    }

    public int[] getChunkLengths() {
        return this.chunkLengths;
    }

    /**
     * Assembles four bytes little-endian into a non-negative long.
     */
    private long readLe32(byte[] buffer, int offset) {
        return (long)(buffer[offset] & 255) | (long)(buffer[offset + 1] & 255) << 8 | (long)(buffer[offset + 2] & 255) << 16 | (long)(buffer[offset + 3] & 255) << 24;
    }

    private void writeLe32(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte)((int)(value & 255L));
        buffer[offset + 1] = (byte)((int)(value >>> 8 & 255L));
        buffer[offset + 2] = (byte)((int)(value >>> 16 & 255L));
        buffer[offset + 3] = (byte)((int)(value >>> 24 & 255L));
    }

    private void writeLe16(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte)(value & 255);
        buffer[offset + 1] = (byte)(value >>> 8 & 255);
    }

    /**
     * Stages a code without writing it; the match path emits it afterwards.
     */
    private void setPendingBits(int width, long bits) {
        this.pendingBits = bits;
        this.pendingWidth = width;
    }

    /**
     * Adds width bits above the pending ones and writes one 16-bit word once 16 or more are held;
     * only one word is written per call, and every width passed in is 16 or less.
     */
    private int emitBits(byte[] buffer, int width, long bits, int outPos) {
        this.pendingBuffer |= bits << this.pendingCount;
        this.pendingCount += width;
        if(this.pendingCount >= 16) {
            this.writeLe16(buffer, outPos, (short)((int)(this.pendingBuffer & 65535L)));
            outPos += 2;
            this.pendingBuffer >>>= 16;
            this.pendingCount -= 16;
        }

        return outPos;
    }

    /**
     * Counting a bit without setting it writes a 0 bit; it never flushes, leaving that to the next
     * emitBits.
     */
    private void addPendingBit() {
        ++this.pendingCount;
    }
}
