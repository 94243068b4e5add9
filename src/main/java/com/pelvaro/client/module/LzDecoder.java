/*
 * Expands blocks of an LZ-style stream into a circular window held inside one byte array. The
 * window follows a 16-byte header holding the first-block flag, hash shift, hash mask and starting
 * history length, and is followed by two 256-byte rank tables. initialize must run first to size
 * the window and tables. Each expand call then decodes one block, finding matches by hashing the
 * three bytes before the write position, since only match flags and lengths are read, never
 * offsets. It then reads the block's raw tail, and updateChunks exposes the new bytes as one or
 * two slices of that same array.
 */
package com.pelvaro.client.module;


public class LzDecoder extends Decoder {

    /**
     * Indexed by the low three bits of a literal code, giving the bits that code occupies: 3
     * selector bits plus 1, 1, 2, 3, 4, 5, 6 or 7 index bits.
     */
    private static final byte[] MATCH_LENGTH_STEPS = { 4, 4, 5, 6, 7, 8, 9, 10 };

    private static final int MATCH_NONE = 0x0;

    /**
     * Window bytes start at this index. Byte 0 is the first-block flag, byte 1 the hash shift,
     * bytes 4..7 the hash mask and bytes 8..11 the starting history length.
     */
    private static final int HEADER_SIZE = 16;

    /**
     * These offsets and sizes stay -1 until initialize runs.
     */
    private int freqTableOffset = -1;

    private int symbolTableOffset = -1;

    private int windowSize = -1;

    private int freqTableSize = -1;

    private int symbolTableSize = -1;

    private byte[] window = null;

    private static final int MAX_FIELD_BITS = 15;
    private static final int HASH_SHIFT = 10;

    /**
     * Each slot stores a window position XORed with the three-byte prefix that preceded it, so a
     * lookup also tests whether the prefix matches.
     */
    private long[] hashTable = null;

    private static final long UINT32_MASK = 0xFFFFFFFFL;

	/**
	 * wSize is the log2 of the window size. For example, 16 gives a 65536-byte window, a match
	 * length cap of 32768, a 13-bit hash of 8192 slots and a 66064-byte array (16 + 65536 + 256 +
	 * 256). A fresh array has byte 0 at zero, so the next block again starts with a history
	 * length.
	 */
	public void initialize(int wSize, int maxMatchLen) {

        int r = 1 << wSize;

        windowSize = r;

        int valueMax = r >> 1;
        this.maxMatchLen = maxMatchLen;

        if ( this.maxMatchLen > valueMax ) {
            this.maxMatchLen = valueMax;
        }

        final int tabSize = wSize - 3;

        this.window = new byte[HEADER_SIZE + windowSize + 256 + 256];
        this.hashTable = new long[1 << tabSize];

        // byte 1 holds the hash shift, bytes 4..7 the hash mask
        this.window[1] = (byte) ( ( 32 - tabSize ) | 1 );
        // The shift stored above is forced odd by | 1, so tabSize 12 stores 21 rather than 20. The
        // mask written here, 4095 for that size, keeps slot indexes inside hashTable.
        writeInt32( window, 4, (long) ( ( 1 << tabSize ) - 1 ) );

        this.windowMask = r - 1;

        this.flushedPos = 0;
        this.outputPos = 0;
        this.matchLimit = this.maxMatchLen;

        this.outputChunkCount = 0;
        this.chunkSink = new byte[2][];
        // Both slots point at window itself, so output chunks are views into the decoding array,
        // and the next expand writes into that same array.
        this.chunkSink[0] = this.chunkSink[1] = window;
        this.chunkStart = new int[2];
        this.chunkSize = new int[2];

        // The two 256-byte tables sit right after the window and both start in identity order,
        // 0..255.
        freqTableOffset = HEADER_SIZE + windowSize;
        freqTableSize = 256;

        symbolTableOffset = freqTableOffset + freqTableSize;
        symbolTableSize = 256;

        for ( int i = 0; i < 256; i++ )
            window[freqTableOffset + i] = (byte) ( i & 0xff );

        for ( int i = 0; i < 256; i++ )
            window[symbolTableOffset + i] = (byte) ( i & 0xff );
    }


