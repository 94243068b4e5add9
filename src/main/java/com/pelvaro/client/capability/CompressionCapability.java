package com.pelvaro.client.capability;

/**
 * Compression Capability Set implementation.
 * 
 */
public class CompressionCapability extends Capability {
    //////////////////////////////////////
    // Constants
    //////////////////////////////////////

    /**
     * Number of bytes in the serialized capability, including the 2-byte
     * length and 2-byte type header.
     */
    private static final int PAYLOAD_LENGTH = 5;

    /**
     * Private default constructor.
     */
    private CompressionCapability() {
    }

    //////////////////////////////////////
    // level
    //////////////////////////////////////

    /** Data sent by client to request a compression level from the server. */
    private int level = 0;

    //////////////////////////////////////
    // Factory methods
    //////////////////////////////////////

    /**
     * Generate a compression capability object from a byte array. This
     * construtor is generally called during processing of a demand active PDU
     * coming from a client.
     * 
     * @param data array containing serialized capabilities
     * @param offset byte offset at which to interpret the beginning of this
     * capability in the given array
     */
    public CompressionCapability(byte[] data, int offset) {
        super();

        // skip header

        // then read compression level
        level = data[offset + 4];

        type = TYPE_COMPRESSION;
    }

    /**
     * Generate a compression capability object with a given level.
     * 
     * @param lvl requested compression level
     */
    public CompressionCapability(int lvl) {
        super();

        level = lvl;

        type = TYPE_COMPRESSION;
    }

    //////////////////////////////////////
    // Accessors
    //////////////////////////////////////

    public int getLength() {
        return PAYLOAD_LENGTH;
    }

    public byte[] toBytes() {
        byte[] ret = new byte[PAYLOAD_LENGTH];
        int i = 0;

        ret[i++] = (byte) PAYLOAD_LENGTH;
        ret[i++] = (byte) 0;

        ret[i++] = (byte) type;
        ret[i++] = (byte) 0;

        // The level is written as one byte with no padding, which makes this the only odd-length
        // set.
        ret[i++] = (byte) level;

        return ret;
    }

    public int getType() {
        return type;
    }

    public Capability merge(Capability c) {
        if (c instanceof CompressionCapability) {
            CompressionCapability cc = (CompressionCapability) c;
            // use lesser of desired compression levels
            return new CompressionCapability(Math.min(cc.level, level));
        } else
            return null;
    }

    public boolean sameAs(Capability c) {
        if (c instanceof CompressionCapability)
            return ((CompressionCapability) c).level == level;
        else
            return false;
    }
}
