/*
 * Records bytes from a DataSource into a list of 512-byte blocks while scanning the stream for a
 * byte pattern, then replays the recorded bytes before falling through to the source. begin binds
 * the source and pattern and starts the search. fillBuffer must then be called until it returns
 * false, after which the matched pattern is dropped from the tail of the recording. While ready is
 * set, every read method serves bytes from block 0 at readPos and rotates each drained block to
 * the end of the list. Otherwise reads go straight to the source, so no recorded byte is handed
 * out during a search.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class ReplayBuffer implements DataSource {
  private static final int     BLOCK_SIZE = 512;
  private static final int     INITIAL_BLOCK_COUNT = 1;
  
  // references
  private DataSource   source;
  /**
   * Block list; reading always happens in element 0, because advanceBlock moves a drained front
   * block to the end for reuse.
   */
  private Vector       blocks = new Vector();
  private byte[]       currentBlock;
  
  /**
   * Index in blocks of the block being written; advanceBlock decrements it as the front block
   * rotates away.
   */
  private int          blockIndex;
  private int          readPos;
  /**
   * Offset of the last byte written in the write block; -1 means nothing written yet, so the first
   * readNextByte stores at 0.
   */
  private int          writePos;
  /**
   * Bytes recorded but not yet consumed, including the pattern bytes until fillBuffer subtracts
   * them.
   */
  private int          buffered = 0;
  private byte[]       pattern;
  
  private int          patternLength;
  private boolean      searching = false;
  /**
   * Set only from buffered > 0 and cleared by begin; every read method tests it to choose the
   * blocks over the source.
   */
  private boolean      ready = false;
  private char[]       charBuf = new char[0];

  public ReplayBuffer() {
    blocks.addElement(new byte[BLOCK_SIZE]);
  }
  
  public void begin(DataSource pSource, byte[] pPattern, File pFile) throws IOException {
    pattern = pPattern;
    patternLength = pattern.length;
    
    // A second begin during a search only replaces the pattern; source and positions stay as they
    // are.
    if (searching)
      return;

    // if no unconsumed data is left in the buffer
    if (buffered <= 0) {
      // With nothing left to replay the recording restarts at the front; otherwise new bytes are
      // appended after the unconsumed ones and readPos is kept.
      blockIndex = 0;
      readPos    = 0;
      writePos   = -1;
    }

    currentBlock = (byte[]) blocks.elementAt(blockIndex);
    
    searching = true;
    ready = false;
    source = pSource;
  }

  /**
   * Stores one source byte at the next write position, moving to the next block (reusing a spare
   * one or allocating) when the current one is full.
   */
  private byte readNextByte() throws IOException {
    writePos++;
    
    if (writePos == BLOCK_SIZE) {
      blockIndex++;
      if (blockIndex < blocks.size()) {
        currentBlock = (byte[]) blocks.elementAt(blockIndex);
      } else {
        currentBlock = new byte[BLOCK_SIZE];
        blocks.addElement(currentBlock);
      }
      writePos = 0;
    }
    
    buffered++;    
    currentBlock[writePos] = source.readByte();
    
    return currentBlock[writePos];
  }

  /**
   * Reads only while a full pattern's worth is available, so it never waits on a partial match;
   * returns true while the pattern is still unseen. After a mismatch matching restarts at
   * pattern[0] with the next byte, and the mismatching byte stays recorded.
   */
  public boolean fillBuffer() throws IOException {
    int availableLocal = source.available();

    while (searching && availableLocal >= patternLength) {
      int iLocal;
      // the counter advances only past matching bytes
      for (iLocal = 0; iLocal < patternLength; )  {
        byte byteLocal = readNextByte();
        availableLocal--;
        if (byteLocal != pattern[iLocal])
          break;
        iLocal++;
      }

      if (iLocal == patternLength) {
        // pattern found: drop it from the buffered bytes and stop searching
        buffered = buffered - iLocal;
        writePos = writePos - iLocal;
        while (writePos < 0) {
          writePos += BLOCK_SIZE;
          blockIndex--;
        }
        // currentBlock switches from the write block back to the read block, which is always
        // element 0.
        currentBlock = (byte[]) blocks.elementAt(0);
        searching = false;
        ready = buffered > 0;
      }
    }
    return searching;
  }
  
  public boolean hasBuffered() {
    return ready;
  }
  
  private void advanceBlock() throws IOException {
    blocks.removeElementAt(0);
    blocks.addElement(currentBlock);
    blockIndex--;
    currentBlock = (byte[]) blocks.elementAt(0);
    ready = buffered > 0;
  }
  
  public int available() {
    return buffered + source.available();
  }
  
  /**
   * Removes the upper half of the list; with 5 blocks, blocks 4, 3 and 2 go, but the
   * first block and those still holding buffered bytes stay.
   */
  public void trimBlocks() {
    int sizeLocal = blocks.size();
    // The lower bound keeps block 0 and, while data is buffered, every block up to the write
    // block; with 1 block nothing is removed.
    int iMid = Math.max(sizeLocal / 2, buffered > 0 ? blockIndex + 1 : 1);
    for (int iLocal = sizeLocal - 1; iLocal >= iMid; iLocal--) {
      blocks.removeElementAt(iLocal);
    }
  }
  
  private byte readByteRaw() throws IOException {
    byte byteLocal = currentBlock[readPos++];
    
    buffered--;
    ready = buffered > 0;
    
    if (readPos == BLOCK_SIZE) {
      readPos = 0;
      advanceBlock();
    }
    
    return byteLocal;
  }
  
  private int readUnsignedByteRaw() throws IOException {
    int byteLocal = currentBlock[readPos++];
    
    buffered--;
    ready = buffered > 0;

    if (readPos == BLOCK_SIZE) {
      readPos = 0;
      advanceBlock();
    }
    
    return byteLocal & 0xff;
  }
  
  public synchronized void skip(int pSize) throws IOException {
    // Example: buffered 10 and skip 15 discards the 10 recorded bytes and skips 5 in the source;
    // skip 10 with 10 buffered also takes this branch and skips 0 there.
    if (buffered > pSize) {
      buffered -= pSize;
      readPos += pSize;
      
      while (readPos >= BLOCK_SIZE) {
        advanceBlock();
        readPos -= BLOCK_SIZE;
      }
    }
    else {
      int remainingLocal = pSize - buffered;

      // drop what is left in the replay
      buffered = 0;
      ready = false;
      
      // now skip the rest from the source
      source.skip(remainingLocal);
    }
  }
  
  public synchronized void readBytes(byte[] pBytes, int pPosition, int pLength) throws IOException {
    // Example: readPos 500, buffered 20, pLength 30 copies 12, then 8, drains the recording so
    // ready turns false, and reads the last 10 from the source.
    int chunkLocal = Math.min(BLOCK_SIZE - readPos, buffered);

    while (pLength >= chunkLocal && ready) {
      System.arraycopy(currentBlock, readPos, pBytes, pPosition, chunkLocal);
      buffered -= chunkLocal;
      
      advanceBlock();
      readPos = 0;
      pPosition += chunkLocal;
      pLength -= chunkLocal;
      chunkLocal = Math.min(BLOCK_SIZE, buffered);
    }
    
    if (pLength > 0) {
      if (ready) {
        System.arraycopy(currentBlock, readPos, pBytes, pPosition, pLength);
        readPos += pLength;
        buffered -= pLength;
      }
      else {
        source.readBytes(pBytes, pPosition, pLength);
      }
    }
  }
  
  public synchronized byte readByte() throws IOException {
    return ready ? readByteRaw() : source.readByte();
  }
  
  public synchronized int readUnsignedByte() throws IOException {
    return ready ? readUnsignedByteRaw() : source.readUnsignedByte();
  }
  
  /**
   * Each byte picks blocks or source on its own, so a value can start in the recording and end in
   * the source; operands are evaluated left to right, giving little-endian order, and only the top
   * byte is read signed.
   */
  public synchronized int readShort() throws IOException {
    return (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) |
           (ready ? readByteRaw() : source.readByte()) << 8;
  }
  
  public synchronized int readUnsignedShortLE() throws IOException {
    return (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) |
           (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) << 8;
  }
  
  public synchronized int readInt24() throws IOException {
    return (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) |
           (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) << 8 |
           (ready ? readByteRaw() : source.readByte()) << 16;
  }
  
  public synchronized int readUnsignedInt24() throws IOException {
    return (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) |
           (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) << 8 |
           (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) << 16;
  }

  public synchronized int readInt32() throws IOException {
    return (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) |
           (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) << 8 |
           (ready ? readUnsignedByteRaw() : source.readUnsignedByte()) << 16 |
           (ready ? readByteRaw() : source.readByte()) << 24;
  }
  
  /**
   * Joins little-endian byte pairs into chars; an odd final byte is skipped, so pLength 5 yields 2
   * chars.
   */
  private String readCharsAsString(int pLength) throws IOException {
    StringBuffer bufferLocal = new StringBuffer();
    
    while (pLength > 1) {
      bufferLocal.append((char) readUnsignedShortLE());
      pLength -= 2;
    }

    if (pLength == 1) {
      skip(1);
    }
    
    return bufferLocal.toString();
  }
  
  public synchronized String readString(int pType, int pLength) throws IOException {
    if (pLength < 0)
      throw new IOException("invalid string length " + pLength);

    // type 1: 16-bit little-endian characters
    if (pType == 1)
      return readCharsAsString(pLength);
    
    // Other types decode each chunk with the platform default charset.
    StringBuffer bufferLocal = new StringBuffer(Math.min(pLength, BLOCK_SIZE));

    int iAdvance = Math.min(BLOCK_SIZE - readPos, buffered);

    while (pLength >= iAdvance && ready) {
      bufferLocal.append(new String(currentBlock, readPos, iAdvance));
      buffered -= iAdvance;
      advanceBlock();
      readPos = 0;
      pLength -= iAdvance;
      iAdvance = Math.min(BLOCK_SIZE, buffered);
    }
    
    if (pLength > 0) {
      // When not replaying, currentBlock serves as a 512-byte staging area for source bytes.
      if (!ready) {
        while (pLength >= BLOCK_SIZE) {
          source.readBytes(currentBlock, 0, BLOCK_SIZE);
          bufferLocal.append(new String(currentBlock, 0, BLOCK_SIZE));
          pLength -= BLOCK_SIZE;
        }
      
        if (pLength > 0) {
          source.readBytes(currentBlock, 0, pLength);
          bufferLocal.append(new String(currentBlock, 0, pLength));
        }
      }
      else {
        bufferLocal.append(new String(currentBlock, readPos, pLength));
        readPos += pLength;
        buffered -= pLength;
      }
    }
    
    return bufferLocal.toString();
   }

}