    /**
     * Total bytes produced since initialize; masking it with windowMask gives the write offset.
     */
    private int outputPos;

    /**
     * Total bytes already exposed as chunks; updateChunks advances it to outputPos.
     */
    private int flushedPos;

    private int windowMask;
    private int maxMatchLen;
    private int matchLimit;

    /**
     * Reused on every call: one write range, or two when the block wraps past the window end.
     */
    private final transient int[] startRanges = new int[2];
    private final transient int[] endRanges = new int[2];

    /**
     * Bits are consumed from the low end of bitWindow. They are refilled 16 at a time from two
     * little-endian bytes whenever fewer than 16 remain, so at most 31 bits are held.
     */
    private transient int bitCount;
    private transient int bitWindow;

	/**
	 * Input layout as read here: a 4-byte history length on the first block only, a 16-bit block
	 * length, the bit-coded body, then a 16-bit raw length followed by that many bytes. Returns
	 * the chunk count, 0 to 2.
	 */
	public int expand(byte[] input, int inPos, int inLen) {
		windowMask = windowSize - 1;
		int inputPos = inPos;
		int length = inLen;

		// the first block starts with the initial history length
		if ( this.window[0] == 0 ) {
            // Stored at header bytes 8..11; byte 0 is then set to 1 so later blocks skip this
            // field.
            int resetState = readInt32( input, inputPos );

            writeInt32( this.window, 8, (long) resetState );
            inputPos += 4;

            this.window[0] = 1;
        }

		// v is the hash shift that initialize stored.
		int v = this.window[1] & 0xff;

		int mask = readInt32( this.window, 4 );
		// len bounds how far back a match may reach. It starts from the stored value and grows
		// with every byte decoded in this call.
		int len = readInt32( this.window, 8 );

		int blockLen = readInt16( input, inputPos );
		inputPos += 2;

		// A block may fill at most the whole window; with wSize 12 the limit is 4096, so a
		// 5000-byte block is rejected.
		if ( blockLen > windowSize ) {
			throw new ExpansionException( "***Block length " + blockLen + " too long***" );
		}

        // Example with windowSize 4096: outputPos 8000 gives pos 3904. A 300-byte block then ends
        // at 4204 & 4095 = 108, below pos, so two ranges are used, 192 bytes and 108 bytes, each
        // offset by HEADER_SIZE.
        int pos = this.outputPos & this.windowMask;
        int endpos = ( pos + blockLen ) & windowMask;

		int rangeCount;

        if ( pos <= endpos ) {
            rangeCount = 1;
            startRanges[0] = HEADER_SIZE + pos;
            endRanges[0] = HEADER_SIZE + endpos;
        } else {
            // the block wraps around the end of the window
            rangeCount = 2;
            startRanges[0] = HEADER_SIZE + pos;
            endRanges[0] = HEADER_SIZE + windowSize;
            startRanges[1] = HEADER_SIZE;
            endRanges[1] = HEADER_SIZE + endpos;
        }
        // Bits never carry over between blocks; whole words left unread are given back after
        // decoding.
        bitWindow = 0;
        bitCount = 0;

        for ( int range = 0; range < rangeCount; range++ ) {
            int k = startRanges[range];
            int end = endRanges[range];
            block:
            while ( k < end ) {

                // Refilling at the top of each step guarantees at least 16 bits before the match
                // flag and length prefix are read.
                if ( bitCount < 16 ) {
                    int low = input[inputPos++] & 0xFF;
                    int high = input[inputPos++] & 0xFF;
                    bitWindow |= ( low | ( high << 8 ) ) << bitCount;
                    bitCount += 16;
                }

                // hash the three preceding bytes to find a match candidate
                long prefix = readInt32( this.window, k - 4 ) & 0xffffff00L;

                // prefix holds bytes k-3, k-2 and k-1 in bits 8..31, with the byte at k-4 masked
                // off. Folding it by two shifts and masking gives a slot in 0..mask.
                int slot = (int) ( ( ( prefix >>> 8 ) ^ ( prefix >>> v ) ) & mask );

                // XOR with the current prefix restores the stored position only when both prefixes
                // are equal. A differing prefix flips some bit at 8 or above, and any flipped bit
                // above windowMask fails the test below. A slot never written holds 0 and yields
                // the prefix itself.
                int candidatePos = (int) ( ( hashTable[slot] & UINT32_MASK ) ^ prefix );
                int cur = k - HEADER_SIZE;
                // Each step's start position is indexed whether a match or a literal follows;
                // bytes copied inside a match are not hashed.
                hashTable[slot] = cur ^ prefix;

                // Compared as unsigned 32-bit values, so a candidate with high bits set is
                // rejected rather than treated as negative.
                if ( ( candidatePos & UINT32_MASK ) <= ( windowMask & UINT32_MASK ) ) {
                    int distance = cur - candidatePos;
                    // The candidate must lie within the last len bytes: cur 100 and candidate 40
                    // give distance 60, which passes when 59 < len. Distance 0 masks to windowMask
                    // and fails unless len exceeds it. A candidate above cur, from the previous
                    // lap, gives a negative distance that masking turns into the circular gap: cur
                    // 10, candidate 4000 and mask 4095 give 105.
                    if ( ( ( distance - 1 ) & windowMask ) < len ) {

                        // One flag bit is read only when a usable candidate exists; otherwise a
                        // literal follows directly with no flag.
                        int matchFlag = bitWindow & 1;
                        bitWindow >>>= 1;
                        bitCount--;

                        if ( matchFlag != 0 ) {
                            int matchLen;

                            // Length code: 2 bits give 1..3. Value 3 escapes to 3 bits giving
                            // 4..10, 7 escapes to 5 bits giving 11..41, 31 to 8 bits giving
                            // 42..296, and 255 to a raw 16-bit length. For example, 3 then 2 gives
                            // length 6.
                            int tmpLen = bitWindow & 0x3;
                            bitWindow >>>= 2;
                            bitCount -= 2;

                            if ( tmpLen < 3 ) {
                                matchLen = tmpLen + 1;
                            } else {
                                int tmpLen1 = bitWindow & 0x7;
                                bitWindow >>>= 3;
                                bitCount -= 3;

                                if ( tmpLen1 < 7 ) {
                                    matchLen = tmpLen1 + 4;
                                } else {
                                    int tmpLen2 = bitWindow & 0x1f;
                                    bitWindow >>>= 5;
                                    bitCount -= 5;

                                    if ( tmpLen2 < 0x1f ) {
                                        matchLen = tmpLen2 + 0xb;
                                    } else {

                                        // Flag plus 2, 3 and 5 length bits may have used 11 of the
                                        // 16 guaranteed bits, so a refill is needed before the
                                        // 8-bit field.
                                        if ( bitCount < 16 ) {
                                            int low = input[inputPos++] & 0xFF;
                                            int high = input[inputPos++] & 0xFF;
                                            bitWindow |= ( low | ( high << 8 ) ) << bitCount;
                                            bitCount += 16;
                                        }

                                        int tmpLen3 = bitWindow & 0xff;
                                        bitWindow >>>= 8;
                                        bitCount -= 8;
                                        if ( tmpLen3 < 0xff ) {
                                            matchLen = tmpLen3 + 0x2a;
                                        } else {

                                            // The 8 bits just taken may leave fewer than 16, so
                                            // refill again before the 16-bit length.
                                            if ( bitCount < 16 ) {
                                                int low = input[inputPos++] & 0xFF;
                                                int high = input[inputPos++] & 0xFF;
                                                bitWindow |= ( low | ( high << 8 ) ) << bitCount;
                                                bitCount += 16;
                                            }
                                            matchLen = bitWindow & 0xFFFF;
                                            bitWindow >>>= 16;
                                            bitCount -= 16;
                                        }
                                    }

                                    // A match that stops short of the range end is followed, in
                                    // the same step, by a literal of up to 10 bits without passing
                                    // the top refill. The shorter paths leave at least 13 or 10
                                    // bits, but after the 5-bit field only 5 may remain, hence
                                    // this refill.
                                    if ( bitCount < 16 ) {
                                        int low = input[inputPos++] & 0xFF;
                                        int high = input[inputPos++] & 0xFF;
                                        bitWindow |= ( low | ( high << 8 ) ) << bitCount;
                                        bitCount += 16;
                                    }
                                }
                            }

                            // A match may not cross the end of the current range: with 20 bytes
                            // left, a length of 21 is rejected even when a wrapped block continues
                            // in the next range.
                            if ( matchLen > end - k ) {
                                throw new ExpansionException( "***Match length " + matchLen + " too long***" );
                            }

                            // Copied bytes extend the history that later matches may reach.
                            len += matchLen;

                            // Copying byte by byte lets the source overlap the destination:
                            // distance 1 with length 5 repeats the previous byte five times. With
                            // a negative distance, k - distance indexes forward to bytes from the
                            // previous lap.
                            for ( ; matchLen > 0; matchLen-- ) {
                                window[k] = window[k - distance];
                                k++;
                            }

                            // A match that fills the range ends it with no literal; the labelled
                            // break leaves the inner loop so the next range, if any, starts on its
                            // own.
                            if ( k >= end ) {
                                break block;
                            }
                        }
                    }
                }

                // decode a literal and move its symbol halfway toward the front
                int idx = bitWindow & 0x3ff;
                // The low 3 bits of idx pick a rank band and the following bits pick the rank
                // inside it. For example, idx 10 (binary 01010) has low bits 2, which select ranks
                // 4..7. Its next two bits, 01, give rank 5, using 5 bits.
                int rank = BIT_PATTERN_TABLE[idx] & 0xFF;
                int codeBits = MATCH_LENGTH_STEPS[idx & 7] & 0xFF;

                bitWindow >>>= codeBits;
                bitCount -= codeBits;

                // Rank 6 example: its symbol is output, then swaps places with the symbol at rank
                // 3. Rank 1 swaps with rank 0, and rank 0 swaps with itself, leaving the tables
                // unchanged.
                byte symbol = this.window[symbolTableOffset + rank];
                int newRank = rank >>> 1;

                this.window[k] = (byte) ( symbol & 0xff );
                int displaced = this.window[symbolTableOffset + newRank] & 0xff;
                k++;
                len++;

                this.window[symbolTableOffset + rank] = (byte) ( displaced & 0xff );
                this.window[symbolTableOffset + newRank] = (byte) ( symbol & 0xff );
                // The freq table is kept as the inverse of the symbol table, mapping each symbol
                // to its current rank, for both swapped symbols.
                this.window[freqTableOffset + ( displaced & 0xff )] = (byte) ( rank & 0xff );
                this.window[freqTableOffset + ( symbol & 0xff )] = (byte) ( newRank & 0xff );
            }

        }

        // unread whole words of the bit window are handed back, then an uncompressed tail follows
        inputPos = inputPos - ( ( bitCount >>> 4 ) << 1 );
        // For the rewind above: 21 bits left hold one whole unread word, so inputPos moves back 2
        // bytes, while 15 bits left move it back by none. pos now counts total output up to the
        // end of the block.
        pos = outputPos + blockLen;

        // The rewound pointer must stay within the input and leave room for the 2-byte raw length.
        if ( inputPos < inPos || inputPos + 2 > inPos + length ) {
            throw new ExpansionException( "***Corrupt block at " + inputPos + "***" );
        }

        int rawLen = readInt16( input, inputPos );

        inputPos += 2;
        int rawEnd = inputPos + rawLen;

        // The raw tail must fit beside the block in one window and inside the input. Thus one call
        // never adds more than windowSize bytes, so the range updateChunks exposes cannot wrap
        // onto itself.
        if ( rawLen > windowSize - blockLen || rawEnd > inPos + length ) {
            throw new ExpansionException( "***Raw length " + rawLen + " too long***" );
        }

        int overflow = HEADER_SIZE + ( pos & windowMask ) + ( rawEnd - inputPos ) - window.length;

        // Raw bytes are written with the same wrap-around masking and are not entered into the
        // hash table.
        for ( ; inputPos < rawEnd; pos++ ) {
            window[HEADER_SIZE + ( pos & windowMask )] = (byte) ( input[inputPos] & 0xFF );
            inputPos++;
		}

		// outputPos advances by blockLen + rawLen, exactly the bytes updateChunks is about to
		// expose.
		outputPos = pos;

		updateChunks();

		return outputChunkCount;
	}

