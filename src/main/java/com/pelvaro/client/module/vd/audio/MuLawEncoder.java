/*
 * Turns 8-bit PCM bytes into 8-bit mu-law codes one byte at a time and returns a new array of
 * length bytes. Each byte has its top bit flipped, is placed in the high byte of a 16-bit linear
 * value, and is then split into sign, segment and mantissa as in standard mu-law.
 */
package com.pelvaro.client.module.vd.audio;

/**
 * Converts unsigned 8-bit PCM samples to 8-bit mu-law.
 */

final class MuLawEncoder
{

    // Number of significant bits for each byte value, used to find the mu-law segment.
    private static final byte[] segmentTable;

    /**
     * Gives segmentTable[v] the bit length of v: 0 maps to 0, 1 to 1, 2..3 to 2, up to 128..255 to
     * 8; the loop fills 2^i entries for each i, 1 + 255 in all.
     */
    static
    {
        segmentTable = new byte[256];

        segmentTable[0] = 0;
        int ms = 1;
        for(int i = 0; i <= 7; i++)
        {
            int j = 1 << i;
            for(int k = 0; k < j; k++)
            {
                segmentTable[ms + k] = (byte) (i + 1);
            }

            ms += j;
        }
    }

    private MuLawEncoder()  // uninstantiable
    {
    }

    public static final byte[] encodeMuLaw(byte[] signed8bit)
    {
        return encodeMuLaw(signed8bit, 0, signed8bit.length);
    }

    public static final byte[] encodeMuLaw(byte[] signed8bit, int off, int length)
    {
        byte encoded[] = new byte[length];
        for(int i = off; i < length; i++)
        {
            // Input 0xC0 becomes 0x40, so linear is 16384.
            byte sample = (byte)(signed8bit[i] ^ 0x80);
            short linear = (short)((short)(0 & 0xff) | (short)((sample & 0xff) << 8));
            int sign;
            if(linear < 0)
            {
                sign = 128;
                linear = (short)-linear;
            }
            else
            {
                sign = 0;
            }
            // Adds the mu-law bias of 132; a sum above 32767 wraps negative and is clamped to
            // 32767.
            short biased = (short)(linear + 132);
            if(biased < 0)
            {
                biased = 32767;
            }
            // For linear 16384, biased is 16516, 16516 >>> 7 is 129 and segmentTable[129] is 8, so
            // exponent is 7; the mantissa (16516 >> 10) & 0xf is 0, and ~(0x70) gives 0x8F.
            byte exponent = (byte)(segmentTable[biased >>> 7 & 0xff] - 1);
            encoded[i] = (byte)~((sign | exponent << 4 | (byte)(biased >> exponent + 3 & 0xf)) & 0xff);
        }

        return encoded;
    }
}
