/*
 * Holds one 16-bit value under capability type 17 and converts it to and from a 6-byte record: two
 * bytes of length, two of type, two of value. When two sets are merged the larger of the two
 * values wins, and sameAs treats records as equal only when type and value match.
 */
package com.pelvaro.client.capability;

/**
 * implements the Cache Capability
 */
public class CacheCapability extends Capability {

    private static final int LENGTH = 6;

    private int value;

    public CacheCapability(byte[] bytes, int offset) {
        type = 17;
        // The value follows the 4-byte length and type header.
        value = Capability.readShort(bytes, offset + 4);
    }

    public CacheCapability(int value) {
        type = 17;
        this.value = value;
    }

    public int getLength() {
        return LENGTH;
    }

    public byte[] toBytes() {
        byte bits[] = new byte[LENGTH];
        bits[0] = LENGTH;
        bits[1] = 0;
        bits[2] = (byte) this.type;
        bits[3] = 0;
        bits[4] = (byte) (value & 0xff);
        // Only the low 16 bits are written, low byte first.
        bits[5] = (byte) ((value >>> 8) & 0xff);
        return bits;
    }

    public int getType() {
        return type;
    }

    public Capability merge(Capability other) {
        if (!(other instanceof CacheCapability)) {
            return null;
        }

        CacheCapability cache = (CacheCapability) other;
        int largest;

        if (cache.value > this.value) {
            largest = cache.value;
        } else {
            largest = this.value;
        }

        // Worked: a value of 100 merged with 250 gives a new record holding 250; a non-cache peer
        // gives null above.
        return new CacheCapability(largest);
    }

    public boolean sameAs(Capability cap) {
        if (cap instanceof CacheCapability) {
            CacheCapability cc = (CacheCapability) cap;
            if (cc.value == this.value && cc.type == this.type) {
                return true;
            }
        }
        return false;
    }

}
