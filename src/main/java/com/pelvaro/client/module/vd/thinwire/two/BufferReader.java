package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

class BufferReader extends OrderReader {
  private static final int UNICODE = 1;

  /** Current data source buffer. */
  private byte[] buffer;

  /** Pointer into <code>buffer</code> for reading. */
  private int pos;

  /** Read limit. */
  private int limit;

  /** Offset from 0 to the first byte of data in the buffer. */
  private int start;

  /** Scratch buffer for decoding Unicode strings. */
  private char[] charBuf = new char[0];

  /**
   * Sets the buffer from which to read from.
   * 
   * @param buffer
   *          the data buffer
   * @param offset
   *          the offset into the buffer to begin
   * @param length
   *          the number of bytes that may be read
   */
  public void setBuffer(byte[] buffer, int offset, int length) {
    this.buffer = buffer;
    pos = offset;
    start = offset;
    limit = offset + length;
    resetOrigin();
  }

  public byte readByte() throws IOException {
    return buffer[pos++];
  }

  public int readUnsignedByte() throws IOException {
    return (buffer[pos++] & 0x000000ff);
  }

  public int readShort() throws IOException {
    return (((buffer[pos++] & 0x00ff)) | (buffer[pos++] << 8));
  }

  public int readInt() throws IOException {
    return (buffer[pos++] & 0xff) | ((buffer[pos++] & 0xff) << 8);
  }

  public int readUnsignedShort() throws IOException {
    return (buffer[pos++] & 0xff) | ((buffer[pos++] & 0xff) << 8)
        | (buffer[pos++] << 16);
  }

  public int readUnsignedInt() throws IOException {
    return (buffer[pos++] & 0xff) | ((buffer[pos++] & 0xff) << 8)
        | ((buffer[pos++] & 0xff) << 16);
  }

  public int readVarInt() throws IOException {
    return (buffer[pos++] & 0xff) | ((buffer[pos++] & 0xff) << 8)
        | ((buffer[pos++] & 0xff) << 16) | (buffer[pos++] << 24);
  }

  public void readBytes(byte[] buf, int off, int len) throws IOException {
    System.arraycopy(buffer, pos, buf, off, len);
    pos += len;
  }

  public void skip(int n) {
    pos += n;
  }

  /**
   * Reads a little-endian UTF-16 string of <code>len</code> bytes; an odd
   * trailing byte is skipped.
   * 
   * @param len -
   *          the number of bytes to read
   * @return the decoded string
   * @throws IOException
   */
  private String readUnicode(int len) throws IOException {
    int l = 0;
    int slen = (len) >> 1;

    if (slen > charBuf.length) {
      charBuf = new char[slen];
    }

    while (len > 1) {
      charBuf[l++] = (char) ((buffer[pos] & 0xff) | (buffer[pos + 1] << 8));

      pos += 2;
      len -= 2;
    }

    if (len == 1) {
      pos++;
    }

    return new String(charBuf, 0, l);
  }

  /**
   * Reads a string of the given type and length from the data source.
   */
  public String readString(int type, int len) throws IOException {
    if (pos + len > limit) {
      throw new IOException("readBytes - bad read");
    }

    switch (type) {
    case UNICODE:
      return readUnicode(len);
    }

    String s = new String(buffer, pos, len);
    pos += len;

    return s;
  }

  public int available() {
    return limit - pos;
  }

  public void seek(int pos) {
    this.pos = start + pos;
  }

  public int position() {
    return pos - start;
  }
}