	/**
	 * Slices the bytes between flushedPos and outputPos out of the circular window. With
	 * windowSize 65536, an offset of 65000 and 1000 new bytes give 536 bytes at HEADER_SIZE +
	 * 65000 and 464 at HEADER_SIZE. No new bytes gives zero chunks.
	 */
	private void updateChunks() {
		int used = outputPos - flushedPos;
		if ( used == 0 ) {
			outputChunkCount = 0;
			return;
		}

		int offset = flushedPos & windowMask;

		if ( ( offset + used ) <= windowSize) {
			outputChunkCount = 1;

			chunkStart[0] = HEADER_SIZE + offset;
			chunkSize[0] = used;
		} else {

			outputChunkCount = 2;
			int size = windowSize - offset;
			chunkStart[0] = HEADER_SIZE + offset;
			chunkSize[0] = size;
			chunkStart[1] = HEADER_SIZE;
			chunkSize[1] = used - size;
		}

		// Everything is marked flushed at once, so each expand call exposes only its own output.
		flushedPos += used;
	}

	/**
	 * Both entries are the window array, and the offsets already include HEADER_SIZE.
	 */
	public byte[][] getBuffers() {
		return chunkSink;
	}

	public int[] getOffsets() {
		return chunkStart;
	}

	public int[] getLengths() {
		return chunkSize;
	}

