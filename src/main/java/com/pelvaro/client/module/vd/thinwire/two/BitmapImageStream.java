/*
 * Presents a cache entry's bytes as an ImageIO input stream, reading the blocks named by the index
 * entry's keys, in order, from the block store. The inherited streamPos is the only real position.
 * Every read first calls seekBlock to turn it into a block number and an offset, so seeks made
 * through the superclass need no extra handling.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.BlockStore;
import javax.imageio.stream.ImageInputStreamImpl;

class BitmapImageStream extends ImageInputStreamImpl {
private final BlockStore source;

private int blockOffset;
private int blockIndex;

private final CacheEntry owner;
private final CacheEntry index;

BitmapImageStream(CacheEntry owner, CacheEntry index, BlockStore source)
{
   this.owner = owner;
   this.index = index;
  this.source = source;

  blockOffset = 0;
  blockIndex = 0;

  streamPos = 0;
  bitOffset= 0;
}

private synchronized byte[] currentBlock()
{
	byte[] buf = null;

  if (blockIndex >= CacheEntry.getKeys(index).size()) {
    return null;
  }

  Integer bi = (Integer) CacheEntry.getKeys(index).elementAt(blockIndex);
  int block = bi != null ? bi.intValue() : -1;

  buf = source.awaitChunk(block);
   return buf;
}

public synchronized int read() {
  seekBlock();
  bitOffset = 0;

  byte[] blk = currentBlock();

  if (null == blk) {
    return -1;
  }

  int b = ((int)blk[blockOffset]) & 0x000000ff;
  streamPos += 1;

  return b;
}

public synchronized int read(byte[] buf, int offset, int len) {
  seekBlock();
  bitOffset = 0;

  byte[] blk = currentBlock();

  if (null == blk) {
    return -1;
  }

  int sz = blk.length - blockOffset;

  if (sz <= 0) {
    return -1;
  } else if (sz >= len) {
    System.arraycopy(blk, blockOffset, buf, offset, len);
    streamPos += len;

    return len;
  } else {
    // The block holds fewer bytes than asked. Its tail is copied, then later blocks are pulled
    // until len is met or they run out, and the shorter count is returned. With blocks of 4 and 10
    // bytes, streamPos 2 and len 5, two bytes come from the first block and three from the second.
    int cp = sz;
    System.arraycopy(blk, blockOffset, buf, offset, sz);
    streamPos += sz;

    while ((null != blk) && (cp < len)) {
      offset += sz;

      seekBlock();
      blk = currentBlock();
      if (null == blk)
        break;

      sz = Math.min(len - cp, blk.length - blockOffset);
      System.arraycopy(blk, blockOffset, buf, offset, sz);
      cp += sz;
      streamPos += sz;
    }

    return cp;
  }
}

/**
 * Returns the bytes from streamPos to the end of the last block, or -1 past all blocks. It moves
 * blockIndex as it walks, which does no harm because every read seeks again from streamPos.
 */
public synchronized int remaining() {
	seekBlock();
	byte[] blk = currentBlock();

	while ((null != blk) && (blockOffset >= blk.length)) {
		blockOffset -= blk.length;
		blockIndex++;
		blk = currentBlock();
	}

	if (null == blk) {
		return -1;
	}

	int avail = -blockOffset;
	while (null != blk) {
		avail += blk.length;
		blockIndex++;
		blk = currentBlock();
	}

  return avail;
}

/** Points blockIndex and blockOffset at the byte for streamPos. */
private synchronized void seekBlock() {
  long off = 0;
  for (int i = 0; i < CacheEntry.getKeys(index).size(); i++) {
	  Integer bi = (Integer) CacheEntry.getKeys(index).elementAt(i);

	  if (null == bi) {
      return;
    }

	  byte[] blk = source.awaitChunk(bi.intValue());
    off += blk.length;

    // The first block whose running end passes streamPos holds that byte. With blocks of 4 and 10
    // and streamPos 6, this gives index 1 and offset 10-(14-6)=2.
    if (off > streamPos) {
      blockIndex = i;
      blockOffset = blk.length - (int)(off - streamPos);
      return;
    }
  }

  // Past every block, so currentBlock returns null and reads report -1.
  blockIndex = CacheEntry.getKeys(index).size();
  blockOffset = 0;
}
}
