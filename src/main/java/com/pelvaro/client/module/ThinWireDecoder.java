/*
 * Expands, and can also produce, a compressed byte stream in which each output byte comes from one
 * of three sources: a copy of earlier window data found through a hash of the last three bytes,
 * the prediction stored in that hash entry, or an adaptive Huffman code for one of nine levels
 * followed by raw bits that pick the symbol's place in that level. decompress loads the input with
 * restartInput and then either runs the command parser decodeBlocks, which chooses a tree for
 * every field and resumes a cut payload on the next call, or decodes one plain run with a single
 * tree. The window, hashTable, trees and the open match state (pendingCopy, copySrc, carry)
 * persist between calls, so the compressing and expanding sides stay equal only if they handle the
 * same bytes with the same trees in the same order. restart has to run first: it builds the codes
 * of each tree in use, and until then those tables hold only zeros.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.util.IntKey;

/**
 * Expander (and compressor) for the ThinWire data stream: an adaptive
 * Huffman coder combined with a hash based prediction of the next byte
 * and of repeated runs.
 */
class ThinWireDecoder
{
    /**
     * Node used while building the Huffman codes of a tree.
     */
    private class BitDecoderState
    {
        /*
         * Weight of the node
         */
        int bitPosition;

        /*
         * Next node in the list sorted by weight
         */
        int bitLimit;

        /*
         * Bit on the edge to the parent
         */
        int bitValue;

        /*
         * Parent node, -1 for none
         */
        int bitCount;
    }

    /**
     * This class is used for maintaining the internal state of
     * the adaptive Huffman tables.
     */
    private class HuffmanTables
    {

        /*
         * Next index of each level that a decoded symbol is swapped into
         */
        byte[] levelCounts = new byte[9];

        /*
         * Maps symbol indexes to symbols
         */
        byte[] symbolTable = new byte[256];

        /*
         * Frequencies of the 9 levels
         */
        int[] symbolOffsets = new int[9];

        /*
         * Number of refills between two rebuilds of the codes; starts at
         * INITIAL_MAX_BLOCK and grows by half up to MAX_BLOCK_CAP.
         */
        int alphabetSize;

        /*
         * Countdown until the codes are rebuilt
         */
        int levelCount;

        /*
         * levelCodes is used to map level numbers to actual Huffman codes:
         * levelCodes[l][0] == the actual huffman code length
         * levelCodes[l][1] == the actual huffman code
         * levelCodes[l][2] == number of extra bits selecting the index within the level
         * levelCodes[l][3] == mask for those extra bits
         */

        byte[][] levelCodes = new byte[NUM_HUFF_SYMBOLS][4];

        /**
         * Lookup table from the next 8 input bits to level and code length;
         * only filled when not in low memory configuration.
         */
        byte [] reverseTable = new byte[256];

        /**
         * Maps symbols to symbol indexes (used when encoding)
         */
        byte[] symbolAlphabet = new byte[256];
    }

    /**
     * Level l covers 2 to the power extraBitCounts[l] symbol indexes starting at powersOfTwo[l],
     * so the nine levels hold 1, 1, 2, 4, 8, 16, 32, 64 and 128 indexes and together span 0 to
     * 255; a literal is coded as its level's Huffman code plus those raw index bits.
     */
    private static final int NUM_HUFF_SYMBOLS = 9;
    /**
     * Every tree that restart adds beyond treeCapacity takes this many bytes off windowSize, which
     * moves the point where decompress and compress wrap back to offset 4.
     */
    private static final int GROW_BYTES_PER_TREE = 860;
    /**
     * Starting rebuild interval set by resetTree; the first countdown after a reset is 50 refills,
     * and buildHuffman then raises the interval by half each time.
     */
    private static final int INITIAL_MAX_BLOCK = 50;
    /**
     * Ceiling of the rebuild interval: 50 grows to 75, 112, 168, 252 and 378, and the next step,
     * 567, is clamped to 500, where it stays.
     */
    private static final int MAX_BLOCK_CAP = 500;
    /**
     * A decompress or compress call that finds no more than this many bytes left before the end of
     * the usable window starts writing at offset 4 again; with more left, decompress requires the
     * whole output to fit and compress shortens its input.
     */
    private static final int WINDOW_MIN = 2048;
    /**
     * windowId value that makes decompress run the command parser rather than decode one run with
     * a single tree.
     */
    private static final int BLOCK_DECODE_OP = 61;

    /*
     * From initialize() data:
     */
    private boolean ready;
    /**
     * Copied from the low memory flag; while true, buildHuffman computes levelCodes but leaves
     * reverseTable as it is.
     */
    private boolean noLookupTable;
    /**
     * Number of trees allocated; restart enlarges the array when asked for more.
     */
    private int treeCapacity;
    /**
     * Number of trees reset by the last restart.
     */
    private int treesInUse;
    /**
     * Output and history buffer: writing starts at offset 4 so the three bytes before outPos can
     * be read for the hash, and decompress hands back its output as a range of this array rather
     * than a copy.
     */
    private byte[] window;
    private int reserved;
    /**
     * Entry layout: bits 24 to 31 hold the byte that followed this context, the bits under
     * windowMask hold that byte's position counted from offset 4, and the bits under hashCheckMask
     * hold history bits that confirm the entry belongs to the current context.
     */
    private int[] hashTable;
    /**
     * Usable length of the window after offset 4; initialize sets it to the full size minus 4, and
     * restart lowers it when it adds trees.
     */
    private int windowSize;
    /**
     * One less than the full window size; masks a stored position out of a hash entry.
     */
    private int windowMask;
    /**
     * Keeps a hash inside hashTable, e.g. 0x1FFF for 16 window bits.
     */
    private int hashMask;
    /**
     * Second shift used to fold the history into a hash: 32 minus the hash bit count with the
     * lowest bit forced on, e.g. 19 for 13 hash bits.
     */
    private int hashShift;
    /**
     * Bits 0 to 23 outside windowMask; with 16 window bits it is 0xFF0000, so a hit is confirmed
     * by the byte two places before outPos, and with fewer window bits part of the byte three back
     * is compared as well.
     */
    private int hashCheckMask;
    /**
     * Next write index in window, from 4 up to 4 plus windowSize.
     */
    private int outPos;

    /**
     * One adaptive code per tree; the caller or the command parser picks a tree by index for each
     * byte.
     */
    private HuffmanTables[] trees;

    /**
     * -1 when no match is open; above 0, the bytes still to copy from copySrc; 0 when the copy is
     * used up. Within a call, 0 makes the next byte a plain literal with no flag bit and no hash
     * update, and at the start of a call it makes restartInput read whether the match continues,
     * so a match can span input blocks.
     */
    private int pendingCopy;
    /**
     * Set by restart; caps a decoded match length and the output of one decompress call.
     */
    private int maxBlockSize;
    /**
     * True when a call ended with a match still open; compress reads it on its next call to try to
     * continue the match at copySrc.
     */
    private boolean carry;
    /**
     * While set, payloads of commands 166 to 169 are read as plain tree 5 bytes with no type byte.
     */
    private boolean stored;
    /**
     * Window index the current match copies from; left in place between calls for a carried match.
     */
    private int copySrc;
    /**
     * Bytes this call still has to produce; each decoded or copied byte lowers it, so it ends
     * below zero when command headers run past the end, and decompress then throws.
     */
    private int remaining;

    /**
     * Compressed input array of the current call.
     */
    private byte[] input;
    /**
     * Offset of the next 16 bit word to load; it runs ahead of the consumed bits by bitCount bits.
     */
    private int inPos;
    /**
     * Words are loaded only while inPos is at most this value; decompress passes sourceLen here.
     */
    private int inLimit;
    /**
     * Bits loaded but not yet consumed, with the next bit in bit 0; steps that consume bits add a
     * little-endian word whenever 16 or fewer are left.
     */
    private int bitBuf;
    /**
     * Four byte target that compress writes into, without advancing, when it is called without an
     * output array.
     */
    private byte[] zeroBuf;
    /**
     * Number of valid bits in bitBuf, at most 32.
     */
    private byte bitCount;

    /*
     * ThinWire parser state
     */
    private int blockFlag;
    /**
     * Number of bytes emitSymbols reads, 1 to 3, set by command 144; 0 until then.
     */
    private byte blockType;
    /**
     * Command whose payload is not finished, or 0; the next decodeBlocks call resumes it through
     * dispatchOp before reading a new command byte.
     */
    private int currentOp;
    /**
     * Type byte of the last 166 or 167 command; 168 and 169 carry none and reuse it.
     */
    private byte subOp;
    /**
     * Low nibble of the mode byte read when subOp is 1; picks the payload handler.
     */
    private byte opParam;
    /**
     * High nibble of that mode byte; 0 makes the run handlers read fixed width units instead of
     * records.
     */
    private byte opMode;
    /**
     * 2 at the start of a record in a run payload, 3 when the last call stopped inside a record's
     * data.
     */
    private byte state;
    /**
     * Command parser error; decompress throws when it is nonzero.
     */
    private byte errorCode;
    /**
     * Bit level decoding error; decompress checks it before errorCode.
     */
    private byte errorFlag;
    /**
     * Payload bytes of currentOp still to decode; header fields taken from the payload are
     * subtracted, so it can go negative when they overrun it.
     */
    private int pendingLength;
    /**
     * Data units still owed by the record that was cut at the end of the last call.
     */
    private int copyRemaining;
    /**
     * Branch, 1 or -1, that the cut record of a match run was using.
     */
    private int repeatDirection;
    /**
     * Running counter of emitMatchRun and emitMatchRunLong, kept between calls; each header for
     * those payloads sets it to -10, and its sign picks the branch of each new record.
     */
    private int repeatOffset;
    /**
     * Counts the records read by the run handlers.
     */
    private int matchCount;

    /*
     * Scratch nodes used while building the Huffman codes
     */
    private BitDecoderState[] huffNodes = new BitDecoderState[20];

    private static final int CODE_0 = 0;
    private static final int CODE_1 = 1;
    private static final int CODE_2 = 2;
    private static final int CODE_3 = 3;

    /**
     * First symbol index of each level for levels 0 to 8; entry 9 holds 256.
     */
    private static final short powersOfTwo[] = new short[NUM_HUFF_SYMBOLS + 1];
    /**
     * Raw bits after a level code that choose the index inside the level.
     */
    private static final byte extraBitCounts[] = new byte[NUM_HUFF_SYMBOLS];
    /**
     * Starting weight of each level, equal to its number of indexes.
     */
    private static final short baseValues[] = new short[NUM_HUFF_SYMBOLS];
    /**
     * Used by compress to find the level of a symbol index.
     */
    private static final byte log2Table[] = new byte[256];

    /**
     * Used by the symbol swap to move a level's target index on to the next index in that level.
     */
    private static final byte chainNext[] = new byte[256];
    /**
     * Length code size in bits for lengths below 128; compress also uses it to estimate the room
     * an open match needs.
     */
    private static final byte codeLengthTable[] = new byte[128];
    /**
     * Length codes for lengths 1 to 127 in the order they are written, bit 0 first.
     */
    private static final short codeBaseTable[] = new short[128];
    /**
     * These four tables, indexed by the low 7 bits of bitBuf at the start of a length code, give
     * the bits to consume up to the marker, the marker's value, the number of value bits after it
     * and their mask.
     */
    private static final byte bitLengthTable[] = new byte[128];
    private static final byte codeValueTable[] = new byte[128];
    private static final byte bitShiftTable[] = new byte[128];
    private static final byte bitMaskTable[] = new byte[128];
    /**
     * Field sizes picked by the top two bits of a field's first byte: 00 gives 1 byte, 01 gives 2,
     * 10 gives 4 and 11 gives 8.
     */
    private static final byte bitSelectTable[] = { 1, 2, 4, 8 };
    /**
     * Marks the nibbles 0, 5, 10 and 15 for isValidFlag.
     */
    private static final byte parityTable[] = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    private static final byte CODE_4 = CODE_0, CODE_5 = CODE_1, CODE_6 = CODE_2, CODE_7 = CODE_3;
    private static final byte CODE_8 = 4, CODE_9 = 5, CODE_10 = 6, CODE_11 = 6;
    private static final byte CODE_12 = 7, CODE_13 = 8, CODE_14 = 9, CODE_15 = 10;
    private static final byte CODE_16 = 11, CODE_17 = 12, CODE_18 = 13, CODE_19 = 14;
    private static final byte CODE_20 = 15, CODE_21 = 16, CODE_22 = 17, CODE_23 = 18;
    private static final byte CODE_24 = 19, CODE_25 = 14, CODE_26 = 16, CODE_27 = 17;
    private static final byte CODE_28 = 18, CODE_29 = 15, CODE_30 = 19, CODE_31 = 16;

