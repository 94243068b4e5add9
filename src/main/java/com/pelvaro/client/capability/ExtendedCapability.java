/*
 * Carries three 16-bit flag words under capability type 13 as a 10-byte record: length, type, then
 * flags, flagsEx and flagsExtra in that order. It reads them from a received record or starts with
 * all three at zero. It never merges, so mergeInto leaves type 13 out of any merged set.
 */
package com.pelvaro.client.capability;

/**
 * Provides the Extended Capability.
 */

public final class ExtendedCapability extends Capability {

    private static final int LENGTH = 10; // capability length

    public static final int LEVEL_LOW = 1;
    public static final int LEVEL_HIGH = 2;

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 1;
    public static final int FLAG_THREE = 2;

    public static final int CODE_A = 0x8001;
    public static final int CODE_B = 0x8002;
    public static final int CODE_C = 0x8003;
    public static final int CODE_D = 0x8004;
    public static final int CODE_E = 0x8005;

    private int flags;
    private int flagsEx;
    private int flagsExtra;

    public ExtendedCapability(byte[] bytes, int offset) {
        type = 13;
        // The three words sit at 4, 6 and 8, right after the 4-byte header.
        flags = Capability.readShort(bytes, offset + 4);
        flagsEx = Capability.readShort(bytes, offset + 6);
        flagsExtra = Capability.readShort(bytes, offset + 8);
    }

    public ExtendedCapability() {
        type = 13;
        flags = 0x0;
        flagsEx = 0x0;
        flagsExtra = 0x0;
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
        bits[4] = (byte) (flags);
        // Each word is written low byte first, and only its low 16 bits survive the byte casts.
        bits[5] = (byte) (flags >> 8);
        bits[6] = (byte) (flagsEx);
        bits[7] = (byte) (flagsEx >> 8);
        bits[8] = (byte) (flagsExtra);
        bits[9] = (byte) (flagsExtra >> 8);
        return bits;
    }

    public int getType() {
        return type;
    }

    public Capability merge(Capability peerCapability) {
        // Always null: no merged record is built for this type, whatever the peer holds.
        return null;
    }

    public boolean sameAs(Capability other) {
        if (other instanceof ExtendedCapability) {
            ExtendedCapability ext = (ExtendedCapability) other;
            // Equality uses the three flag words only; type is not compared, since every instance
            // sets it to 13.
            if (ext.flags == this.flags && ext.flagsEx == this.flagsEx && ext.flagsExtra == this.flagsExtra) {
                return true;
            }
        }
        return false;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getFlagsEx() {
        return this.flagsEx;
    }

    public int getFlagsExtra() {
        return this.flagsExtra;
    }
}
