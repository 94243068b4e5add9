package com.pelvaro.client.capability;

/**
 * Pointer Capability Set implementation.
 * 
 */
public class PointerCapability extends Capability {
    /**
     * Number of bytes in the serialized capability, including the 2-byte
     * length and 2-byte type header.
     */
    private static final int PAYLOAD_LENGTH = 8;

    /**
     * Maximum pixel dimensions for color pointer.
     */
    private int maxSize;

    /**
     * Generate a pointer capability object from a byte array. This constructor
     * is generally called during processing of a demand active PDU incoming
     * from a client.
     * 
     * @param data array containing serialized capabilities
     * @param offset byte offset at which to interpret the beginning of this
     * capability in the given array
     */
    public PointerCapability(byte[] data, int offset) {
        super();
        type = TYPE_POINTER;

        // skip header

        // read color flag
        int colorFlag = data[offset + 4] & 0xFF;
        // The dimension is read only when the color flag is exactly 1. Any other value gives 0,
        // meaning no color pointer.
        if (colorFlag == 1)
            maxSize = readShort(data, offset + 6);
        else
            // ignore flag, hard-code to zero
            maxSize = 0;
    }

    /**
     * Generate a pointer capability object. Assume a full-screen-width color
     * cache capable of at least one pointer.
     */
    public PointerCapability() {
        super();
        type = TYPE_POINTER;

        // just assume full-screen capability
        maxSize = 65535;
    }

    /**
     * Generate a pointer capability object as a copy of another one.
     * 
     * @param other capability to copy values from
     */
    private PointerCapability(PointerCapability other) {
        super();
        type = TYPE_POINTER;

        // Only the merge uses this constructor, and the other side's size wins.
        maxSize = other.maxSize;
    }

    public int getLength() {
        return PAYLOAD_LENGTH;
    }

    public byte[] toBytes() {
        int i = 0;
        byte[] ret = new byte[PAYLOAD_LENGTH];

        ret[i++] = (byte) PAYLOAD_LENGTH;
        ret[i++] = (byte) 0;

        ret[i++] = (byte) type;
        ret[i++] = (byte) 0;

        // The color flag is always written as 1, even when maxSize is 0.
        ret[i++] = (byte) 1;
        ret[i++] = (byte) 0;

        ret[i++] = (byte) (maxSize & 0xFF);
        // Only the low 16 bits are written, so 65535 is the largest size that survives
        // serialization.
        ret[i++] = (byte) ((maxSize >> 8) & 0xFF);

        return ret;
    }

    public int getType() {
        return type;
    }

    public Capability merge(Capability c) {
        if (!(c instanceof PointerCapability))
            return null;
        else
            return new PointerCapability((PointerCapability) c);
    }

    public boolean sameAs(Capability c) {
        if (c instanceof PointerCapability)
            return ((PointerCapability) c).maxSize == this.maxSize;
        else
            return false;
    }

    public int getMaxSize() {
        return this.maxSize;
    }
}