    private static final int BIT_MODE_A = 1, BIT_MODE_B = 2, BIT_MODE_C = 4;
    private static final int BIT_FLAG_A = 1, BIT_FLAG_B = 2;
    private static final int BIT_MASK_16 = 16, BIT_MASK_8 = 8;

    private static final int ZERO_VALUE = 0;
    private static final int THREE_VALUE = 3;
    private static final int START_OFFSET = -10;
    private static final int OP_144 = 144;
    private static final int OP_145 = 145;
    private static final int OP_146 = 146;
    private static final int OP_147 = 147;
    private static final int OP_148 = 148;
    private static final int OP_149 = 149;
    private static final int OP_150 = 150;
    private static final int OP_151 = 151;
    private static final int OP_152 = 152;
    private static final int OP_153 = 153;
    private static final int OP_154 = 154;
    private static final int OP_155 = 155;
    private static final int OP_156 = 156;
    private static final int OP_157 = 157;
    private static final int OP_158 = 158;
    private static final int OP_159 = 159;
    private static final int OP_160 = 160;
    private static final int OP_161 = 161;
    private static final int OP_162 = 162;
    private static final int OP_163 = 163;
    private static final int OP_164 = 164;
    private static final int OP_165 = 165;
    private static final int OP_166 = 166;
    private static final int OP_167 = 167;
    private static final int OP_168 = 168;
    private static final int OP_169 = 169;
    private static final int OP_170 = 170;
    private static final int OP_171 = 171;
    private static final int OP_172 = 172;
    private static final int OP_173 = 173;
    private static final int OP_174 = 174;
    private static final int OP_175 = 175;
    private static final int OP_176 = 176;
    private static final int OP_177 = 177;
    private static final int OP_178 = 178;
    private static final int OP_179 = 179;
    private static final int OP_180 = 180;
    private static final int OP_181 = 181;
    private static final int OP_182 = 182;
    private static final int OP_183 = 183;
    private static final int OP_184 = 184;
    private static final int OP_185 = 185;
    private static final int OP_186 = 186;
    private static final int OP_187 = 187;
    private static final int OP_188 = 188;
    private static final int OP_189 = 189;

    private static final int SUB_1 = 1,
            SUB_2 = 2,
            SUB_3 = 3,
            SUB_4 = 4,
            SUB_5 = 5,
            SUB_A = 1,
            SUB_B = 2,
            SUB_C = 3,
            SUB_D = 4,
            SUB_E = 5,
            SUB_F = 6;

    /**
     * Trees used in this order by emitSymbols, which reads blockType of them.
     */
    private static final byte lateSymbols[] = { 14, 15, 16 };
    /**
     * Indexed by the low six bits of a record's flags byte; the run handlers take the data length
     * from the bits above the low byte and a second value from the low byte, and 0xFF in either
     * means that value follows as an extended field.
     */
    private static final int lookupTable[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20, 21, 22, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 511, 512, 513, 514, 515, 516, 767,
            768, 1024, 1280, 1536, 1792, 2048, 2304, 2560, 2816, 3072, 3328, 65280, 769, 1025, 1281, 1537, 1793, 65281,
            770, 1026, 65282, 65535 };
    private static final int SUB_G = 0,
            SUB_H = 1,
            SUB_I = 2,
            SUB_J = 3,
            SUB_K = 4,
            SUB_L = 5,
            SUB_M = 6,
            SUB_N = 7,
            SUB_O = 8;

    /**
     * Runs once when the class loads, filling the level, chain and length code tables shared by
     * all instances.
     */
    static
    {
        // Powers of two:
        powersOfTwo[0] = 0;
        // Gives 0, 1, 2, 4, ..., 256, so level 0 starts at index 0, level 1 at 1 and level 8 at
        // 128.
        for (int i = 0; i <= 8; ++i)
        {
            powersOfTwo[i + 1] = (short) (1 << i);
        }

        extraBitCounts[0] = 0;
        // Gives 0, 0, 1, 2, ..., 7: levels 0 and 1 hold one index each, and level 8 holds 128.
        for (int i = 0; i <= 7; ++i)
        {
            extraBitCounts[i + 1] = (byte) i;
        }

        baseValues[0] = 1;
        // Gives 1, 1, 2, 4, ..., 128, the number of indexes in each level.
        for (int i = 0; i <= 7; ++i)
        {
            baseValues[i + 1] = (short) (1 << i);
        }

        // Level of each symbol index
        log2Table[0] = 0;
        // The loop with l fills level l + 1; e.g. index 5 lies between k = 4 and 7, so
        // log2Table[5] is 3, the level whose first index, powersOfTwo[3], is 4.
        for (int l = 0; l <= 7; ++l)
        {
            final byte value = (byte) (l + 1);
            final int k = 1 << l;
            for (int i = 0; i < k; ++i)
            {
                log2Table[k + i] = value;
            }
        }

        // Cycles through the indexes of each level
        chainNext[0] = 0;
        // Each level's indexes form a ring: 4 leads to 5, 6, 7 and back to 4; single index levels
        // lead to themselves, as does index 0.
        for (int l = 0; l <= 7; ++l)
        {
            final int k = 1 << l;
            final int last = k - 1;
            for (int i = 0; i < last; ++i)
            {
                final int index = k + i;
                chainNext[index] = (byte) (index + 1);
            }
            chainNext[k + last] = (byte) k;
        }

        // Bit lengths of the encoded match lengths
        codeLengthTable[0] = 0;
        // A length n from 2 to the power l up to twice that minus one takes 2l + 1 bits: l zero
        // bits, the marker and l low bits; e.g. 1 takes 1 bit, 2 and 3 take 3, and 64 to 127 take
        // 13.
        for (int l = 0; l <= 6; ++l)
        {
            final byte value = (byte) (l * 2 + 1);
            final int k = 1 << l;
            for (int i = 0; i < k; ++i)
            {
                codeLengthTable[k + i] = value;
            }
        }

        // Encoded match lengths: a marker bit followed by the bits below the top bit
        codeBaseTable[0] = 0;
        // Example: length 6 is at level 2, with marker 4 and upperBits 2 * 8, giving 20, binary
        // 10100; read from bit 0 that is two zeros, the marker, then bits 0 and 1, which make 2,
        // the part of 6 below its top bit, low bit first.
        int level = 0;
        int marker = 1;
        int stepSize = 2;
        while (level <= 6)
        {
            final int kl = 1 << level;
            int j = 0;
            int upperBits = 0;
            while (j < kl)
            {
                codeBaseTable[kl + j] = (short) (marker | upperBits);
                j++;
                upperBits += stepSize;
            }
            level++;
            stepSize <<= 1;
            marker <<= 1;
        }

        // Bits up to and including the lowest set bit
        bitLengthTable[0] = 0;
        // Example: 20 has its lowest set bit at bit 2, so three bits are consumed up to and
        // including the marker.
        for (byte bit = 1; bit <= 7; bit++)
        {
            final int period = 1 << bit;
            for (int index = period >>> 1; index < 128; index += period)
            {
                bitLengthTable[index] = bit;
            }
        }

        // Value of the lowest set bit
        codeValueTable[0] = 0;
        // Example: codeValueTable[20] is 4, the top bit of the decoded length.
        for (int bit = 1; bit <= 64; bit <<= 1)
        {
            final int period = bit << 1;
            final byte value = (byte) bit;
            for (int index = bit; index < 128; index += period)
            {
                codeValueTable[index] = value;
            }
        }

        // Number of value bits following the lowest set bit
        bitShiftTable[0] = 0;
        // Example: bitShiftTable[20] is 2; a decoder forms codeValueTable | (next bits &
        // bitMaskTable), so 20 followed by bits 10 gives 4 | 2 = 6.
        for (int shift = 1; shift < 8; shift++)
        {
            final byte value = (byte) (shift - 1);
            final int period = 1 << shift;
            for (int index = period >>> 1; index < 128; index += period)
            {
                bitShiftTable[index] = value;
            }
        }

        // Mask of the value bits after the marker: 3 for index 20, and 0 when no value bits
        // follow, as for a length of 1.
        for (int index = 0; index < bitShiftTable.length; index++)
        {
            final byte shift = bitShiftTable[index];
            final int mask = shift > 0 ? (1 << shift) - 1 : 0;
            bitMaskTable[index] = (byte) mask;
        }
    }

    /******************************************************************************
     * Constructors
     *****************************************************************************/

    ThinWireDecoder(byte alphabetSize, int treeCount, boolean useLowMemoryConfiguration)
    {
        zeroBuf = new byte[4];

        // alphabetSize is used here as the window size in bits: initialize allocates 2 to that
        // power plus 1 window bytes and a hash table one eighth of the window size. The trees have
        // no codes until restart runs.
        initialize(alphabetSize, treeCount, useLowMemoryConfiguration);
    }

    /******************************************************************************
     * Huffman codes
     *****************************************************************************/

    private void buildHuffman(HuffmanTables tree)
    {
        // Memory optimization:
        final BitDecoderState[] huffNodes = this.huffNodes;
        final int[] symbolOffsets = tree.symbolOffsets;
        final byte[][] levelCodes = tree.levelCodes;
        final byte[] reverseTable = tree.reverseTable;
        final boolean noLookupTable = this.noLookupTable;

        // freqPointer is the lightest node in the weight list and topPointer the heaviest; node 0
        // starts the list alone with no successor.
        huffNodes[0].bitPosition = symbolOffsets[0];
        huffNodes[0].bitLimit = -1;

        int freqPointer = 0;
        int topPointer = 0;

        // Leaves are nodes 0 to 8, one per level, and the seven merged nodes take 9 to 15; the
        // root gets no node, so 16 of the 20 scratch nodes are used.
        int pointer = 1;

        // Sort the leaves by weight
        for (int symbol = 1; symbol < NUM_HUFF_SYMBOLS; ++symbol)
        {
            final int temp = symbolOffsets[symbol];

            // Equal weights go before the head, so the newest of several equal nodes is merged
            // first.
            if (temp <= huffNodes[freqPointer].bitPosition)
            {
                huffNodes[pointer].bitLimit = freqPointer;
                freqPointer = pointer;
            }
            else if (temp < huffNodes[topPointer].bitPosition)
            {
                // Walk from the head to the first node at least as heavy and link the new node in
                // front of it; the walk stops at the tail at the latest, since the new weight is
                // below the tail's.
                int next = freqPointer;
                int check;
                for (check = huffNodes[freqPointer].bitLimit; temp > huffNodes[check].bitPosition; check = huffNodes[check].bitLimit)
                {
                    next = check;
                }
                huffNodes[next].bitLimit = pointer;
                huffNodes[pointer].bitLimit = check;
            }
            else
            {
                // At least as heavy as the tail: append the node and make it the new tail.
                huffNodes[topPointer].bitLimit = pointer;
                topPointer = pointer;
            }

            huffNodes[pointer].bitPosition = temp;
            huffNodes[pointer].bitCount = -1;
            ++pointer;
        }

        // Merge the two lightest nodes until two are left
        for (int merge = 2; merge < NUM_HUFF_SYMBOLS; ++merge)
        {
            // Unlink the two lightest nodes, give both the next free node as parent with edge bits
            // 0 and 1, and insert that parent by their summed weight in the same three ways as the
            // leaves.
            final int attach1 = freqPointer;
            final int attach2 = huffNodes[freqPointer].bitLimit;
            freqPointer = huffNodes[attach2].bitLimit;

            huffNodes[attach1].bitCount = pointer;
            huffNodes[attach1].bitValue = 0;
            huffNodes[attach2].bitCount = pointer;
            huffNodes[attach2].bitValue = 1;

            final int temp = huffNodes[attach1].bitPosition + huffNodes[attach2].bitPosition;

            if (temp <= huffNodes[freqPointer].bitPosition)
            {
                huffNodes[pointer].bitLimit = freqPointer;
                freqPointer = pointer;
            }
            else if (temp < huffNodes[topPointer].bitPosition)
            {
                int next = freqPointer;
                int check;
                for (check = huffNodes[freqPointer].bitLimit; temp > huffNodes[check].bitPosition; check = huffNodes[check].bitLimit)
                {
                    next = check;
                }
                huffNodes[next].bitLimit = pointer;
                huffNodes[pointer].bitLimit = check;
            }
            else
            {
                huffNodes[topPointer].bitLimit = pointer;
                topPointer = pointer;
            }

            huffNodes[pointer].bitPosition = temp;
            huffNodes[pointer].bitCount = -1;
            ++pointer;
        }

        // Finish off:
        huffNodes[freqPointer].bitCount = -1;
        huffNodes[freqPointer].bitValue = 0;
        huffNodes[topPointer].bitCount = -1;
        huffNodes[topPointer].bitValue = 1;

        for (int symbol = 0; symbol < NUM_HUFF_SYMBOLS; ++symbol)
        {
            // Walking from the leaf up pushes earlier bits left, so the root edge lands in bit 0,
            // the first bit the decoder takes from bitBuf. Example: edge bit 1 at the leaf, 0
            // above it and 1 below the root give code 5 with length 3. With nine leaves no code is
            // longer than 8 bits.
            int codeLen = 0;
            int code = 0;
            int node = symbol;
            do
            {
                code = code << 1 | huffNodes[node].bitValue;
                node = huffNodes[node].bitCount;
                codeLen++;
            }
            while (node >= 0);

            final byte extraBits = extraBitCounts[symbol];
            levelCodes[symbol][0] = (byte) codeLen;
            levelCodes[symbol][1] = (byte) code;
            levelCodes[symbol][2] = extraBits;
            levelCodes[symbol][3] = (byte) ((1 << extraBits) - 1);

            if (!noLookupTable)
            {
                // Every table index whose low codeLen bits equal the code gets this entry, e.g.
                // code 5 of length 3 fills 5, 13, 21 and so on up to 253; the entry packs the
                // level in the low nibble and the length in the high one, and a length of 8 makes
                // the byte negative, which readers undo with & 0xFF.
                final int step = 1 << codeLen;
                for (int index = code; index < 256; index += step)
                {
                    reverseTable[index] = (byte) (symbol | codeLen << 4);
                }
            }
        }

        // Halve the frequencies
        for (int i = 0; i < NUM_HUFF_SYMBOLS; ++i)
        {
            // Halving lets recent counts weigh more at the next rebuild and keeps each weight at
            // least 1; the & applies after the + 1, so 10 becomes 6 and 1 stays 1.
            tree.symbolOffsets[i] = (tree.symbolOffsets[i] >>> 1) + 1 & 0xFFFF;
        }
        // The new countdown uses the interval before growth: 50 right after resetTree, then 75,
        // 112 and so on up to 500.
        tree.levelCount = tree.alphabetSize;
        if (tree.alphabetSize < MAX_BLOCK_CAP)
        {
            tree.alphabetSize = tree.alphabetSize * 3 >>> 1;
            if (tree.alphabetSize > MAX_BLOCK_CAP)
            {
                tree.alphabetSize = MAX_BLOCK_CAP;
            }
        }
    }

