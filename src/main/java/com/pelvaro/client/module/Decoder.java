/*
 * Abstract decoder contract: expand a chunk of input, then read back output buffers with their
 * offsets and lengths; initialize takes window bits and a maximum length.
 */
package com.pelvaro.client.module;

public abstract class Decoder
{

    public abstract int expand(byte buffer[], int index, int length) throws CloneNotSupportedException;

    public abstract byte[][] getBuffers();

    public abstract int[] getOffsets();

    public abstract int[] getLengths();

    public abstract void initialize(int windowBits, int maxLength);

}
