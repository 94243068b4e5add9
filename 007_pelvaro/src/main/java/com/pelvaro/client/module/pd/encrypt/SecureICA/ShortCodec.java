/*
 * Writes a 16-bit value as two bytes, low byte first, to a stream or an array, and readShort
 * rebuilds that order, with the cast sign-extending values of 0x8000 and above.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.OffsetOutputStream;

class ShortCodec {
    static void writeShort(short s, OffsetOutputStream target) {
        target.write((byte) s);
        target.write((byte) (s >> 8));
    }

    static void writeShort(short s, byte[] out, int offset) {
        out[offset++] = (byte) s;
        out[offset] = (byte) (s >> 8);
    }

    static short readShort(byte[] data, int index) {
        return (short) ((data[index] & 0xff) + ((data[index + 1] & 0xff) << 8));
    }
}