    private void resetTree(HuffmanTables tree)
    {
        // Before any swap, symbol b sits at index b, and from here on the two arrays stay inverse
        // maps of each other.
        for (int pointer = 0; pointer < 256; ++pointer)
        {
            tree.symbolAlphabet[pointer] = (byte) pointer;
            tree.symbolTable[pointer] = (byte) pointer;
        }

        // levelCounts[l] starts at the first index of level l - 1, so a symbol decoded in level l
        // trades places with one in the next shorter level; level 0 points at index 0 and trades
        // with itself.
        for (int index = 0; index < 9; ++index)
        {
            if (index == 0)
            {
                tree.levelCounts[index] = (byte) 0;
            }
            else
            {
                tree.levelCounts[index] = (byte) (powersOfTwo[index - 1]);
            }
            tree.symbolOffsets[index] = baseValues[index];
        }

        tree.alphabetSize = INITIAL_MAX_BLOCK;

        // The first codes come from the starting weights 1, 1, 2, 4, ..., 128, which buildHuffman
        // then halves to 1, 1, 2, 3, 5, 9, 17, 33, 65; the first countdown is 50.
        buildHuffman(tree);
    }

    /******************************************************************************
     * Constructor related
     *****************************************************************************/

    private void initialize(byte alphabetSize, int treeCount, boolean useLowMemoryConfiguration)
    {
        // Example for alphabetSize 16: 13 hash bits, a 65536 position window, hashShift 19,
        // hashMask 0x1FFF and windowMask 0xFFFF.
        final int hashTableSize = alphabetSize - 3;
        final int windowSize = 1 << alphabetSize;

        this.trees = new HuffmanTables[treeCount];

        final int reservedBytes = windowSize - 4;

        // 2 to the power alphabetSize plus 1 bytes; output starts at offset 4, behind four bytes
        // that serve as the first history.
        this.window = new byte[(reservedBytes + 1) + 4];

        // With 16 bits this is 65532, so the last usable output index is 65535.
        this.windowSize = reservedBytes;
        this.windowMask = (1 << alphabetSize) - 1;
        this.hashTable = new int[(1 << hashTableSize)];
        this.hashShift = (32 - hashTableSize) | 1;
        this.hashMask = (1 << hashTableSize) - 1;
        // No match is open at first, so restartInput reads no continuation bit on the first call.
        this.pendingCopy = (-1);
        this.outPos = 4;
        this.hashCheckMask = (0xffff00 | 0xff) ^ windowMask;
        this.noLookupTable = useLowMemoryConfiguration;
        this.treeCapacity = treeCount;
        this.stored = false;

        // Scratch nodes shared by the rebuild of every tree.
        for (int i = 0; i < huffNodes.length; ++i)
        {
            huffNodes[i] = new BitDecoderState();
        }

        for (int i = 0; i < trees.length; ++i)
        {
            trees[i] = new HuffmanTables();
        }
    }

    /**
     * Resets the Huffman trees, growing their number when needed.
     *
     * @param windowsRequired           Number of trees required
     * @param largestConnReusedCapacity Largest number of bytes a single
     *                                  expansion may produce
     * @return <code>true</code> if the restart worked out well,
     *         <code>false</code> if more trees would take too much of the window
     */
    boolean restart(int windowsRequired, int largestConnReusedCapacity)
    {
        // Extra trees cost GROW_BYTES_PER_TREE window bytes each and are refused, with nothing
        // changed, once that reaches half the usable window; e.g. 4 more trees take 3440 bytes and
        // are refused when windowSize is 6881 or less.
        if (windowsRequired > treeCapacity)
        {
            final int trees = windowsRequired - treeCapacity;
            final int bytes = trees * GROW_BYTES_PER_TREE;

            if (bytes >= (windowSize >>> 1))
            {
                return false;
            }

            windowSize -= bytes;

            HuffmanTables[] oldTrees = this.trees;

            this.trees = new HuffmanTables[windowsRequired];

            // Existing trees keep their objects; only the new slots get fresh tables.
            System.arraycopy(oldTrees, 0, this.trees, 0, oldTrees.length);
            treeCapacity = windowsRequired;
            for (int i = oldTrees.length; i < this.trees.length; ++i)
            {
                this.trees[i] = new HuffmanTables();
            }
        }

        // Only the first windowsRequired trees are reset; any trees above that keep their state.
        for (int i = 0; i < windowsRequired; ++i)
        {
            resetTree(trees[i]);
        }

        treesInUse = windowsRequired;
        maxBlockSize = largestConnReusedCapacity;

        // Reported by isReady.
        ready = true;

        return true;
    }

    /**
     * Decodes one byte.
     *
     * @param value index of the tree to decode with.
     * @return decoded value.
     */
    private int decodeByte(byte value)
    {
        // The & 0xFF turns the signed byte into 0 to 255, which the command switch and the flag
        // tests need.
        return (decodeSymbol(value) & 0xFF);
    }

    /**
     * Decodes count symbols (see decodeSymbols for further information).
     *
     * @param treeIndex Index of the tree instance with which to decode.
     * @param count     Number of bytes to decode.
     */
    private void decodeRun(byte treeIndex, int count)
    {
        decodeSymbols(treeIndex, count);
    }

    private void handleOpSkip()
    {
        // Reads a field of 1, 2, 4 or 8 bytes with trees 10 and 11.
        handleOpV();
    }

    private void handleOpAdd()
    {
        // The same field form, with trees 12 and 13.
        handleOpW();
    }

    private int decodeValue(byte value)
    {
        // Variable length value whose first byte uses the given tree and the rest use tree 18.
        return decodeSymbols(value);
    }

    private int decodeShortPair(byte first, byte second)
    {
        // Little-endian 16 bit value: the low byte with first, the high byte with second.
        return readBytePair(first, second);
    }

    private void decodeRunByte(byte value)
    {
        // Four bytes with one tree.
        decodeSymbols(value, 4);
    }

    private void emitTwoSymbols()
    {
        // Two bytes, the first with tree 19 and the second with tree 9.
        decodeSymbol((byte) 19);
        decodeSymbol((byte) 9);
    }

    private void emitSymbols()
    {
        // Reads blockType bytes with trees 14, 15 and 16 in turn; before any command 144,
        // blockType is 0 and nothing is read.
        for (int i = 0; i < blockType; i++)
        {
            decodeSymbol(lateSymbols[i]);
        }
    }

    /**
     * Handle reset op
     */
    private void handleOpReset()
    {
        // Reached for opParam 3 in a 166 or 167 header.
        handleOpX();
    }

    /**
     * Handle 2nd reset op
     */
    private void handleOpReset2()
    {
        // Reached for opParam 4.
        handleOpZ();
    }

    /**
     * Handle op-b
     */
    private void handleOpB()
    {
        // Reached for opParam 5 unless opMode is 3.
        handleOpBB2();
    }

    /**
     * Handle op-d
     */
    private void handleOpD()
    {
        // Reached for subOp 5.
        emitPairs();
    }

    /**
     * Handle op-g
     */
    private void handleOpG()
    {
        // opParam 1 and 2 payloads are plain tree 5 bytes.
        emitLiteralRun();
    }

    /**
     * Handle op-y
     */
    private void handleOpY()
    {
        // opParam 3 payload.
        handleOpBB();
    }

    /**
     * Handle op-a
     */
    private void handleOpA()
    {
        // opParam 4 payload.
        emitMatchRun();
    }

    /**
     * Handle op-c
     */
    private void handleOpC()
    {
        // opParam 5 payload when opMode is not 3.
        emitMatchRunLong();
    }

    /**
     * Handle op-m
     */
    private void handleOpM()
    {
        // opParam 5 payload with opMode 3.
        emitLiteralRun();
    }

    /**
     * Handle op-n
     */
    private void handleOpN()
    {
        // subOp 2 payload.
        emitLiteralRun();
    }

    /**
     * Handle op-o
     */
    private void handleOpO()
    {
        // subOp 5 payload.
        emitZeros();
    }

    /**
     * Handle op-p
     */
    private void handleOpP()
    {
        // subOp 3 payload.
        emitLiteralRun();
    }

    /**
     * Handle op-q
     */
    private void handleOpQ()
    {
        // subOp 6 payload.
        emitLiteralRun();
    }

    /**
     * Handle op-r
     */
    private void handleOpR()
    {
        // subOp 4 payload.
        emitLiteralRun();
    }

    /**
     * Handle op-s
     */
    private void handleOpS()
    {
        // Stored mode, and commands 170 and 173.
        emitLiteralRun();
    }

    /**
     * Handle op-t
     */
    private void handleOpT()
    {
        // Command 164 payload.
        handleOpD2();
    }

    /**
     * Handle op-u
     */
    private void handleOpU()
    {
        // Continues the open payload of currentOp.
        dispatchOp();
    }

    /**
     * Handle op-v
     */
    private void handleOpV()
    {
        // Example: a first byte of 0x85 has top bits 2, so bitSelectTable gives 4 and three more
        // bytes follow with tree 11; any first byte below 0x40 stands alone.
        final int value = decodeByte((byte) 10);
        final int key = value >>> 6;

        final int count = bitSelectTable[key] - 1;
        if (count > 0)
        {
            decodeRun((byte) 11, count);
        }
    }

    /**
     * Like handleOpV, but reads the first byte with the given tree.
     *
     * @return the given count reduced by the bytes read.
     */
    private int decodeSkip(byte value, int expectedEndValue)
    {
        final int key = decodeByte(value);
        final int count = bitSelectTable[key >>> 6] - 1;

        if (count > 0)
        {
            decodeRun((byte) 11, count);
        }

        // Gives the count less the field size, e.g. 10 - 4 = 6 after a four byte field.
        return expectedEndValue - (1 + count);
    }

    /**
     * Handle op-w
     */
    private void handleOpW()
    {
        // Same as handleOpV, with trees 12 and 13.
        final int value = decodeByte((byte) 12);
        final int key = value >>> 6;

        final int count = bitSelectTable[key] - 1;
        if (count > 0)
        {
            decodeRun((byte) 13, count);
        }
    }

