package com.pelvaro.client.module.winstation;

/**
 * Packet buffer carrying a sequence number.
 */
public class SequencedPacket extends PacketBuffer {

    /* The sequence number of the packet */
    private int sequence;

    /**
     * Creates a new SequencedPacket object with the specified sequence number,
     * buffer, offset and length. It is not done.
     * 
     * @param sequence
     *            the sequence number of the packet
     * @param buffer
     *            the buffer containing the packet data
     * @param offset
     *            the offset into the buffer
     * @param length
     *            the length of the packet data
     */
    public SequencedPacket(int sequence, byte[] buffer, int offset, int length) {
        super(buffer, offset, length);
        this.done = false;
        this.sequence = sequence;

    }

    /**
     * @return Returns the sequence.
     */
    public int getSequence() {
        return sequence;
    }

}
