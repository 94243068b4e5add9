/*
 * Lays out cache entries in one data buffer split into 2048-byte blocks, and records in a node
 * table, five bytes per block, how each entry is stored. writeNode reserves space for a key under
 * one of the encodings and returns the entry's byte offset in the data buffer. commitNode then
 * records the final length, and readNode finds the offset and length again. Fixed-size slots pack
 * eight 256-byte, sixteen 128-byte or four 512-byte entries into a block, while full entries span
 * whole blocks linked into chains through the node table. writeState and nodeOffset carry an entry
 * from writeNode to commitNode, so one entry's writeNode calls and its commit must not interleave
 * with another's, and readNode caches its last chain position.
 */
package com.pelvaro.client.module.vd.thinwire;

public final class BitmapCache
{
    private static final String LOG_PREFIX = "RamCache>         ";
    private byte[] indexBuffer;
    private byte[] dataBuffer;
    /**
     * Five bytes per data block. Byte 0 holds the state in its low nibble. Bytes 1-2 hold a
     * little-endian 16-bit value that is either the stored length minus one or the number of the
     * next linked block. For the pair encoding, bytes 1-4 hold one length byte per entry.
     */
    private byte[] nodeBuffer;
    private int dataBlockCount;
    private int indexBlockCount;

    /**
     * States kept in writeState and in node byte 0; LEAF_END and RUN mark blocks that link onward,
     * while LEAF and RUN_END mark blocks that end a chain and carry a length.
     */
    private static final int STATE_EMPTY = 0;
    private static final int STATE_ROOT = 1;
    private static final int STATE_SPAN = 2;
    private static final int STATE_LEAF = 3;
    private static final int STATE_LEAF_END = 4;
    private static final int STATE_RUN = 5;
    private static final int STATE_RUN_END = 6;

    /**
     * Encodings chosen by the caller; each one fixes the slot size and how the key maps to a node.
     */
    static final int ENCODE_FULL = 0;
    static final int ENCODE_PAIR = 1;
    static final int ENCODE_SHORT = 2;
    static final int ENCODE_SKIP = 3;
    static final int ENCODE_ROW = 4;
    
    /**
     * Progress of the entry being written, carried from writeNode to commitNode.
     */
    private int writeState;
    private int nodeOffset;
    private int currentIndex;

    /**
     * Last chain position found by readNode, as key, level and node offset; writeNode clears
     * readIndex so that a later read walks the chain again.
     */
    private int readIndex;
    private int readNodeOffset;
    private int readLevel;

    public BitmapCache(int maxIndexEntries, int maxDataBytes)
    {
        // The index buffer holds maxIndexEntries/32 blocks of 32 bytes and the data buffer
        // maxDataBytes/2048 blocks, so both sizes round down; 5000 data bytes, for example, give
        // two blocks of 4096 bytes in all.
        allocateIndexBlocks(maxIndexEntries / 32);
        allocateDataBlocks(maxDataBytes / 2048);
    }

    public byte[] getIndexBuffer()
    {
        return this.indexBuffer;
    }

    public byte[] getDataBuffer()
    {
        return this.dataBuffer;
    }

    private void allocateDataBlocks(int requiredBlockCount)
    {
        if (requiredBlockCount != this.dataBlockCount)
        {
            this.dataBlockCount = requiredBlockCount;
            // Resetting writeState keeps a chain from continuing across a reallocation; with zero
            // blocks, no buffers are created.
            this.writeState = STATE_EMPTY;

            if (requiredBlockCount == 0) return;

            this.nodeBuffer = new byte[this.dataBlockCount * 5];
            this.dataBuffer = new byte[this.dataBlockCount * 2048];
        }
    }

    private void allocateIndexBlocks(int requiredBlockCount)
    {
        if (requiredBlockCount != this.indexBlockCount)
        {
            this.indexBuffer = new byte[requiredBlockCount * 32];
        }
    }