    /**
     * Like handleOpW, but for fields inside a payload: returns expectedEnd less the bytes read, so
     * pendingLength or a record count stays in step.
     */
    private int decodeCount(int expectedEnd)
    {
        final int code = decodeByte((byte) 12);
        final int key = code >>> 6;

        final int count = bitSelectTable[key] - 1;
        if (count > 0)
        {
            decodeRun((byte) 13, count);
        }

        return expectedEnd - (1 + count);
    }

    /**
     * Reads a variable length value: 7 bits per byte, least significant
     * group first; the high bit of a byte marks that another byte follows.
     * At most five bytes are read.
     *
     * @param index index of tree instance to use for the first byte.
     * @return decoded value.
     */
    private int decodeSymbols(byte index)
    {
        int shift = 0;
        int returnValue = decodeByte(index);
        int value = returnValue & 0x7F;

        // Example: bytes 0x96 then 0x01 give 0x16 | 1 << 7 = 150.
        while ((returnValue & 0x80) != 0)
        {
            shift += 7;
            returnValue = decodeByte((byte) 18);
            value |= (returnValue & 0x7F) << shift;

            // After the fifth byte, at shift 28, the loop stops even when that byte's high bit is
            // set.
            if (shift == 28)
            {
                break;
            }
        }

        return value;
    }

    /**
     * Skips a variable length value (see decodeSymbols).
     *
     * @return the given count reduced by the bytes read.
     */
    private int decodeSkip2(byte index, int expectedEndValue)
    {
        // Reads a value of the same form without keeping it, lowering the count by one for each
        // byte read.
        int shift = 0;

        int out2 = decodeByte(index);
        expectedEndValue--;

        while ((out2 & 0x80) != 0)
        {
            shift += 7;
            out2 = decodeByte((byte) 18);
            expectedEndValue--;

            if (shift == 28)
            {
                break;
            }
        }

        return expectedEndValue;
    }

    private int readBytePair(byte first, byte second)
    {
        // Low byte first.
        return decodeByte(first) | decodeByte(second) << 8;
    }

    private int readExtended(IntKey keyedEntry)
    {
        // The IntKey carries the running byte count in and out; it is lowered by 1, 3 or 7 for the
        // bytes read.
        int inCount = keyedEntry.getValue();
        int length = decodeByte((byte) 8);
        inCount--;

        // Example: 0xFF, 0x34, 0x12 gives 0x1234 and lowers the count by 3; 0xFF, 0xFF, 0xFF moves
        // on to a four byte value, also read with tree 16.
        if (length == 255)
        {
            length = decodeByte((byte) 16) | decodeByte((byte) 16) << 8;
            inCount -= 2;

            if (length == 65535)
            {
                length = decodeByte((byte) 16) | decodeByte((byte) 16) << 8 | decodeByte((byte) 16) << 16
                        | decodeByte((byte) 16) << 24;
                inCount -= 4;
            }
        }

        keyedEntry.setValue(inCount);
        return length;
    }

    /**
     * Handle op-x
     */
    private void handleOpX()
    {
        // The header field is part of the payload, so its size comes off pendingLength before any
        // record; state 2 marks that the next byte starts a record.
        pendingLength = decodeCount(pendingLength);
        state = 2;
    }

    private void handleOpBB()
    {
        int length = 0;
        IntKey keyedEntry = new IntKey(0);

        // Only the part of the payload that fits in this call is handled; pendingLength keeps the
        // rest, and currentOp stays set until it runs out.
        int count = Math.min(pendingLength, remaining);
        pendingLength -= count;
        if (pendingLength <= 0)
        {
            currentOp = 0;
        }

        // A negative count means header fields took more bytes than the payload had.
        if (count <= 0)
        {
            if (count != 0)
            {
                errorCode = 11;
            }
            return;
        }

        // opMode 0: the whole payload is plain tree 3 bytes with no record structure.
        if (opMode == 0)
        {
            decodeRun((byte) 3, count);
            return;
        }

        boolean resume = false;
        // The last call stopped inside a record's data: go on with the units left and skip the
        // flags byte.
        if (state == 3)
        {
            length = copyRemaining;
            resume = true;
        }

        while (true)
        {
            if (!resume)
            {
                // Each record starts with a flags byte from tree 2; its low six bits pick a
                // lookupTable entry, and bit 0x40 says whether data follows.
                final int flags = decodeByte((byte) 2);
                count--;
                final int entry = lookupTable[flags & 0x3F];
                final int low = entry & 0xFF;
                length = entry >>> 8;
                // 0xFF in either half of the entry means that value follows in an extended field;
                // only the data length is kept, and the low half's field is read just to move past
                // its bytes.
                if ((low | length) == 0xFF)
                {
                    keyedEntry.setValue(count);
                    if (length == 0xFF)
                    {
                        length = readExtended(keyedEntry);
                    }
                    if (low == 0xFF)
                    {
                        readExtended(keyedEntry);
                    }
                    count = keyedEntry.getValue();
                }
                ++matchCount;
                if ((flags & 0x40) == 0)
                {
                    length = 0;
                }
            }
            resume = false;

            if (length > 0)
            {
                // The data does not fit in what is left of this call: decode the part that does
                // and save the rest in copyRemaining with state 3.
                if (length >= count)
                {
                    if (count > 0)
                    {
                        decodeRun((byte) 3, count);
                        length -= count;
                        count = 0;
                    }
                    if (length > 0)
                    {
                        copyRemaining = length;
                        state = 3;
                        break;
                    }
                    state = 2;
                    break;
                }
                decodeRun((byte) 3, length);
                count -= length;
            }

            // Count used up at a record boundary: the next call starts with a new record.
            if (count <= 0)
            {
                state = 2;
                break;
            }
        }

        // A nonzero count at the end means a record or an extended field ran past the payload.
        if (count != 0)
        {
            errorCode = 11;
        }
    }

    /**
     * Handle op-z
     */
    private void handleOpZ()
    {
        // Like handleOpX, but also starts the emitMatchRun counter at -10.
        pendingLength = decodeCount(pendingLength);
        state = 2;
        repeatOffset = -10;
    }

    private void emitMatchRun()
    {
        int length = 0;
        IntKey keyedEntry = new IntKey(0);
        // position is the running counter, kept in repeatOffset between calls; direction holds its
        // value at the start of a record, and its sign picks the branch.
        int position = repeatOffset;
        int direction = repeatOffset;

        int count = Math.min(pendingLength, remaining);
        pendingLength -= count;
        if (pendingLength <= 0)
        {
            currentOp = 0;
        }

        done:
        {
            if (count > 0)
            {
                if (opMode == 0)
                {
                    // opMode 0: fixed pairs with trees 3 and 15; an odd count leaves 1 and sets
                    // errorCode 12.
                    for (; count >= 2; count -= 2)
                    {
                        decodeByte((byte) 3);
                        decodeByte((byte) 15);
                    }
                }
                else
                {
                    boolean resume = false;
                    if (state == 3)
                    {
                        // Resuming a cut record keeps the branch it started with, even if the
                        // counter has crossed zero since.
                        direction = repeatDirection;
                        length = copyRemaining;
                        resume = true;
                    }

                    do
                    {
                        if (!resume)
                        {
                            final int flags = decodeByte((byte) 2);
                            count--;
                            final int entry = lookupTable[flags & 0x3F];
                            final int low = entry & 0xFF;
                            length = entry >>> 8;
                            if ((low | length) == 0xFF)
                            {
                                keyedEntry.setValue(count);
                                if (length == 0xFF)
                                {
                                    length = readExtended(keyedEntry);
                                }
                                if (low == 0xFF)
                                {
                                    readExtended(keyedEntry);
                                }
                                count = keyedEntry.getValue();
                            }
                            ++matchCount;
                            if ((flags & 0x40) == 0)
                            {
                                length = 0;
                            }
                        }
                        resume = false;

                        if (length > 0)
                        {
                            // Each unit starts with a tree 3 byte; with bit 0x80 clear it is one
                            // byte, otherwise a tree 15 byte follows. In this branch one byte
                            // units add 1 and two byte units subtract 1, and in the other branch
                            // the reverse, so short units move the counter away from zero and long
                            // units move it toward zero.
                            if (direction > 0)
                            {
                                while (length > 0 && count > 0)
                                {
                                    final int value = decodeByte((byte) 3);
                                    length--;
                                    if ((value & 0x80) == 0)
                                    {
                                        position++;
                                        count--;
                                        continue;
                                    }
                                    decodeByte((byte) 15);
                                    position--;
                                    count -= 2;
                                }
                                // length counts units and count counts bytes; if the bytes run out
                                // first, the record is saved for the next call.
                                if (length > 0)
                                {
                                    repeatDirection = 1;
                                    copyRemaining = length;
                                    state = 3;
                                    break done;
                                }
                            }
                            else
                            {
                                while (length > 0 && count > 0)
                                {
                                    final int value = decodeByte((byte) 3);
                                    length--;
                                    if ((value & 0x80) == 0)
                                    {
                                        position--;
                                        count--;
                                        continue;
                                    }
                                    decodeByte((byte) 15);
                                    position++;
                                    count -= 2;
                                }
                                if (length > 0)
                                {
                                    repeatDirection = -1;
                                    copyRemaining = length;
                                    state = 3;
                                    break done;
                                }
                            }
                        }
                        // The next record's branch follows the counter's sign now; e.g. -10 plus
                        // eleven two byte units reaches 1 and switches to the positive branch.
                        direction = position;
                    }
                    while (count > 0);
                    state = 2;
                }
            }
        }

        // Saved on every exit, including a cut payload, so the next call continues from the same
        // counter.
        repeatOffset = position;
        if (count != 0)
        {
            errorCode = 12;
        }
    }

    /**
     * Handle op-bb, variant resetting the repeat offset
     */
    private void handleOpBB2()
    {
        // Like handleOpZ, for opParam 5 payloads: reads the header field and starts the counter at
        // -10.
        pendingLength = decodeCount(pendingLength);
        state = 2;
        repeatOffset = -10;
    }

    private void emitMatchRunLong()
    {
        int length = 0;
        IntKey keyedEntry = new IntKey(0);
        int position = repeatOffset;
        int direction = repeatOffset;

        int count = Math.min(pendingLength, remaining);
        pendingLength -= count;
        if (pendingLength <= 0)
        {
            currentOp = 0;
        }

        done:
        {
            if (count > 0)
            {
                if (opMode == 0)
                {
                    // opMode 0: fixed triples with trees 3, 15 and 16; a count not divisible by 3
                    // sets errorCode 13.
                    for (; count >= 3; count -= 3)
                    {
                        decodeByte((byte) 3);
                        decodeByte((byte) 15);
                        decodeByte((byte) 16);
                    }
                }
                else
                {
                    boolean resume = false;
                    if (state == 3)
                    {
                        direction = repeatDirection;
                        length = copyRemaining;
                        resume = true;
                    }

                    do
                    {
                        if (!resume)
                        {
                            final int flags = decodeByte((byte) 2);
                            count--;
                            final int entry = lookupTable[flags & 0x3F];
                            final int low = entry & 0xFF;
                            length = entry >>> 8;
                            if ((low | length) == 0xFF)
                            {
                                keyedEntry.setValue(count);
                                if (length == 0xFF)
                                {
                                    length = readExtended(keyedEntry);
                                }
                                if (low == 0xFF)
                                {
                                    readExtended(keyedEntry);
                                }
                                count = keyedEntry.getValue();
                            }
                            ++matchCount;
                            if ((flags & 0x40) == 0)
                            {
                                length = 0;
                            }
                        }
                        resume = false;

                        if (length > 0)
                        {
                            if (direction > 0)
                            {
                                // Positive branch units, chosen by the first byte's top bits: 0x80
                                // clear is two bytes (+1); 0x80 set with 0x40 clear is one byte
                                // (+2); then 0x20 clear is three bytes with trees 3, 15 and 16
                                // (-1); otherwise four bytes with trees 3, 14, 15 and 16 (-2).
                                while (length > 0 && count > 0)
                                {
                                    final int value = decodeByte((byte) 3);
                                    length--;
                                    if ((value & 0x80) == 0)
                                    {
                                        decodeByte((byte) 15);
                                        position++;
                                        count -= 2;
                                        continue;
                                    }
                                    if ((value & 0x40) == 0)
                                    {
                                        position += 2;
                                        count--;
                                        continue;
                                    }
                                    if ((value & 0x20) == 0)
                                    {
                                        decodeByte((byte) 15);
                                        decodeByte((byte) 16);
                                        position--;
                                        count -= 3;
                                        continue;
                                    }
                                    decodeByte((byte) 14);
                                    decodeByte((byte) 15);
                                    decodeByte((byte) 16);
                                    position -= 2;
                                    count -= 4;
                                }
                                if (length > 0)
                                {
                                    repeatDirection = 1;
                                    copyRemaining = length;
                                    state = 3;
                                    break done;
                                }
                            }
                            else
                            {
                                // The negative branch has two unit forms: one byte (-1), or, with
                                // 0x80 set, four bytes with trees 3, 14, 15 and 16 (+1).
                                while (length > 0 && count > 0)
                                {
                                    final int value = decodeByte((byte) 3);
                                    length--;
                                    if ((value & 0x80) == 0)
                                    {
                                        position--;
                                        count--;
                                        continue;
                                    }
                                    decodeByte((byte) 14);
                                    decodeByte((byte) 15);
                                    decodeByte((byte) 16);
                                    position++;
                                    count -= 4;
                                }
                                if (length > 0)
                                {
                                    repeatDirection = -1;
                                    copyRemaining = length;
                                    state = 3;
                                    break done;
                                }
                            }
                        }
                        // The counter's sign picks the next record's branch, as in emitMatchRun.
                        direction = position;
                    }
                    while (count > 0);
                    state = 2;
                }
            }
        }

        repeatOffset = position;
        if (count != 0)
        {
            errorCode = 13;
        }
    }

