package com.zalmerix.crl.der;

/**
 * The tag and length of one DER element, with the offset of its contents.
 */
public class DerHeader {

    private int tag;
    private int offset;
    private int length;

    /**
     * @param tag the tag byte (0 to 255), or -1 when no element is left
     * @param offset offset of the first content byte
     * @param length number of content bytes
     */
    public DerHeader(int tag, int offset, int length) {
        this.tag = tag;
        this.offset = offset;
        this.length = length;
    }

    public int getTag() {
        return tag;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
