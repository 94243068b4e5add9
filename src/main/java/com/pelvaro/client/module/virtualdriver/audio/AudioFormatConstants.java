package com.pelvaro.client.module.virtualdriver.audio;

/**
 * Format flag bits: bits 0 to 1 give the rate index, bit 4 means stereo, bit 8 means 16-bit. For
 * example 0x113 is 44100 Hz, stereo, 16-bit.
 */
final class AudioFormatConstants {


    public static final int RATE_INDEX_ONE = 1;

    public static final int RATE_ZERO = 0;

    public static final int RATE_INDEX_ONE_ALT = 1;

    public static final int RATE_INDEX_TWO = 2;

    public static final int RATE_INDEX_THREE = 3;

    /** Mask for sample rate index */
    public static final int RATE_MASK = 3;

    /** Bit indicating 1 channel vs 2 */
    public static final int CHANNEL_BIT = 16;

    /** Shift required to convert CHANNEL_BIT value into actual number of channels */
    public static final int CHANNEL_SHIFT = 4;

    /** Value of bit indicating 16 vs 8 encoding */
    public static final int BITS_SIXTEEN_FLAG = 256;

    public static final int BITS_ZERO = 0;

    /** Flag for 16 bit encoding in format calculation */
    public static final int BITS_SIXTEEN = 256;

    public static final int ENCODING_TWO = 2;

    public static final int ENCODING_ZERO = 0;

    public static final int ENCODING_ONE = 1;

    public static final int ENCODING_TWO_ALT = 2;

    public static final int ENCODING_THREE = 3;

    public static final int FORMAT_FLAG_256 = 256;

}
