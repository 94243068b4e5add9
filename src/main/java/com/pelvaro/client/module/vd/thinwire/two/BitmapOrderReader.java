/*
 * Reads protocol values from the same kind of block list as BitmapImageStream, but keeps its own
 * cursor of blockIndex and offset. The offset may run past the end of the current block, for
 * example after skip. The next read then moves to the following block, subtracting that block's
 * length. Multi-byte values are little-endian, and EOFException is thrown once the blocks run out.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.BlockStore;
import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;

class BitmapOrderReader extends OrderReader {
  private final BlockStore source;

  private int offset;

  private int blockIndex;

  private final CacheEntry owner;

  private final CacheEntry index;

  BitmapOrderReader(CacheEntry owner, CacheEntry index, BlockStore source) {
    this.owner = owner;
    this.index = index;
    this.source = source;

    offset = 0;
    blockIndex = 0;
  }

  private synchronized byte[] currentBlock() {
    byte[] buf = null;

    if (blockIndex >= CacheEntry.getKeys(index).size()) {
      return null;
    }

    Integer bi = (Integer) CacheEntry.getKeys(index).elementAt(blockIndex);
    int block = bi != null ? bi.intValue() : -1;

    buf = source.awaitChunk(block);
    return buf;
  }

  public synchronized byte readByte() throws EOFException {
    byte[] blk = currentBlock();

    if (null == blk) {
      throw new EOFException();
    }

    // The offset lies beyond this block, so the remainder carries into the next block and the read
    // is retried.
    if (offset >= blk.length) {
      blockIndex++;
      offset -= blk.length;
      return readByte();
    }

    byte b = blk[offset];
    offset++;
    return b;
  }

  public synchronized void readBytes(byte[] buf, int off, int len)
      throws EOFException {
    byte[] blk = currentBlock();

    if (null == blk) {
      throw new EOFException();
    }

    int sz = blk.length - offset;

    if (sz <= 0) {
      offset -= blk.length;
      blockIndex++;
      readBytes(buf, off, len);
    } else if (sz >= len) {
      System.arraycopy(blk, offset, buf, off, len);
      offset += len;
    } else {
      System.arraycopy(blk, offset, buf, off, sz);
      blockIndex++;
      offset = 0;
      readBytes(buf, off + sz, len - sz);
    }
  }

  public synchronized void skip(int len) throws EOFException {
    // Only the offset grows here; crossing into later blocks waits for the next read. At the end
    // of the blocks available() is -1, so any skip there throws.
    if (len > available()) {
      throw new EOFException();
    }

    offset += len;
  }

  /**
   * Counts the bytes after the cursor and restores blockIndex and offset before returning, so the
   * call leaves the reader where it was.
   */
  public synchronized int available() {
    int to = offset;
    int ti = blockIndex;

    byte[] blk = currentBlock();

    while ((null != blk) && (offset >= blk.length)) {
      offset -= blk.length;
      blockIndex++;
      blk = currentBlock();
    }

    if (null == blk) {
      offset = to;
      blockIndex = ti;
      return -1;
    }

    int avail = -offset;
    while (null != blk) {
      avail += blk.length;
      blockIndex++;
      blk = currentBlock();
    }

    offset = to;
    blockIndex = ti;

    return avail;
  }

  public synchronized int readUnsignedByte() throws EOFException {
    return ((int) readByte()) & 0xff;
  }

  public synchronized int readShort() throws EOFException {
    byte lo = readByte();
    return ((int) readByte()) << 8 | (lo & 0xff);
  }

  public synchronized int readUnsignedShort() throws EOFException {
    return readShort() & 0xffff;
  }

  public synchronized int readInt() throws EOFException {
    byte lo = readByte();
    byte mid = readByte();
    // Three bytes form a 24-bit value with the top byte sign-extended: 01 02 FF gives 0xFFFF0201,
    // which readUnsignedInt masks to 0xFF0201.
    return ((int) readByte()) << 16 | (mid & 0xff) << 8 | (lo & 0xff);
  }

  public synchronized int readUnsignedInt() throws EOFException {
    return readInt() & 0xffffff;
  }

  public synchronized int readVarInt() throws EOFException {
    byte o1 = readByte();
    byte o2 = readByte();
    byte o3 = readByte();
    byte o4 = readByte();

    return o4 << 24 | (o3 & 0xff) << 16 | (o2 & 0xff) << 8 | (o1 & 0xff);
  }

  public synchronized String readString(int type, int len) throws IOException {
    throw new ProtocolException("Protocol doesn't support reading Strings");
  }
}
