package com.pelvaro.client.module.winstation;

/**
 * Abstract base class containing the buffer, buffer offset, and data length
 * which together represent a virtual channel packet.
 */
public abstract class PacketBuffer extends PendingRequest {

    /*
     * The input or output 8-bit data buffer
     */
    protected byte[] buffer;

    /*
     * The offset into the buffer at which the useful data is located
     */
    protected int offset;

    /*
     * The length of the data in the buffer, starting at offset
     */
    protected int length;

    /**
     * Unlike the other fields, the constructor does not set this one, so it starts at 0.
     */
    protected int extra;

    /*
     * Flag set by advance()
     */
    protected boolean advanced;

    /*
     * The V3 action of this buffer, or ACTION_NONE
     */
    protected int action;

    /*
     * Public constants for use with v3
     */
    public static final int ACTION_NONE = -1;

    public static final int ACTION_READ = 0;

    public static final int ACTION_WRITE = 1;

    /**
     * Creates a new PacketBuffer object with the specified buffer, offset and
     * length. The action is initially ACTION_NONE.
     * 
     * @param buffer
     * @param offset
     * @param length
     */
    public PacketBuffer(byte[] buffer, int offset, int length) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.action = ACTION_NONE;
    }

    /**
     * Advances the buffer offset by the specified number of bytes, reducing the
     * length accordingly and marking the buffer as advanced.
     * 
     * @param delta
     *            the number of bytes by which the offset should be increased
     */
    public void advance(int delta) {
        // No bounds check is made; a delta greater than length leaves length negative.
        offset += delta;
        length -= delta;
        advanced = true;
    }

    /**
     * Sets the V3 action field of the PacketBuffer.
     * 
     * @param action
     *            ACTION_READ or ACTION_WRITE
     * @throws IllegalArgumentException
     *             for any other value
     */
    public void setAction(int action) {
        // ACTION_NONE can only come from the constructor; once an action is set it cannot go back
        // to none.
        if (action != ACTION_READ && action != ACTION_WRITE) {
            throw new IllegalArgumentException("Invalid V3 action");
        }
        this.action = action;
    }

    /**
     * Returns the 8-bit data buffer associated with the PacketBuffer.
     * 
     * @return the buffer
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * Returns the offset into the buffer at which useful data begins.
     * 
     * @return the offset into the buffer
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Returns the length of the data in the buffer, starting at the offset
     * returned by getOffset().
     * 
     * @return the length of the buffer data
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns whether advance() has been called on this buffer.
     * 
     * @return the state of the internal "advanced" flag
     */
    public boolean isAdvanced() {
        return advanced;
    }

    /**
     * Returns the currently defined V3 action of the PacketBuffer.
     * 
     * @return the currently defined V3 action
     */
    public int getAction() {
        return action;
    }
}
