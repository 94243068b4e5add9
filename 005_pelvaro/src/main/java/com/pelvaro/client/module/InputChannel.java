package com.pelvaro.client.module;

import java.io.IOException;

/**
 * Interface definition for input byte streams.
 * 
 */

public interface InputChannel {

  /**
   * Read a single byte.
   * 
   * @return signed byte
   * @throws IOException on illegal read or stream error
   */
  public byte readByte() throws IOException;

  /**
   * Read a number of bytes into <code>b</code>, starting at
   * <code>offset</code>.
   * 
   * @param b Byte array to fill with stream data
   * @param offset Where to start writing in b
   * @param len Amount of bytes to read
   * @throws IOException
   */
  public void readFully(byte[] b, int offset, int len) throws IOException;

  /**
   * Read in a signed integer
   */
  public int readInt() throws IOException;

  /**
   * Read in a short
   */
  public int readShort() throws IOException;

  /**
   * Read in an unsigned short
   */
  public int readUnsignedShort() throws IOException;

  /**
   * Read in an unsigned byte
   */
  public int readUnsignedByte() throws IOException;

  /**
   * Read in an unsigned integer
   */
  public int readUnsignedInt() throws IOException;

  /**
   * Read in a character
   */
  public int readChar() throws IOException;

  /**
   * Read in the next len bytes and throw them away.
   * 
   * @param len
   * @throws IOException
   */
  public void skipBytes(int len) throws IOException;

  /**
   * Read a String from the current stream position in the encoding specified
   * 
   * @param length length of the string
   * @param encoding encoding type of the string
   * @return String
   * @throws IOException
   */
  public String readString(int length, int encoding) throws IOException;

}
