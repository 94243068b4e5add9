/*
 * Forwards each primitive read to a DataReader that setSource can replace. One reader, with the
 * origin point it inherits, can therefore move between data sources without being reset. String
 * reads are not supported and throw.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.DataReader;
import java.io.IOException;

public class DelegatingReader extends OrderReader {
  private DataReader source;

  DelegatingReader(DataReader source) {
    this.source = source;
  }

  /**
   * Only the target changes; the origin point held by OrderReader keeps its value.
   */
  void setSource(DataReader source) {
    this.source = source;
  }

  public byte readByte() throws IOException {
    return source.readByte();
  }

  public void readBytes(byte[] b, int off, int len) throws IOException {
    source.readBytes(b, off, len);
  }

  public int readUnsignedByte() throws IOException {
    return source.readUnsignedByte();
  }

  public int readShort() throws IOException {
    return source.readShort();
  }

  public int readInt() throws IOException {
    return source.readInt();
  }

  public int readUnsignedShort() throws IOException {
    return source.readUnsignedShort();
  }

  public int readUnsignedInt() throws IOException {
    return source.readUnsignedInt();
  }

  public int readVarInt() throws IOException {
    return source.readVarInt();
  }

  public void skip(int n) throws IOException {
    source.skip(n);
  }

  public String readString(int type, int len) throws IOException {
    throw new RuntimeException("Not implemented");
  }

  public int available() {
    return source.available();
  }

}
