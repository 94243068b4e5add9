/*
 * Result holder filled by ThinWireDecoder.decompress for V3Expander: the number of input bytes
 * consumed plus an output slice.
 */
package com.pelvaro.client.module;

public class DecodeResult
{

    public int bytesConsumed;

    public int offset;

    public int length;

    public byte[] data;

}
