/*
 * Wraps a byte array as an Operation, sharing the caller's array when the length matches and
 * otherwise copying the first length bytes; a length above the array size makes arraycopy throw.
 */
package com.pelvaro.client.upd.datatypes;

public class RawData extends Operation {
  private byte[] bytes;

  public RawData(byte[] bytes) {
    this.bytes = bytes;
  }
  
  public RawData(byte[] bytes, int length) {
    if(bytes.length == length) {
      this.bytes = bytes;
    }
    else {
      byte[] sbytes = new byte[length];
      System.arraycopy(bytes, 0, sbytes, 0, length);
      this.bytes = sbytes;
    }
  }

  /**
   * Do not modify this array unless you know what you are doing!
   */
  public byte[] getBytes() {
    // Returns the held array itself, not a copy.
    return this.bytes;
  }
  
  public String toString() {
    String ds = "";
    int j=0;
    while(j < this.bytes.length && j < 8) {
      ds += this.bytes[j++] + ",";
    }
    // Ten bytes, for example, show the first eight followed by "...".
    return super.toString() + " #" + this.bytes.length + " {" + ds + (this.bytes.length > 8 ? "...}" : "}");
  }
}