    public final int writeNode(int key, int encodingMethod, int length, int freeBlock)
    {
    	int relativeOffset;
    	// Any write drops the reader's cached chain position.
    	this.readIndex = 0;
        switch (encodingMethod)
        {
            // Row slots are 256 bytes, eight per block, so the node is key/8 and the offset
            // key*256; key 10 uses node 1 and offset 2560.
            case ENCODE_ROW:
                this.writeState = STATE_ROOT;
                this.nodeOffset = (key >> 3) * 5;
                this.currentIndex = key;
                this.nodeBuffer[nodeOffset] = (byte)(STATE_ROOT);
                return key << 8;

            // Short slots are 128 bytes, sixteen per block, so the node is key/16 and the offset
            // key*128.
            case ENCODE_SHORT:
                this.writeState = STATE_ROOT;
                this.nodeOffset = (key >> 4) * 5;
                this.currentIndex = key;
                this.nodeBuffer[this.nodeOffset] = (byte)(STATE_ROOT);
                return key << 7;

            // Pair slots are 512 bytes, four per block. The low nibble of byte 0 is set to
            // STATE_SPAN while the high nibble keeps the other entries' flags, and byte (key & 3)
            // + 1 gets length-1. Length 300 stores 43 with its flag set.
            case ENCODE_PAIR:
                this.writeState = STATE_SPAN;
                this.nodeOffset = (key >> 2) * 5;
                this.currentIndex = key;
                this.nodeBuffer[this.nodeOffset] = (byte)((this.nodeBuffer[nodeOffset] & ~0x0f));
                this.nodeBuffer[this.nodeOffset] = (byte)((this.nodeBuffer[nodeOffset] | (2)));
                this.nodeBuffer[this.nodeOffset + (key & 3) + 1] = (byte)(length - 1);
                // the high nibble holds the "length > 256" bit of each of the four entries
                byte mask1 = (byte)(1 << (4+(key & 3)));
                if (length > 256)
                {
                    this.nodeBuffer[this.nodeOffset] = (byte)((this.nodeBuffer[nodeOffset] | (mask1)));
                }
                else
                {
                    this.nodeBuffer[this.nodeOffset] = (byte)((this.nodeBuffer[nodeOffset] & (mask1 ^ -1)));
                }
                
                return key << 9;

            case ENCODE_FULL:
                // either starts a new chain of blocks or links freeBlock to the current one
                switch (this.writeState)
                {
                    // After a slot entry or a finished chain, a new chain starts at block key.
                    case STATE_ROOT:
                    case STATE_SPAN:
                    case STATE_RUN_END:
                        this.writeState = STATE_EMPTY;
                        // fall through
                    case STATE_EMPTY:
                        this.nodeOffset = key * 5;
                        this.currentIndex = key;
                        this.writeState = STATE_LEAF;
                        this.nodeBuffer[this.nodeOffset] = (byte)(STATE_LEAF);

                        // Bytes 1-2 hold length-1, little-endian; a length of 0 also stores 0,
                        // which reads back as 1 until commitNode writes the real length.
                        relativeOffset = (length != 0) ? (length - 1) : 0;
                        this.nodeBuffer[this.nodeOffset+1] = (byte)(relativeOffset);
                        this.nodeBuffer[this.nodeOffset+2] = (byte)(relativeOffset >> 8);
                        break;

                    // Extends a chain: the current node's bytes 1-2 become the link to freeBlock,
                    // and a first block turns from LEAF to LEAF_END. A nonzero length ends the
                    // chain at freeBlock as RUN_END, while zero marks it RUN so another block can
                    // follow. For key 3 followed by block 7 (length 0) and block 9 (length 100),
                    // node 3 links to 7, node 7 links to 9, and node 9 stores 99.
                    case STATE_LEAF:
                    case STATE_RUN:
                        if (this.writeState == STATE_LEAF) this.nodeBuffer[this.nodeOffset] = (byte)(STATE_LEAF_END);
                        this.nodeBuffer[this.nodeOffset+1] = (byte)(freeBlock);
                        this.nodeBuffer[this.nodeOffset+2] = (byte)(freeBlock >> 8);

                        this.nodeOffset = freeBlock * 5;
                        if (length != 0)
                        {
                          this.nodeBuffer[this.nodeOffset] = (byte)(STATE_RUN_END);
                          this.writeState = STATE_RUN_END;
                          this.nodeBuffer[this.nodeOffset+1] = (byte)(length - 1);
                          this.nodeBuffer[this.nodeOffset+2] = (byte)((length-1) >> 8);
                        }
                        else
                        {
                          this.nodeBuffer[this.nodeOffset] = (byte)(STATE_RUN);
                          this.writeState = STATE_RUN;
                          this.nodeBuffer[this.nodeOffset+1] = 0;
                          this.nodeBuffer[this.nodeOffset+2] = 0;
                        }
                        break;

                    default:
                        break;
                }
                // Returns the data offset of freeBlock in every full-entry case, also when the
                // chain starts at key.
                return freeBlock << 11;

            case ENCODE_SKIP:
                return -1;

            default:
                return -1;
        }
    }

    public boolean commitNode(int length)
    {
        // Returns false for STATE_LEAF_END and when no entry is open; otherwise it writes the
        // final length into the last node written and closes the entry. A length of 0 keeps
        // whatever length writeNode stored.
        switch (this.writeState)
        {
            case STATE_LEAF_END:
            	this.writeState = STATE_EMPTY;
            	return false;
            case STATE_LEAF:
            case STATE_RUN_END:
                if (length > 0)
                {
                    this.nodeBuffer[this.nodeOffset+1] = (byte)(length - 1);
                    this.nodeBuffer[this.nodeOffset+2] = (byte)((length-1) >> 8);
                }
                break;

            case STATE_RUN:
                // A chain that ended on a block written with length 0 becomes final here as
                // RUN_END.
                this.nodeBuffer[this.nodeOffset] = (byte)STATE_RUN_END;
                if (length > 0)
                {
                    this.nodeBuffer[this.nodeOffset+1] = (byte)(length - 1);
                    this.nodeBuffer[this.nodeOffset+2] = (byte)((length-1) >> 8);
                }
                break;

            // Updates the pair slot's length byte and overflow flag the same way writeNode does.
            case STATE_SPAN:
                if (length > 0)
                {

                    this.nodeBuffer[this.nodeOffset + (this.currentIndex & 3) + 1] = (byte)(length - 1);

                    byte mask1 = (byte)(1 << (4 + (this.currentIndex & 3)));

                    if (length > 256)
                    {
                        this.nodeBuffer[this.nodeOffset] = (byte)((nodeBuffer[this.nodeOffset] | mask1));
                    }
                    else
                    {
                        this.nodeBuffer[this.nodeOffset] = (byte)((nodeBuffer[this.nodeOffset] & (mask1 ^ -1)));
                    }
                }
                break;

            // Row and short slots store no length.
            case STATE_ROOT:
                break;

            default:
            	this.writeState = STATE_EMPTY;
            	return false;
        }

        this.writeState = STATE_EMPTY;
        return true;
    }

