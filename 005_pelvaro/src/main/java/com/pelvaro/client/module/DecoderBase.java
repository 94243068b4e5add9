package com.pelvaro.client.module;

/**
 * Implementing decompression classes of Codec algorithms (which do
 * decompression) should extend this abstract class.
 */
public abstract class DecoderBase {

  /**
   * Decode the given data.
   * 
   * @return the number of output buffers
   */
  public abstract int decode(byte[] p, int offset, int len);

  /**
   * Return decompression buffer(s). May be called multiple times to return the
   * same object without calling decode again. The caller should not call decode
   * again until these buffers have been fully consumed.
   */
  public abstract byte[][] getOutBuffers();

  /**
   * Return the offsets of the data in the output buffers.
   */
  public abstract int[] getOutOffsets();

  /**
   * Return the lengths of the data in the output buffers.
   */
  public abstract int[] getOutLengths();

  /**
   * Configure the decoder.
   */
  public abstract void init(int storedBits, int bufferSize);
}
