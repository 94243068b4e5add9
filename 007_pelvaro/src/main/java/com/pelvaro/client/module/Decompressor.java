/*
 * Abstract block-decoder contract: decode a chunk, then read its output segments' buffers, starts
 * and lengths; configure sets window size and limit.
 */
package com.pelvaro.client.module;

public abstract class Decompressor
{

    public abstract int decode(byte buffer[], int start, int length);

    public abstract byte[][] getOutputBuffers();

    public abstract int[] getSegmentStarts();

    public abstract int[] getSegmentLengths();

    public abstract void configure(int windowBits, int maxLength);
    
}