    /**
     * Stores offset as the counter and sets errorCode only when count is nonzero, the same closing
     * steps the run handlers take.
     */
    private void setState(int count, int offset, int errorCode)
    {
        repeatOffset = offset;
        if (count != 0)
        {
            this.errorCode = (byte) errorCode;
        }
    }

    /**
     * Emit pairs.
     */
    private void emitPairs()
    {
        // Header fields of a subOp 5 payload: a field read with trees 12 and 13, then a variable
        // length value with trees 16 and 18, both taken off pendingLength.
        pendingLength = decodeCount(pendingLength);
        pendingLength = decodeSkip2((byte) 16, pendingLength);
    }

    /**
     * Emit zeros.
     */
    private void emitZeros()
    {
        int count = Math.min(pendingLength, remaining);
        pendingLength -= count;

        if (pendingLength <= 0)
        {
            currentOp = 0;
        }

        // Each record is a field whose first byte uses tree 4 and the rest tree 11, followed by a
        // field with trees 12 and 13. No cut record is saved, so a record that runs past count
        // leaves it negative and sets errorCode 14.
        while (count > 0)
        {
            count = decodeCount(decodeSkip((byte) 4, count));
        }

        if (count != 0)
        {
            errorCode = 14;
        }
    }

    private void handleOpD2()
    {
        int count = Math.min(pendingLength, remaining);
        pendingLength -= count;
        if (pendingLength <= 0)
        {
            currentOp = 0;
        }

        // The command 164 payload is pairs with trees 1 and 9; an odd count leaves 1 and sets
        // errorCode 15.
        while (count >= 2)
        {
            count -= 2;

            decodeByte((byte) 1);
            decodeByte((byte) 9);
        }

        if (count != 0)
        {
            errorCode = 15;
        }
    }

    private void emitLiteralRun()
    {
        int count = Math.min(pendingLength, remaining);
        pendingLength -= count;

        if (pendingLength <= 0)
        {
            currentOp = 0;
        }

        // All bytes use tree 5; count is negative only when header fields overran the payload.
        if (count > 0)
        {
            decodeRun((byte) 5, count);
        }
        else if (count < 0)
        {
            errorCode = 16;
        }
    }