	/**
	 * Little-endian 32-bit read; the top byte sets the sign, so values of 2^31 and above come back
	 * negative.
	 */
	private static final int readInt32( byte[] buf, int offset ) {

		int result = ( buf[offset] & 0xFF );
		result = result | ( ( buf[offset + 1] & 0xFF ) << 8 );
		result = result | ( ( buf[offset + 2] & 0xFF ) << 16 );
		result = result | ( buf[offset + 3] << 24 );
		return result;
	}

	/**
	 * Little-endian unsigned 16-bit read, 0..65535.
	 */
	private static final int readInt16( byte[] buf, int offset ) {
		int result = ( buf[offset] & 0xFF );
		result = result | ( ( buf[offset + 1] & 0xFF ) << 8 );
		return result;
	}

	/**
	 * Writes the low 32 bits of value in little-endian order.
	 */
	private static final void writeInt32( byte[] buf, int offset, long value ) {

        buf[offset] = (byte) ( value );

        buf[offset + 1] = (byte) ( value >>> 8 );
		buf[offset + 2] = (byte) ( value >>> 16 );
		buf[offset + 3] = (byte) ( value >>> 24 );
	}


    static {

        // Builds the 1024-entry rank table at index i * 8 + t, where t is the 3-bit selector and i
        // the next 7 bits. t 0 and 1 give ranks 0..1 and 2..3 from one bit of i, each higher t
        // doubles the band, and t 7 gives 128..255 from all seven bits. Bits of i beyond a band's
        // width are ignored.
        byte[] ret = new byte[1024];

        for ( int i = 0; i < 128; i++ ) {
            int j = i << 3;
            int k = j + 4;
            ret[j] = (byte) ( i & 1 );
            ret[j + 1] = (byte) ( 2 | ( i & 1 ) );
            ret[j + 2] = (byte) ( 4 | ( i & 3 ) );
            ret[j + 3] = (byte) ( 8 | ( i & 7 ) );

            ret[k] = (byte) ( 16 | ( i & 15 ) );
            ret[k + 1] = (byte) ( 32 | ( i & 31 ) );
            ret[k + 2] = (byte) ( 64 | ( i & 63 ) );
            ret[k + 3] = (byte) ( 128 | i );

        }

        BIT_PATTERN_TABLE = ret;

    }

    private static final byte[] BIT_PATTERN_TABLE;

	/**
	 * Filled by updateChunks; outputChunkCount says how many of the two chunk slots are valid.
	 */
	private int outputChunkCount;

    private int[] chunkStart;

    private int[] chunkSize;

	private byte[][] chunkSink;

}
