/*
 * Buffers bytes in one fixed 65536-byte array and decodes them as little-endian integers and
 * strings for a StreamReader consumer. Data goes in through write, which uses readPos as its
 * cursor; flip then turns that cursor into the end mark writePos and rewinds readPos to zero.
 * After that the read methods advance readPos, and available reports what is left. reset empties
 * the buffer for the next round. Reads do not compare readPos with writePos, so callers use
 * available to stay within the written data.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.StreamReader;
import com.pelvaro.client.module.TransportListener;

import java.io.IOException;

/**
 * simple unbacked byte reader class. You may get exceptions using this class if the
 * source is sending more data than you expect (data is written directly from
 * source)
 */
public class ByteArrayReader implements StreamReader, TransportListener {
  private static final int BUFFER_SIZE = 65536;

  private byte[] buffer;
  /**
   * readPos is the cursor for both writing and reading; writePos only marks the end of the data
   * after flip.
   */
  private int readPos, writePos;
  private boolean error = false;

  public ByteArrayReader() {
    buffer = new byte[BUFFER_SIZE];
    writePos = 0;
    readPos = 0;
  }

  // StreamReader ******************************************************************************************************

  public byte readByte() throws IOException {
    return buffer[readPos++];
  }

  public void readFully(byte dest[], int off, int len) throws IOException {
    System.arraycopy(buffer, readPos, dest, off, len);
    readPos += len;
  }

  public int readUnsignedByte() throws IOException {
    return (int)buffer[readPos++] & 0xFF;
  }

  public int readInt16() throws IOException {
    int value = buffer[readPos] & 0xFF | (buffer[readPos+1] & 0xFF) << 8;
    readPos += 2;
    // Sign-extends from bit 15: bytes 0xFE, 0xFF give 0xFFFE, whose top bit is set, so the result
    // is 0xFFFFFFFE, that is -2.
    return (value & 0x8000) != 0 ? value | 0xFFFF0000 : value;
  }

  public int readUInt16() throws IOException {
    int value = buffer[readPos] & 0xFF | (buffer[readPos+1] & 0xFF) << 8;
    readPos += 2;
    return value;
  }

  public int readInt24() throws IOException {
    int value = buffer[readPos] & 0xFF | (buffer[readPos+1] & 0xFF) << 8 | (buffer[readPos+2] & 0xFF) << 16;
    readPos += 3;
    return (value & 0x800000) != 0 ? value | 0xFF000000 : value;
  }

  public int readUInt24() throws IOException {
    int value = buffer[readPos] & 0xFF | (buffer[readPos+1] & 0xFF) << 8 | (buffer[readPos+2] & 0xFF) << 16;
    readPos += 3;
    return value;
  }

  public int readInt32() throws IOException {
    // The top byte is not masked, so its sign carries into the int; bytes 0x01, 0, 0, 0x80 give
    // 0x80000001, a negative value.
    int value = buffer[readPos] & 0xFF              | (buffer[readPos+1] & 0xFF) << 8 |
                (buffer[readPos+2] & 0xFF)<<16 | buffer[readPos+3]<<24;
    readPos += 4;
    return value;
  }

  public void skip(int bytes) throws IOException {
    readPos += bytes;
  }

  public String readString(int fmt, int nbt) throws IOException {
    String ret = null;
    // Format 1 takes two bytes per character, low byte first; any other format takes one byte per
    // character, so nbt counts characters, not bytes.
    int charLength = (fmt == 1 ? 2 : 1);

    if(fmt==1) {
      StringBuffer buffer = new StringBuffer();
      buffer.setLength(nbt);

      // The local StringBuffer hides the byte array field, so the array is reached as this.buffer
      // here; outside this block buffer names the array again and is decoded with the platform
      // default charset.
      for(int i=0; i<nbt*charLength; i+=charLength)
        buffer.setCharAt(i/charLength, (char)((this.buffer[readPos+i] & 0xFF) + (this.buffer[readPos+i+1]<<8)));

      ret = new String(buffer);
    } else
      ret = new String(buffer, readPos, nbt);

    // The cursor moves by characters times their width, so 5 wide characters advance it 10 bytes.
    readPos += nbt*charLength;

    return ret;
  }

  public int available() {
    return writePos-readPos;
  }

  // Accessors *********************************************************************************************************

  public void write(byte[] b, int off, int len) {
    // Copies at readPos, not writePos, so all writes come before flip; more than 65536 bytes in
    // total throws ArrayIndexOutOfBoundsException.
    System.arraycopy(b, off, buffer, readPos, len);
    readPos += len;
  }

  public void onDisconnect(int reason, Throwable error) {
    this.error = true;
  }

  public void onFailure(Throwable error) {
  }

  // Utils *************************************************************************************************************

  public void flip() {
    // The bytes written so far become the readable range: after writing 10 bytes, writePos is 10,
    // readPos is 0 and available returns 10.
    writePos = readPos;
    readPos = 0;
  }

  public void reset() {
    writePos = 0;
    readPos = 0;
  }
}
