package com.pelvaro.client.module.vd.speedbrowse;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds a SpeedBrowse data chunk while it is received, as a vector of byte arrays.
 */
class SpeedBrowseChunk {
  int chunkId;
  int expectedSize;
  int receivedSize;
  Vector parts;
  private final SpeedBrowseChunkStore owner;

  SpeedBrowseChunk(SpeedBrowseChunkStore owner, int chunkId, int expectedSize, byte[] initialData) {
    this.owner = owner;
    this.chunkId = chunkId;
    this.expectedSize = expectedSize;
    parts = new Vector();
    if (initialData != null) {
      receivedSize = initialData.length;
      parts.addElement(initialData);
    }
    else {
      receivedSize = 0;
    }
  }

  /**
   * appends a byte array to the assembly vector
   */
  void appendData(byte[] data) {
    // Subtracting rather than adding avoids int overflow; a part that would take receivedSize past
    // expectedSize is rejected and nothing is stored.
    if (data.length > expectedSize - receivedSize) {
      throw new IllegalArgumentException("Chunk data exceeds expected size");
    }
    receivedSize += data.length;
    parts.addElement(data);
  }

  /**
   * Joins the received parts into one array.
   * Throws IllegalArgumentException if the received size differs from the expected size.
   * @return byte[]
   */
  byte[] assemble() {
    // Only a complete chunk assembles: parts of 3 and 5 bytes with expectedSize 8 give one 8-byte
    // array in arrival order.
    if (expectedSize == receivedSize) {
      byte[] bigBytes = new byte[receivedSize];
      int cursor = 0;
      for (Enumeration e = parts.elements(); e.hasMoreElements();) {
        byte[] chunk = (byte[]) e.nextElement();
        int len = chunk.length;
        System.arraycopy(chunk, 0, bigBytes, cursor, len);
        cursor += len;
      }
      return bigBytes;
    }
    else {
      throw new IllegalArgumentException("Chunk size and data size mismatch");
    }
  }
}