    /**
     * Dispatches the current op, into the correct op handler.
     */
    private void dispatchOp()
    {
        // Routes a payload by the settings its header left: stored first, then subOp, and, for
        // subOp 1, opParam and opMode.
        switch (currentOp)
        {
            case OP_164:
            {
                handleOpT();
                break;
            }
            case OP_166:
            case OP_167:
            case OP_168:
            case OP_169:
            {
                if (stored)
                {
                    handleOpS();
                    break;
                }
                // Commands 168 and 169 arrive here with the subOp, opParam and opMode of the last
                // 166 or 167, as they carry no type byte.
                if (subOp == 1)
                {
                    switch (opParam)
                    {
                        case 1:
                        {
                            handleOpG();
                            break;
                        }
                        case 2:
                        {
                            handleOpG();
                            break;
                        }
                        case 3:
                        {
                            handleOpY();
                            break;
                        }
                        case 4:
                        {
                            handleOpA();
                            break;
                        }
                        case 5:
                        {
                            // opMode 3 makes an opParam 5 payload plain bytes, matching the
                            // header, which skips handleOpB in that mode.
                            if (opMode == 3)
                            {
                                handleOpM();
                                break;
                            }
                            handleOpC();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                switch (subOp)
                {
                    case 2:
                    {
                        handleOpN();
                        break;
                    }
                    case 3:
                    {
                        handleOpP();
                        break;
                    }
                    case 4:
                    {
                        handleOpR();
                        break;
                    }
                    case 5:
                    {
                        handleOpO();
                        break;
                    }
                    case 6:
                    {
                        handleOpQ();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case OP_170:
            case OP_173:
            {
                handleOpS();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Helper method for checking a flag.
     *
     * @param flag to check.
     * @return <code>false</code> if both nibbles of the flag are 0, 5, 10 or 15,
     *         <code>true</code> otherwise.
     */
    private static boolean isValidFlag(int flag)
    {
        // Example: 0x5A has nibbles 5 and 10, both marked, so the result is false; 0x12 gives
        // true.
        return ((((parityTable[(flag >>> 4) & 0x0F] & parityTable[flag & 0x0F]) ^ 1) != 0));
    }

    /**
     * Parses the ThinWire commands of the expanded stream.
     */
    private void decodeBlocks()
    {
        // A payload cut at the end of the last call is finished before any new command byte is
        // read.
        if (currentOp > 0)
        {
            handleOpU();
        }

        // Command headers are decoded whole even if that takes remaining below zero; only payloads
        // are cut at remaining, so a call ends either between commands or inside a payload.
        while (remaining > 0)
        {
            // Command bytes use tree 0; any value without a case (below 144, above 189, or 171)
            // stops parsing with errorCode 4.
            final int value = decodeByte((byte) 0);

            switch (value)
            {
                case OP_144:
                {
                    // Only version and depth steer parsing; the other fields are decoded just to
                    // send their bytes through the right trees into the window.
                    final int version = decodeByte((byte) 17);
                    decodeRunByte((byte) 16);
                    final int depth = decodeByte((byte) 17);
                    handleOpAdd();
                    decodeValue((byte) 18);
                    decodeValue((byte) 18);
                    decodeValue((byte) 16);
                    decodeValue((byte) 16);
                    decodeValue((byte) 16);

                    // From version 3 on, a 16 bit count gives how many more tree 16 bytes follow
                    // after a second 16 bit value.
                    if (version >= 3)
                    {
                        final int count = decodeShortPair((byte) 16, (byte) 16);
                        decodeShortPair((byte) 16, (byte) 16);
                        decodeRun((byte) 16, count);
                    }
                    // A depth of 5 makes emitSymbols read 3 bytes, 4 makes it read 2, and any
                    // other value 1.
                    if (depth == 5)
                    {
                        blockType = 3;
                    }
                    else if (depth == 4)
                    {
                        blockType = 2;
                    }
                    else
                    {
                        blockType = 1;
                    }
                    break;
                }
                case OP_145:
                {
                    // An odd first flag gives one pair from emitTwoSymbols; an even one reads a
                    // second flag and gives two pairs, or three when that flag has bit 0 set.
                    final int oddFlag = decodeByte((byte) 17);
                    handleOpAdd();
                    if ((oddFlag & 1) == 0)
                    {
                        if ((decodeByte((byte) 17) & 1) != 0)
                        {
                            emitTwoSymbols();
                        }
                        emitTwoSymbols();
                    }
                    emitTwoSymbols();
                    break;
                }
                case OP_146:
                case OP_147:
                case OP_152:
                case OP_188:
                {
                    // Commands without fields.
                    break;
                }
                case OP_148:
                {
                    handleOpSkip();
                    handleOpAdd();
                    break;
                }
                case OP_149:
                {
                    handleOpSkip();
                    emitTwoSymbols();
                    break;
                }
                case OP_150:
                case OP_153:
                case OP_154:
                {
                    emitSymbols();
                    break;
                }
                case OP_151:
                {
                    // Bit 0 adds a second pair and bit 1 adds a field with trees 12 and 13.
                    final int flag = decodeByte((byte) 17);
                    if ((flag & 1) != 0)
                    {
                        emitTwoSymbols();
                    }
                    emitTwoSymbols();
                    if ((flag & 2) != 0)
                    {
                        handleOpAdd();
                    }
                    break;
                }
                case OP_155:
                {
                    decodeByte((byte) 16);
                    emitTwoSymbols();
                    break;
                }
                case OP_156:
                case OP_158:
                {
                    handleOpSkip();
                    handleOpAdd();
                    break;
                }
                case OP_157:
                case OP_159:
                {
                    emitSymbols();
                    handleOpSkip();
                    handleOpAdd();
                    break;
                }
                case OP_160:
                {
                    handleOpSkip();
                    handleOpAdd();
                    emitTwoSymbols();
                    handleOpSkip();
                    break;
                }
                case OP_161:
                {
                    emitTwoSymbols();
                    handleOpSkip();
                    break;
                }
                case OP_162:
                {
                    decodeByte((byte) 17);
                    handleOpSkip();
                    handleOpAdd();
                    handleOpSkip();
                    break;
                }
                case OP_163:
                {
                    // When isValidFlag fails, only a trees 10 and 11 field and a trees 12 and 13
                    // field follow. Otherwise a flags byte decides: bit 2 reads a 16 bit value
                    // instead of the pairs, bit 0 adds a second pair and bit 1 adds two trees 12
                    // and 13 fields.
                    if (isValidFlag(decodeByte((byte) 17)))
                    {
                        final int flags = decodeByte((byte) 17);

                        if ((flags & 4) != 0)
                        {
                            decodeShortPair((byte) 16, (byte) 18);
                        }
                        else
                        {
                            if ((flags & 1) != 0)
                            {
                                emitTwoSymbols();
                            }
                            emitTwoSymbols();
                        }
                        if ((flags & 2) != 0)
                        {
                            handleOpAdd();
                            handleOpAdd();
                        }
                        handleOpSkip();
                    }
                    else
                    {
                        handleOpSkip();
                        handleOpAdd();
                    }
                    break;
                }
                case OP_164:
                {
                    handleOpSkip();
                    handleOpAdd();
                    // The payload is twice one more than the byte read, e.g. 4 gives 10 bytes;
                    // setting currentOp lets a cut payload resume in the next call.
                    final int length = decodeByte((byte) 18) + 1;
                    handleOpSkip();
                    currentOp = OP_164;
                    pendingLength = length * 2;
                    handleOpT();
                    break;
                }
                case OP_165:
                {
                    final int flags = decodeByte((byte) 17);
                    // Bit 0x10 adds the emitSymbols bytes and bit 0x08 adds one tree 16 byte.
                    if ((flags & 0x10) != 0)
                    {
                        emitSymbols();
                    }
                    if ((flags & 0x08) != 0)
                    {
                        decodeByte((byte) 16);
                    }
                    handleOpSkip();
                    emitTwoSymbols();
                    break;
                }
                case OP_166:
                case OP_167:
                case OP_168:
                case OP_169:
                {
                    // The payload length comes first; fields read from the payload later are
                    // subtracted from it.
                    int length = decodeValue((byte) 16);
                    pendingLength = length;
                    currentOp = value;

                    if (stored)
                    {
                        handleOpS();
                        break;
                    }

                    // Only ops 166 and 167 carry a type byte
                    if ((((value - 166) & 2) ^ 2) != 0)
                    {
                        // The type byte counts as payload, so the length drops by one.
                        final int type = decodeByte((byte) 17);
                        length--;
                        subOp = (byte) type;
                        copyRemaining = 0;
                        pendingLength = length;

                        if (type == 1)
                        {
                            // Example: mode byte 0x34 gives opMode 3 and opParam 4. opParam 3,
                            // opParam 4, and opParam 5 outside opMode 3 read a header field before
                            // handleOpU starts on the records.
                            final int modeByte = decodeByte((byte) 17);
                            length--;
                            final byte mode = (byte) (modeByte >>> 4);
                            final int param = modeByte & 0x0F;
                            opParam = (byte) param;
                            opMode = mode;
                            pendingLength = length;

                            switch (opParam)
                            {
                                case 1:
                                case 2:
                                {
                                    break;
                                }
                                case 3:
                                {
                                    handleOpReset();
                                    break;
                                }
                                case 4:
                                {
                                    handleOpReset2();
                                    break;
                                }
                                case 5:
                                {
                                    if (mode == 3)
                                    {
                                        break;
                                    }
                                    handleOpB();
                                    break;
                                }
                                // Unknown opParam: errorCode 2, and parsing stops with currentOp
                                // still set.
                                default:
                                {
                                    errorCode = 2;
                                    return;
                                }
                            }
                        }
                        else
                        {
                            switch (subOp)
                            {
                                case 2:
                                case 3:
                                case 4:
                                case 6:
                                {
                                    break;
                                }
                                case 5:
                                {
                                    handleOpD();
                                    break;
                                }
                                default:
                                {
                                    errorCode = 3;
                                    return;
                                }
                            }
                        }
                    }

                    // Decodes as much of the payload as remaining allows; the rest waits in
                    // pendingLength for the next call.
                    handleOpU();
                    break;
                }
                case OP_170:
                {
                    // Ten tree 5 bytes per unit, e.g. 3 gives 30.
                    final int length = decodeByte((byte) 18) * 10;
                    currentOp = OP_170;
                    pendingLength = length;
                    handleOpS();
                    break;
                }
                case OP_172:
                {
                    decodeValue((byte) 16);
                    decodeRun((byte) 16, 8);
                    break;
                }
                case OP_173:
                {
                    // Rounds up to whole eighths, e.g. 20 gives 3 tree 5 bytes.
                    final int length = (decodeValue((byte) 16) + 7) / 8;
                    currentOp = OP_173;
                    pendingLength = length;
                    handleOpS();
                    break;
                }
                case OP_174:
                {
                    decodeShortPair((byte) 16, (byte) 18);
                    break;
                }
                case OP_175:
                {
                    decodeShortPair((byte) 16, (byte) 18);
                    break;
                }
                case OP_176:
                {
                    decodeRun((byte) 16, 20);
                    break;
                }
                case OP_177:
                {
                    decodeByte((byte) 18);
                    handleOpSkip();
                    handleOpAdd();
                    break;
                }
                case OP_178:
                case OP_179:
                {
                    decodeByte((byte) 18);
                    break;
                }
                case OP_180:
                {
                    decodeValue((byte) 16);
                    handleOpAdd();
                    break;
                }
                case OP_181:
                case OP_182:
                {
                    decodeValue((byte) 16);
                    break;
                }
                case OP_183:
                {
                    decodeRunByte((byte) 16);
                    handleOpSkip();
                    handleOpSkip();
                    handleOpAdd();
                    break;
                }
                case OP_184:
                {
                    decodeRunByte((byte) 16);
                    decodeByte((byte) 17);
                    decodeRunByte((byte) 16);
                    decodeByte((byte) 17);
                    break;
                }
                case OP_185:
                {
                    decodeRunByte((byte) 16);
                    break;
                }
                case OP_186:
                {
                    decodeRunByte((byte) 16);
                    decodeRunByte((byte) 16);
                    break;
                }
                case OP_187:
                {
                    // Sixteen tree 17 bytes, then a flag that must be 0 for parsing to go on.
                    decodeRun((byte) 17, 16);
                    blockFlag = decodeByte((byte) 17);

                    if (blockFlag > 0)
                    {
                        errorCode = 1;
                        return;
                    }
                    break;
                }
                case OP_189:
                {
                    // Four tree 16 bytes and one tree 17 byte, then three pairs of 1 to 8 byte
                    // fields.
                    decodeRunByte((byte) 16);
                    decodeByte((byte) 17);
                    handleOpSkip();
                    handleOpAdd();
                    handleOpSkip();
                    handleOpAdd();
                    handleOpSkip();
                    handleOpAdd();
                    break;
                }
                default:
                {
                    errorCode = 4;
                    return;
                }
            }
        }
    }

    /**
     * Starts reading a new input buffer and reads a pending repeat length.
     */
    private boolean restartInput(byte[] buffer, int bufferOffset, int nrOfBytesToMake, int lastValuePlusOne)
    {
        input = buffer;
        inPos = bufferOffset;
        // remaining is set to the requested output size before any byte is decoded.
        remaining = nrOfBytesToMake;
        inLimit = lastValuePlusOne;

        int value;

        // Loads two little-endian words so bitBuf starts with 32 bits; the second word is read
        // only while inPos is within inLimit.
        value = readShort(input, inPos);
        inPos += 2;
        bitBuf = value;
        if (inPos <= lastValuePlusOne)
        {
            value = readShort(input, inPos);
        }
        inPos += 2;
        bitBuf |= (value << 16);
        bitCount = 32;

        // No match was open at the end of the last call, so the stream starts directly with
        // symbols.
        if (pendingCopy == -1)
        {
            return true;
        }

        // Bit 1: the open match does not continue, and pendingCopy 0 makes the next byte a plain
        // literal.
        if ((bitBuf & 1) != 0)
        {
            bitBuf = (bitBuf >>> 1);
            bitCount--;
            pendingCopy = 0;

            return true;
        }

        // Bit 0: a length code follows, in the form used inside the stream and written by compress
        // at the end of a call.
        bitBuf = (bitBuf >>> 1);
        bitCount--;

        int count;
        int code = (bitBuf & 0x7F);

        // Seven zero bits announce a 7 bit group of the length; up to two groups come before the
        // final code.
        if (code == 0)
        {
            int multiplier = 0;
            int totalCount = 0;

            do
            {
                bitBuf = (bitBuf >>> 7);
                totalCount |= (bitBuf & 0x7F) << multiplier;
                bitBuf = (bitBuf >>> 7);

                bitCount -= 14;
                multiplier += 7;

                // A third group, at shift 21, is refused with errorFlag 1.
                if (multiplier >= 21)
                {
                    errorFlag = 1;
                    return false;
                }
                if (bitCount <= 16)
                {
                    if (inPos <= lastValuePlusOne)
                    {
                        value = readShort(input, inPos);
                    }
                    bitBuf |= (value << bitCount);
                    inPos += 2;
                    bitCount += 16;
                }
                code = (bitBuf & 0x7F);
            }
            while (code == 0);

            bitBuf = (bitBuf >>> bitLengthTable[code]);
            bitCount -= bitLengthTable[code];
            // Example: group 72 followed by a final code for 1 gives 72 | 1 << 7 = 200.
            count = totalCount | (codeValueTable[code] | bitBuf & bitMaskTable[code]) << multiplier;

            if (count > maxBlockSize)
            {
                errorFlag = 2;
                return false;
            }
        }
        else
        {
            bitBuf = (bitBuf >>> bitLengthTable[code]);
            bitCount -= bitLengthTable[code];
            count = codeValueTable[code] | bitBuf & bitMaskTable[code];
        }

        bitBuf = (bitBuf >>> bitShiftTable[code]);
        bitCount -= bitShiftTable[code];

        if (bitCount <= 16)
        {
            if (inPos <= lastValuePlusOne)
            {
                value = readShort(input, inPos);
            }
            bitBuf |= (value << bitCount);
            inPos += 2;
            bitCount += 16;
        }

        // pendingCopy now holds how many more bytes the carried match copies from copySrc.
        pendingCopy = count;

        return true;
    }

    void decompress(int windowId, byte treeId, byte[] source, int sourceOfs, int sourceLen, int destSize, DecodeResult actuals)
            throws ExpansionException
    {
        int tempKount, nrOfBytesToMake;
        boolean value;

        // Both error fields start clear on each call; the checks at the end throw on either.
        errorCode = 0;
        errorFlag = 0;

        // Space left before the end of the usable window; compress makes the same test, so sides
        // with equal outPos wrap on the same call.
        tempKount = windowSize + 4 - outPos;

        if (tempKount <= WINDOW_MIN)
        {
            outPos = 4;
        }
        else
        {
            if (destSize > tempKount)
            {
                errorFlag = 98;
                throw new ExpansionException("WRAP ERROR distance = " + tempKount + ", nrOfBytesToMake = " + destSize + "\n");
            }
        }

        nrOfBytesToMake = destSize;

        // Start of this call's output in window, reported as actuals.offset.
        tempKount = outPos;

        value = restartInput(source, sourceOfs, nrOfBytesToMake, sourceLen);

        // restartInput fails only on a carried length with a third group or one above
        // maxBlockSize.
        if (!value)
        {
            throw new ExpansionException("Could not restart expander");
        }

        // Command data goes through the parser, which picks the tree for each field; anything else
        // is one run with treeId.
        if (windowId == BLOCK_DECODE_OP)
        {
            decodeBlocks();
        }
        else
        {
            decodeSymbols(treeId, nrOfBytesToMake);
        }

        // Records whether a match is still open across the call boundary.
        carry = pendingCopy != -1;
        // inPos is ahead of the consumed bits by bitCount, so whole unread bytes come off; e.g. 10
        // bytes loaded with 20 bits unused gives 8 consumed.
        actuals.bytesConsumed = inPos - sourceOfs - ((bitCount & 0xFF) >>> 3);
        actuals.offset = tempKount;
        actuals.length = outPos - tempKount;
        // The output is the window range from offset for length bytes, valid until a later call
        // writes there.
        actuals.data = window;

        // The checks run after actuals is filled, so a caller catching the exception can still
        // read the positions.
        if (errorFlag != 0)
        {
            throw new ExpansionException("EXPANDER ERROR " + errorFlag);
        }
        if (errorCode != 0)
        {
            throw new ExpansionException("THINWIRE PARSER ERROR " + errorCode);
        }
        // A nonzero remaining means the bytes produced differ from destSize, e.g. when a command
        // header ran past the end.
        if (remaining != 0)
        {
            throw new ExpansionException("TERMINATION ERROR");
        }
        // A single match above maxBlockSize is already refused while decoding; this check caps the
        // whole call.
        if (actuals.length > maxBlockSize)
        {
            errorFlag = 99;
            throw new ExpansionException("Generated too much data (" + actuals.length + " bytes)");
        }
    }

    /**
     * Decodes count bytes into the window.
     */
    private void decodeSymbols(byte treeIndex, int count)
    {
        int searchValue = 0;
        int next = 0;
        int hash = 0;
        boolean skipMatch = false;
        HuffmanTables tree;

        // The whole count comes off remaining up front, whereas decodeSymbol takes one per byte.
        remaining -= count;

        // The run must fit in the window from outPos; otherwise errorFlag 3 is set and nothing is
        // written.
        if (count > window.length - outPos)
        {
            errorFlag = 3;
            return;
        }

        // First finish a match carried from before; if it covers the whole run, return with the
        // rest still in pendingCopy.
        if (pendingCopy > 0)
        {
            int copy = Math.min(pendingCopy, count);
            if (copy > window.length - copySrc)
            {
                errorFlag = 3;
                return;
            }
            pendingCopy -= copy;
            count -= copy;

            while (copy-- > 0)
            {
                window[outPos++] = window[copySrc++];
            }

            if (count == 0)
            {
                return;
            }

            // The carried match ended inside this run, so the next byte is a plain literal: no
            // prediction, and hash -1 blocks the table update.
            pendingCopy = -1;
            hash = -1;
            tree = trees[treeIndex];
            skipMatch = true;
        }
        else if (pendingCopy == 0)
        {
            pendingCopy = -1;
            hash = -1;
            tree = trees[treeIndex];
            skipMatch = true;
        }
        else
        {
            tree = trees[treeIndex];
        }

        int left;
        do
        {
            symbolDone:
            {
                huffman:
                {
                    // skipMatch holds only for the first byte after a match; every other byte
                    // checks the prediction first.
                    if (!skipMatch)
                    {
                        // Hash of the last three output bytes, the top byte of an entry predicts the next byte
                        final int historyValue = (window[outPos - 1] & 0xFF) << 24 | (window[outPos - 2] & 0xFF) << 16
                                | (window[outPos - 3] & 0xFF) << 8;
                        hash = (historyValue >>> 8 ^ historyValue >>> hashShift) & hashMask;
                        final int hashed = hashTable[hash];
                        searchValue = historyValue & hashCheckMask | outPos - 4;

                        // The entry matches when its history bits under hashCheckMask equal the
                        // current ones; position and predicted byte are masked out of the
                        // comparison.
                        if (((hashed ^ searchValue) & hashCheckMask) == 0)
                        {
                            // On a hit, bit 0 of the input says whether the prediction is taken
                            // (0) or a literal follows (1); without a hit, no flag bit is read.
                            if ((bitBuf & 1) == 0)
                            {
                                bitBuf >>>= 1;
                                bitCount--;
                                // The entry's position bits point at the byte that followed this
                                // context last time; the rewritten entry keeps the predicted byte
                                // but now points at outPos.
                                copySrc = 4 + (hashed & windowMask);
                                final byte predicted = (byte) (hashed >>> 24);
                                hashTable[hash] = searchValue | (predicted & 0xFF) << 24;

                                // If the window byte there no longer equals the prediction, the
                                // prediction stands for one byte and no length follows; only when
                                // it still matches does a copy with a length start.
                                if (window[copySrc] != predicted)
                                {
                                    window[outPos++] = predicted;
                                    if (bitCount <= 16)
                                    {
                                        if (inPos <= inLimit)
                                        {
                                            next = readShort(input, inPos);
                                        }
                                        bitBuf |= next << bitCount;
                                        inPos += 2;
                                        bitCount += 16;
                                    }
                                    // For the last byte of the run, return directly instead of
                                    // going through the count step.
                                    if (count != 1)
                                    {
                                        break symbolDone;
                                    }
                                    return;
                                }

                                // Match length: nonzero low 7 bits hold the marker; 0 means seven
                                // zero bits and a 7 bit group follow, as compress writes for
                                // lengths of 128 and more.
                                int chunk = bitBuf & 0x7F;
                                int matchLength;
                                if (chunk == 0)
                                {
                                    int shift = 0;
                                    int low = 0;
                                    do
                                    {
                                        bitBuf >>>= 7;
                                        low |= (bitBuf & 0x7F) << shift;
                                        bitBuf >>>= 7;
                                        bitCount -= 14;
                                        shift += 7;
                                        if (shift >= 21)
                                        {
                                            errorFlag = 1;
                                            return;
                                        }
                                        if (bitCount <= 16)
                                        {
                                            if (inPos <= inLimit)
                                            {
                                                next = readShort(input, inPos);
                                            }
                                            bitBuf |= next << bitCount;
                                            inPos += 2;
                                            bitCount += 16;
                                        }
                                        chunk = bitBuf & 0x7F;
                                    }
                                    while (chunk == 0);

                                    bitBuf >>>= bitLengthTable[chunk];
                                    bitCount -= bitLengthTable[chunk];
                                    matchLength = low | (codeValueTable[chunk] | bitBuf & bitMaskTable[chunk]) << shift;
                                    bitBuf >>>= bitShiftTable[chunk];
                                    bitCount -= bitShiftTable[chunk];
                                    if (bitCount <= 16)
                                    {
                                        if (inPos <= inLimit)
                                        {
                                            next = readShort(input, inPos);
                                        }
                                        bitBuf |= next << bitCount;
                                        inPos += 2;
                                        bitCount += 16;
                                    }
                                    // A long length above maxBlockSize is refused with errorFlag
                                    // 2.
                                    if (matchLength > maxBlockSize)
                                    {
                                        errorFlag = 2;
                                        return;
                                    }
                                }
                                else
                                {
                                    bitBuf >>>= bitLengthTable[chunk];
                                    bitCount -= bitLengthTable[chunk];
                                    matchLength = codeValueTable[chunk] | bitBuf & bitMaskTable[chunk];
                                    bitBuf >>>= bitShiftTable[chunk];
                                    bitCount -= bitShiftTable[chunk];
                                    if (bitCount <= 16)
                                    {
                                        if (inPos <= inLimit)
                                        {
                                            next = readShort(input, inPos);
                                        }
                                        bitBuf |= next << bitCount;
                                        inPos += 2;
                                        bitCount += 16;
                                    }
                                }

                                // The copy must stay inside the window array; otherwise errorFlag
                                // 3 is set.
                                if (matchLength > window.length - copySrc)
                                {
                                    errorFlag = 3;
                                    return;
                                }

                                // Copy what fits in this run; the rest carries over in pendingCopy
                                // to the next run or call.
                                int copy = Math.min(matchLength, count);
                                final int rest = matchLength - copy;
                                count -= copy;
                                while (copy-- > 0)
                                {
                                    window[outPos++] = window[copySrc++];
                                }
                                if (count == 0)
                                {
                                    pendingCopy = rest;
                                    return;
                                }
                                // Within a call, compress writes a literal right after a match
                                // length, so go straight to the Huffman step, with hash -1
                                // blocking the table update.
                                hash = -1;
                                break huffman;
                            }
                            bitBuf >>>= 1;
                            bitCount--;
                        }
                    }
                }

                skipMatch = false;

                // reverseTable turns the next 8 bits into the level (low nibble) and the code
                // length (high nibble); the & 0xFF undoes the sign of length 8 entries.
                final byte hint = tree.reverseTable[bitBuf & 0xFF];
                final int level = hint & 0xF;
                final int codeLength = (hint & 0xFF) >> 4;
                bitBuf >>>= codeLength;
                bitCount -= codeLength;
                final byte extraBits = extraBitCounts[level];
                // The index is the level's first index plus extraBits raw bits, e.g. level 4 with
                // bits 101 gives 8 | 5 = 13.
                final int index = (powersOfTwo[level] | bitBuf & (1 << extraBits) - 1) & 0xFF;
                bitBuf >>>= extraBits;
                bitCount -= extraBits;

                final byte symbol = tree.symbolTable[index];
                // Teaches the context the byte that followed it; skipped when hash is -1.
                if (hash >= 0)
                {
                    hashTable[hash] = searchValue | (symbol & 0xFF) << 24;
                }
                if (bitCount <= 16)
                {
                    if (inPos <= inLimit)
                    {
                        next = readShort(input, inPos);
                    }
                    bitBuf |= next << bitCount;
                    inPos += 2;
                    bitCount += 16;
                    // The countdown runs on refills after a literal, just as compress counts word
                    // writes after a literal, and both rebuild before the swap below; that is what
                    // lets both sides switch codes at the same literal.
                    if (tree.levelCount-- == 0)
                    {
                        buildHuffman(tree);
                    }
                }

                // Move the symbol up into the level above
                tree.symbolOffsets[level]++;
                // Swap the symbol with the one at the level's rotating target and update both maps
                // so symbolAlphabet stays the inverse of symbolTable. Example: level 4 starts with
                // target 4, so a symbol at index 13 trades places with the one at index 4 in level
                // 3, and the next level 4 symbol goes to 5.
                final int target = tree.levelCounts[level] & 0xFF;
                tree.levelCounts[level] = chainNext[target];
                final int displaced = tree.symbolTable[target] & 0xFF;
                tree.symbolAlphabet[displaced] = (byte) index;
                tree.symbolAlphabet[symbol & 0xFF] = (byte) target;
                tree.symbolTable[target] = symbol;
                tree.symbolTable[index] = (byte) displaced;
                window[outPos++] = symbol;
            }
            // Runs once per byte for a count of 1 and up, ending after the byte for which left was
            // 1.
            left = count;
            count = left - 1;
        }
        while (left != 1);
    }

    private byte decodeSymbol(byte treeIndex)
    {
        int searchValue = 0;
        int word = 0;

        // One byte per call; remaining drops even on the error returns.
        --remaining;

        // No room left in the window: errorFlag 3 and a result of 0.
        if (outPos >= window.length)
        {
            errorFlag = 3;
            return 0;
        }

        if (pendingCopy > 0)
        {
            if (copySrc >= window.length)
            {
                errorFlag = 3;
                return 0;
            }
            --pendingCopy;
            final byte symbol = window[copySrc++];
            window[outPos++] = symbol;
            return symbol;
        }

        final int hash;
        if (pendingCopy == 0)
        {
            pendingCopy = -1;
            hash = -1;
        }
        else
        {
            // Hash of the last three output bytes, the top byte of an entry predicts the next byte
            final int historyValue = (window[outPos - 1] & 0xFF) << 24 | (window[outPos - 2] & 0xFF) << 16
                    | (window[outPos - 3] & 0xFF) << 8;

            hash = ((historyValue >>> 8) ^ (historyValue >>> hashShift)) & hashMask;
            final int hashed = hashTable[hash];
            searchValue = (historyValue & hashCheckMask) | (outPos - 4);

            if (((hashed ^ searchValue) & hashCheckMask) == 0)
            {
                if ((bitBuf & 1) == 0)
                {
                    bitBuf = (bitBuf >>> 1);
                    --bitCount;

                    copySrc = 4 + (hashed & windowMask);
                    final byte tmp = (byte) (hashed >>> 24);
                    hashTable[hash] = searchValue | ((tmp & 0xFF) << 24);

                    if (window[copySrc] != tmp)
                    {
                        window[outPos++] = tmp;

                        if (bitCount <= 16)
                        {
                            if (inPos <= inLimit)
                            {
                                word = readShort(input, inPos);
                            }
                            bitBuf |= (word << bitCount);
                            inPos += 2;
                            bitCount += 16;
                        }

                        return tmp;
                    }

                    int chunk = (bitBuf & 0x7f);
                    int count;
                    if (chunk == 0)
                    {
                        int shift = 0;
                        int base = 0;

                        do
                        {
                            bitBuf = (bitBuf >>> 7);
                            base |= (bitBuf & 0x7F) << shift;
                            bitBuf = (bitBuf >>> 7);

                            bitCount -= 14;
                            shift += 7;

                            if (shift >= 21)
                            {
                                errorFlag = 1;
                                return 0;
                            }

                            if (bitCount <= 16)
                            {
                                if (inPos <= inLimit)
                                {
                                    word = readShort(input, inPos);
                                }
                                bitBuf |= (word << bitCount);
                                inPos += 2;
                                bitCount += 16;
                            }

                            chunk = (bitBuf & 0x7F);
                        }
                        while (chunk == 0);

                        bitBuf = (bitBuf >>> bitLengthTable[chunk]);
                        bitCount -= bitLengthTable[chunk];
                        count = base | (codeValueTable[chunk] | bitBuf & bitMaskTable[chunk]) << shift;

                        bitBuf = (bitBuf >>> bitShiftTable[chunk]);
                        bitCount -= bitShiftTable[chunk];

                        if (bitCount <= 16)
                        {
                            if (inPos <= inLimit)
                            {
                                word = readShort(input, inPos);
                            }
                            bitBuf |= (word << bitCount);
                            inPos += 2;
                            bitCount += 16;
                        }
                        if (count > maxBlockSize)
                        {
                            errorFlag = 2;
                            return 0;
                        }
                    }
                    else
                    {
                        bitBuf = (bitBuf >>> bitLengthTable[chunk]);
                        bitCount -= bitLengthTable[chunk];
                        count = codeValueTable[chunk] | bitBuf & bitMaskTable[chunk];

                        bitBuf = (bitBuf >>> bitShiftTable[chunk]);
                        bitCount -= bitShiftTable[chunk];

                        if (bitCount <= 16)
                        {
                            if (inPos <= inLimit)
                            {
                                word = readShort(input, inPos);
                            }

                            bitBuf |= (word << bitCount);
                            inPos += 2;
                            bitCount += 16;
                        }
                    }

                    if (count > window.length - copySrc)
                    {
                        errorFlag = 3;
                        return 0;
                    }

                    --count;

                    final byte copied = window[copySrc++];
                    window[outPos++] = copied;

                    pendingCopy = count;

                    return copied;
                }

                bitBuf = (bitBuf >>> 1);
                --bitCount;
            }
        }

        final HuffmanTables tree = trees[treeIndex];
        final byte lookupHint = tree.reverseTable[(bitBuf & 0xFF)];
        final int symbolLength = lookupHint & 0xF;
        final int codeLength = (lookupHint & 0xFF) >> 4;
        bitBuf = (bitBuf >>> codeLength);
        bitCount -= codeLength;

        final int extraBits = extraBitCounts[symbolLength] & 0xFF;
        final int chunk = (powersOfTwo[symbolLength] | bitBuf & ((1 << extraBits) - 1)) & 0xFF;
        bitBuf = (bitBuf >>> extraBits);
        bitCount -= extraBits;

        final byte symbol = tree.symbolTable[chunk];

        if (hash >= 0)
        {
            hashTable[hash] = searchValue | ((symbol & 0xFF) << 24);
        }
        if (bitCount <= 16)
        {
            if (inPos <= inLimit)
            {
                word = readShort(input, inPos);
            }
            bitBuf |= (word << bitCount);
            inPos += 2;
            bitCount += 16;
            if (tree.levelCount-- == 0)
            {
                buildHuffman(tree);
            }
        }

        // Move the symbol up into the level above
        tree.symbolOffsets[symbolLength]++;
        final int countIndex = tree.levelCounts[symbolLength] & 0xFF;
        tree.levelCounts[symbolLength] = chainNext[countIndex];

        final int pos = tree.symbolTable[countIndex] & 0xFF;
        tree.symbolAlphabet[pos] = (byte) chunk;
        tree.symbolAlphabet[symbol & 0xFF] = (byte) countIndex;
        tree.symbolTable[countIndex] = symbol;
        tree.symbolTable[chunk] = (byte) pos;

        window[outPos++] = symbol;

        return symbol;
    }

    private int readShort(byte[] array, int index)
    {
        final int low = (array[index] & 0xFF);
        final int high = (array[index + 1] & 0xFF);
        return low | (high << 8);
    }

    private void writeShort(short value, byte[] buffer, int offset)
    {
        buffer[offset] = (byte) (value);
        buffer[offset + 1] = (byte) (value >>> 8);
    }

    /**
     * Compresses source bytes with the given tree. When dest is null only
     * the state is updated and nothing is written out.
     */
    void compress(int windowId, int treeId, byte[] source, int sourceOfs, int sourceLen, byte[] dest, int destOffset,
            int maxDestLen, ExpansionCounters compressions)
    {
        byte estimatedBits = -1;
        byte current = 0;
        int matchPos = -1;
        int matchStart = -1;

        final int distance = windowSize + 4 - this.outPos;
        if (distance <= WINDOW_MIN)
        {
            this.outPos = 4;
        }
        else if (sourceLen > distance)
        {
            sourceLen = distance;
        }

        final byte[] src = source;
        int srcPos = sourceOfs;
        final int srcEnd = srcPos + sourceLen;
        final int outStep;
        if (dest == null)
        {
            dest = zeroBuf;
            destOffset = 0;
            maxDestLen = 134217727;
            outStep = 0;
        }
        else
        {
            outStep = 2;
        }

        final byte[] out = dest;
        int destPos = destOffset;
        final int destEnd = destOffset + maxDestLen;
        final HuffmanTables tree = trees[treeId];
        int pos = this.outPos;
        final int windowStart = 4;
        final int windowEnd = 4 + windowSize;
        final int hashShift = this.hashShift;
        final int hashMask = this.hashMask;
        final int windowMask = this.windowMask;
        final int hashCheckMask = this.hashCheckMask;
        int bits = 0;
        byte bitsUsed = 0;

        compressions.inputLength = 0;
        compressions.outputLength = 0;

        int room = destEnd - destPos - 1;
        if (room < 6)
        {
            return;
        }

        int chunk = srcEnd - srcPos;
        if (chunk > room >>> 1)
        {
            chunk = room >>> 1;
        }
        int chunkEnd = srcPos + chunk;
        int step = 0;
        boolean inMatch = false;

        while (true)
        {
            literal:
            {
                emitLength:
                {
                    extendMatch:
                    {
                        probe:
                        {
                            finish:
                            {
                                switch (step)
                                {
                                    case 0:
                                        if (carry)
                                        {
                                            matchPos = copySrc;
                                            bitsUsed = 1;
                                            current = src[srcPos];
                                            if (current == window[matchPos] && matchPos < windowEnd)
                                            {
                                                matchStart = matchPos;
                                                step = 3;
                                                continue;
                                            }
                                            bits = 1;
                                            step = 5;
                                            continue;
                                        }
                                        step = 2;
                                        continue;
                                    case 1:
                                    {
                                        int nextChunk = srcEnd - srcPos;
                                        if (nextChunk > room >>> 1)
                                        {
                                            nextChunk = room >>> 1;
                                        }
                                        chunkEnd = srcPos + nextChunk;
                                        if (inMatch)
                                        {
                                            inMatch = false;
                                            current = src[srcPos];
                                            if (window[matchPos] == current && matchPos < windowEnd)
                                            {
                                                step = 3;
                                                continue;
                                            }
                                            step = 4;
                                            continue;
                                        }
                                        break probe;
                                    }
                                    case 2:
                                        break probe;
                                    case 3:
                                        break extendMatch;
                                    case 4:
                                        break emitLength;
                                    case 5:
                                        break literal;
                                    case 6:
                                    {
                                        inMatch = true;
                                        final int estimate = matchPos - matchStart + 10;
                                        if (estimate < 128)
                                        {
                                            estimatedBits = codeLengthTable[estimate];
                                            break;
                                        }
                                        if (estimate < 16384)
                                        {
                                            estimatedBits = 32;
                                            break;
                                        }
                                        estimatedBits = 48;
                                        break;
                                    }
                                    case 7:
                                        break;
                                    case 8:
                                        break finish;
                                    default:
                                        throw new IllegalStateException("We've had an unknown state!!!:" + step);
                                }

                                // Continue with the next chunk when enough output room is left
                                if (srcPos < srcEnd)
                                {
                                    room = destEnd - destPos - (bitsUsed + estimatedBits + 7 >>> 3);
                                    if (room >= 6)
                                    {
                                        step = 1;
                                        continue;
                                    }
                                }
                                step = 8;
                            }

                            this.outPos = pos;
                            if (inMatch)
                            {
                                int length = matchPos - matchStart;
                                while (length >= 128)
                                {
                                    final byte shifted = (byte) (bitsUsed + 7);
                                    bits |= (length & 0x7F) << shifted;
                                    bitsUsed = (byte) (shifted + 7);
                                    length >>>= 7;
                                    if (bitsUsed >= 16)
                                    {
                                        writeShort((short) bits, out, destPos);
                                        destPos += outStep;
                                        bits >>>= 16;
                                        bitsUsed -= 16;
                                    }
                                }
                                bits |= codeBaseTable[length] << bitsUsed;
                                bitsUsed += codeLengthTable[length];
                                if (bitsUsed >= 16)
                                {
                                    writeShort((short) bits, out, destPos);
                                    destPos += outStep;
                                    bits >>>= 16;
                                    bitsUsed -= 16;
                                }
                            }
                            for (; bitsUsed > 0; bitsUsed -= 8)
                            {
                                out[destPos] = (byte) bits;
                                destPos += outStep >>> 1;
                                bits >>>= 8;
                            }
                            carry = inMatch;
                            copySrc = matchPos;
                            if (inMatch)
                            {
                                pendingCopy = 0;
                            }
                            else
                            {
                                pendingCopy = -1;
                            }
                            compressions.inputLength = srcPos - sourceOfs;
                            compressions.outputLength = destPos - destOffset;
                            return;
                        }

                        // Look up the prediction for the next byte
                        current = src[srcPos];
                        final int history = (window[pos - 1] & 0xFF) << 24 | (window[pos - 2] & 0xFF) << 16
                                | (window[pos - 3] & 0xFF) << 8;
                        final int hash = (history >>> 8 ^ history >>> hashShift) & hashMask;
                        final int hashed = hashTable[hash];
                        final int entry = history & hashCheckMask | (current & 0xFF) << 24 | pos - windowStart;
                        hashTable[hash] = entry;
                        if (((hashed ^ entry) & hashCheckMask) != 0)
                        {
                            step = 5;
                            continue;
                        }
                        if (hashed >>> 24 != (current & 0xFF))
                        {
                            bits |= 1 << bitsUsed;
                            bitsUsed++;
                            step = 5;
                            continue;
                        }
                        matchPos = windowStart + (hashed & windowMask);
                        bitsUsed++;
                        if (window[matchPos] != current)
                        {
                            srcPos++;
                            window[pos++] = current;
                            if (bitsUsed >= 16)
                            {
                                out[destPos] = (byte) bits;
                                out[destPos + 1] = (byte) (bits >>> 8);
                                destPos += outStep;
                                bits >>>= 16;
                                bitsUsed -= 16;
                            }
                            if (srcPos < chunkEnd)
                            {
                                step = 2;
                                continue;
                            }
                            estimatedBits = 0;
                            step = 7;
                            continue;
                        }
                        matchStart = matchPos;
                        step = 3;
                    }

                    // Extend the current match
                    final byte[] buffer = this.window;
                    final byte[] data = src;
                    while (step == 3)
                    {
                        srcPos++;
                        matchPos++;
                        buffer[pos++] = current;
                        if (srcPos == chunkEnd)
                        {
                            step = 6;
                            continue;
                        }
                        current = data[srcPos];
                        if (matchPos < windowEnd && buffer[matchPos] == current)
                        {
                            continue;
                        }
                        step = 4;
                    }
                    if (step != 4)
                    {
                        continue;
                    }
                }

                // Write the length of the finished match
                int length = matchPos - matchStart;
                while (length >= 128)
                {
                    final byte shifted = (byte) (bitsUsed + 7);
                    bits |= (length & 0x7F) << shifted;
                    bitsUsed = (byte) (shifted + 7);
                    length >>>= 7;
                    if (bitsUsed >= 16)
                    {
                        writeShort((short) bits, out, destPos);
                        destPos += outStep;
                        bits >>>= 16;
                        bitsUsed -= 16;
                    }
                }
                bits |= codeBaseTable[length] << bitsUsed;
                bitsUsed += codeLengthTable[length];
                if (bitsUsed >= 16)
                {
                    writeShort((short) bits, out, destPos);
                    destPos += outStep;
                    bits >>>= 16;
                    bitsUsed -= 16;
                }
                step = 5;
            }

            // Write the byte as a Huffman coded literal
            window[pos++] = current;
            final int index = tree.symbolAlphabet[current & 0xFF] & 0xFF;
            final int level = log2Table[index] & 0xFF;
            final byte[] code = tree.levelCodes[level];
            final int withCode = bits | (code[1] & 0xFF) << bitsUsed;
            final byte afterCode = (byte) (bitsUsed + (code[0] & 0xFF));
            bits = withCode | (index & (code[3] & 0xFF)) << afterCode;
            bitsUsed = (byte) (afterCode + (code[2] & 0xFF));
            if (bitsUsed >= 16)
            {
                writeShort((short) bits, out, destPos);
                destPos += outStep;
                bits >>>= 16;
                bitsUsed -= 16;
                if (tree.levelCount-- == 0)
                {
                    buildHuffman(tree);
                }
            }
            tree.symbolOffsets[level]++;
            final int target = tree.levelCounts[level] & 0xFF;
            tree.levelCounts[level] = chainNext[target];
            final int displaced = tree.symbolTable[target] & 0xFF;
            tree.symbolAlphabet[displaced] = (byte) index;
            tree.symbolAlphabet[current & 0xFF] = (byte) target;
            tree.symbolTable[target] = current;
            tree.symbolTable[index] = (byte) displaced;
            if (++srcPos < chunkEnd)
            {
                step = 2;
                continue;
            }
            estimatedBits = 0;
            step = 7;
        }
    }

    /**
     * Estimates whether data is worth compressing from the average distance
     * between repeated byte values.
     */
    boolean checkCompressible(byte[] array, int offset, int numberOfBytes)
    {
        final int[] hashXRef = new int[256];

        if (numberOfBytes < 350)
        {
            return true;
        }

        for (int j = 0; j < 256; j += 4)
        {
            hashXRef[j] = j;
            hashXRef[j + 1] = j + 1;
            hashXRef[j + 2] = j + 2;
            hashXRef[j + 3] = j + 3;
        }

        int position = 256;
        final int warmupEnd = 384;
        final int end = numberOfBytes + 252;

        while (position < warmupEnd)
        {
            hashXRef[array[offset++] & 0xFF] = position++;
            hashXRef[array[offset++] & 0xFF] = position++;
            hashXRef[array[offset++] & 0xFF] = position++;
            hashXRef[array[offset++] & 0xFF] = position++;
        }

        int cost = 0;
        final int measureStart = position;
        while (position < end)
        {
            int symbol = array[offset++] & 0xFF;
            cost -= hashXRef[symbol];
            hashXRef[symbol] = position++;
            symbol = array[offset++] & 0xFF;
            cost -= hashXRef[symbol];
            hashXRef[symbol] = position++;
            symbol = array[offset++] & 0xFF;
            cost -= hashXRef[symbol];
            hashXRef[symbol] = position++;
            symbol = array[offset++] & 0xFF;
            cost -= hashXRef[symbol];
            hashXRef[symbol] = position++;
        }

        final int measured = position - measureStart;
        if ((cost + ((measureStart + position) * measured >> 1)) / measured < 190)
        {
            return true;
        }
        return false;
    }

    boolean isReady()
    {
        return ready;
    }

    void setStored(boolean onOff)
    {
        stored = onOff;
    }

    boolean isStored()
    {
        return stored;
    }
}
