package com.pelvaro.client.module;

public abstract class Decoder
{

    public abstract int decode(byte buffer[], int index, int length);

    public abstract byte[][] getOutputBuffers();

    public abstract int[] getSegmentStarts();

    public abstract int[] getSegmentLengths();

    public abstract void configure(int windowBits, int maxLength);

}