    public int  readNode(int key, int encodingMethod, int[] outLength, int level)
    {
        int relativeOffset;
    	int p;
        
        switch (encodingMethod)
        {
            // Row and short slots only map the key to an offset; outLength is left unchanged.
            case ENCODE_ROW:
                this.readIndex = 0;
                relativeOffset = key << 8;
                break;
            case ENCODE_SHORT:
                this.readIndex = 0;
                p = (key >> 4) * 5;
                relativeOffset = key << 7;
                break;
            // Rebuilds the length from the overflow flag and the stored byte, giving 1-512; a
            // stored 43 with the flag set reads as 300.
            case ENCODE_PAIR:
                this.readIndex = 0;
                relativeOffset = key << 9;
                p = (key >> 2) * 5;
                byte mask1 = (byte)(1 << (4+(key & 3)));
                if ((nodeBuffer[p] & mask1) != 0)
                {
                    outLength[0] = 256;
                }
                else
                {
                    outLength[0] = 0;
                }
                outLength[0] += (this.nodeBuffer[ p + (key & 3) + 1] & 0xFF);
                outLength[0]++;
                break;

            case ENCODE_FULL:
            {
                // Level counts blocks along the chain, with 0 being block key. block stays 0
                // unless the cached position matches, which forces the walk below; a chain
                // position that really is block 0 also takes the walk.
                int block = 0;
                if (this.readIndex == key)
                {
                    if (level == this.readLevel)
                    {
                        p = this.readNodeOffset;
                        // Only the final block of a chain carries a length; an outLength of 0
                        // means the block links onward.
                        if ((nodeBuffer[p] == STATE_LEAF) || (nodeBuffer[p] == STATE_RUN_END))
                        {
                            outLength[0] = (nodeBuffer[p+1] & 0xFF) +
                                          ((nodeBuffer[p+2] & 0xFF) << 8) +
                                           1;
                        }
                        else
                        {
                            outLength[0] = 0;
                        }
                        block = p / 5;
                    }
                    else if (level == this.readLevel + 1)
                    {
                        // advance one link along the chain read last time
                        this.readLevel++;
                        // Follows the link stored in the cached node, so reading levels 0, 1 and 2
                        // in order costs one step each.
                        p = this.readNodeOffset;
                        block = (nodeBuffer[p+1] & 0xFF) +
                                ((nodeBuffer[p+2] & 0xFF) << 8);
                        p = block * 5;
                        this.readNodeOffset = p;
                        if (nodeBuffer[p] == STATE_RUN_END)
                        {
                            outLength[0] = (nodeBuffer[p+1] & 0xFF) +
                                          ((nodeBuffer[p+2] & 0xFF) << 8) +
                                           1;
                        }
                        else
                        {
                            outLength[0] = 0;
                        }
                    }
                }

                if (block == 0)
                {
                    // walk the chain from its first block
                    this.readIndex = key;
                    this.readLevel = level;
                    int i = 0;
                    block = key;
                    p = block * 5;
                    this.readNodeOffset = p;
                    // Follows level links from block key, reading each link from bytes 1-2 of the
                    // current node.
                    for (; i != level; i++)
                    {
                        block = (nodeBuffer[p+1] & 0xFF) +
                                ((nodeBuffer[p+2] & 0xFF) << 8);
                        p = block * 5;
                        this.readNodeOffset = p;
                    }
                    if ((nodeBuffer[p] == STATE_LEAF) || (nodeBuffer[p] == STATE_RUN_END))
                    {
                        outLength[0] = (nodeBuffer[p+1] & 0xFF) +
                                      ((nodeBuffer[p+2] & 0xFF) << 8) +
                                       1;
                    }
                    else
                    {
                        outLength[0] = 0;
                    }
                }
                // Full blocks are 2048 bytes, so block 9 maps to offset 18432.
                relativeOffset = block << 11;
                break;
            }

            // Skip entries and unknown encodings have no data and return -1 as the offset.
            case ENCODE_SKIP:
                this.readIndex = 0;
                relativeOffset = -1;
                break;
            default:
                relativeOffset = -1;
                break;
        }
        return relativeOffset;
    }
}
