/*
 * Records bytes from a source StreamReader into a list of 512-byte blocks while looking for a byte
 * pattern, then replays the recorded bytes before reading from the source again. begin starts
 * marking on a source and pattern. seekPattern pulls bytes until the pattern is found and drops
 * the pattern bytes themselves. The read methods then serve the bytes that came before the pattern
 * while replaying is set. count holds the bytes still buffered. Blocks read through are rotated to
 * the end of the list for reuse, and trimBlocks can shrink the list.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.StreamReader;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/*
 * "marks" input and performs a lazy spool to be read later
 */
public class ReadCache implements StreamReader {
  private static final int BLOCK_SIZE = 512;
  private static final int FLAG_ONE = 0x01;

  private StreamReader source;
  private Vector blocks = new Vector();
  private byte[] current;
  private int blockIndex;
  private int readPos;
  /**
   * Index of the last byte written in the block at blockIndex; it is -1 before the first write, so
   * recordByte can increment before storing.
   */
  private int writePos;
  /**
   * Recorded bytes not yet read back.
   */
  private int count = 0;
  private byte[] pattern;
  private int patternLength;
  private boolean marking = false;
  private boolean replaying = false;

  public ReadCache() {
    blocks.addElement(new byte[BLOCK_SIZE]);
  }

  /*
   * called to mark a point in the stream.
   * This and potentially other data may be later replayed via the
   * read.... methods
   */
  public void begin(StreamReader source, byte pattern[], File cache) throws IOException {
    // The pattern is replaced even when marking is already under way; that marking then goes on
    // with the new pattern.
    this.pattern = pattern;
    patternLength = this.pattern.length;

    if(marking)
      return;

    // reset the positions when nothing is buffered
    if(count <= 0) {
      blockIndex = 0;
      readPos = 0;
      writePos = -1;
    }

    current = (byte[])blocks.elementAt(blockIndex);
    marking = true;
    replaying = false;
    this.source = source;
  }

  /*
   * read a byte and buffer it
   */
  private byte recordByte() throws IOException {
    writePos++;

    // Moving past a block end reuses a block rotated to the end by dropFirstBlock if there is one,
    // and allocates a new block otherwise.
    if(writePos == BLOCK_SIZE) {
      blockIndex++;

      if(blockIndex < blocks.size())
        current = (byte[])blocks.elementAt(blockIndex);
      else {
        current = new byte[BLOCK_SIZE];
        blocks.addElement(current);
      }

      writePos = 0;
    }

    count++;
    return current[writePos] = source.readByte();
  }

  public boolean seekPattern() throws IOException {
    int avail = source.available();

    // Runs only while the source already holds at least a pattern's length, and the inner loop
    // reads at most that many bytes, so it never waits on the source; the result is true while the
    // pattern is still unseen.
    while(marking && avail >= patternLength) {
      int pix = 0;

      if(pix < patternLength) {
        byte b;

        // Records bytes while they match the pattern in order; a mismatching byte stays recorded
        // and the search restarts at pattern[0] with the next byte. With pattern {x,y} and input
        // p,x,y, p mismatches, then x and y match.
        do {
          b = recordByte();
          --avail;
        } while((b == pattern[pix]) && (++pix < patternLength));
      }

      // An empty pattern matches at once without reading anything.
      if(pix == patternLength) {
        // "undo" the read (no need to clear data):
        count -= pix;
        // In the example 3 bytes were recorded and 2 are taken back, leaving p to replay.
        writePos -= pix;

        // Backing up across a block boundary moves writePos into the previous block.
        while(writePos < 0) {
          writePos += BLOCK_SIZE;
          blockIndex--;
        }

        // start replaying from start of the mark:
        current = (byte[])blocks.elementAt(0);
        marking = false;
        replaying = count > 0;
      }
    }

    return marking;
  }

  public boolean isReplaying() {
    return replaying;
  }

  private void dropFirstBlock() throws IOException {
    blocks.removeElementAt(0);
    // The block just read through goes to the end of the list instead of being freed, and
    // blockIndex shifts down with the list.
    blocks.addElement(current);
    blockIndex--;
    current = (byte[])blocks.elementAt(0);
    replaying = count > 0;
  }

  public int available() {
    return count + source.available();
  }

  public void trimBlocks() {
    int sz = blocks.size();
    // Keeps at least half the blocks, every block up to the one being written while data is
    // buffered, and always one block; 8 blocks with count 0 give h = 4, leaving blocks 0 to 3.
    for(int i=sz-1, h=Math.max(sz/2, count > 0 ? blockIndex+1 : 1); i >= h; i--)
      blocks.removeElementAt(i);
  }

  private byte readBufferedByte() throws IOException {
    byte ret = current[readPos++];
    count--;
    replaying = count > 0;

    if(readPos == BLOCK_SIZE) {
      readPos = 0;
      dropFirstBlock();
    }

    return ret;
  }

  private int readBufferedUnsignedByte() throws IOException {
    byte ret = current[readPos++];
    count--;
    replaying = count > 0;

    if(readPos == BLOCK_SIZE) {
      readPos = 0;
      dropFirstBlock();
    }

    return ret & 0xff;
  }

  public synchronized void skip(int n) throws IOException {
    // count equal to n takes the second branch, which empties the buffer and skips zero bytes in
    // the source.
    if(count > n) {
      count -= n;
      readPos += n;

      // readPos 500 and n 30 give 530, so the first block is dropped and readPos becomes 18.
      while(readPos >= BLOCK_SIZE) {
        dropFirstBlock();
        readPos -= BLOCK_SIZE;
      }
    } else {
      int rest = n-count;
      count = 0;
      replaying = false;
      source.skip(rest);
    }
  }

  /*
   * read bytes either out of the buffer or the original source
   */
  public synchronized void readFully(byte b[], int off, int len) throws IOException {
    // chunk is what is left of the current block, limited by the buffered count; whole chunks are
    // copied while they fit in len.
    int chunk = Math.min(BLOCK_SIZE-readPos, count);

    while(len >= chunk && replaying) {
      System.arraycopy(current, readPos, b, off, chunk);
      count -= chunk;
      dropFirstBlock();
      readPos = 0;
      off += chunk;
      len -= chunk;
      chunk = Math.min(BLOCK_SIZE, count);
    }

    // If still replaying after the loop, len is below chunk, so the rest lies within the current
    // block and the buffered count.
    if(len > 0) {
      if(replaying) {
        System.arraycopy(current, readPos, b, off, len);
        readPos += len;
        count -= len;
      } else
        source.readFully(b, off, len);
    }
  }

  /*
   * low level public interface
   */
  public synchronized byte readByte() throws IOException {
    return replaying ? readBufferedByte() : source.readByte();
  }

  public synchronized int readUnsignedByte() throws IOException {
    return replaying ? readBufferedUnsignedByte() : source.readUnsignedByte();
  }

  public synchronized int readInt16() throws IOException {
    // Each byte checks replaying afresh, so a value can start in the buffer and finish from the
    // source; Java evaluates operands left to right, which keeps the low byte first.
    return (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) |
          (replaying ? readBufferedByte()         : source.readByte())         << 8;
  }

  public synchronized int readUInt16() throws IOException {
    return (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) |
          (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) << 8;
  }

  public synchronized int readInt24() throws IOException {
    return (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) |
          (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) << 8 |
          (replaying ? readBufferedByte()         : source.readByte())         << 16;
  }

  public synchronized int readUInt24() throws IOException {
    return (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) |
           (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) << 8 |
           (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) << 16;
  }

  public synchronized int readInt32() throws IOException {
    return (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) |
          (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) << 8 |
          (replaying ? readBufferedUnsignedByte() : source.readUnsignedByte()) << 16 |
          (replaying ? readBufferedByte()         : source.readByte())         << 24;
  }

  private char[] charBuf = new char[0];

  private String readWideString(int len) throws IOException {
    // len counts bytes; each pair becomes one character, low byte first, and an odd last byte is
    // skipped. charBuf grows as needed and is reused.
    int index = 0, maxlen = len >> 1;

    if(maxlen > charBuf.length)
      charBuf = new char[maxlen];

    while(len > 1) {
      charBuf[index++] = (char)readUInt16();
      len -= 2;
    }

    // ignore possible terminating null byte
    if(len == 1)
      skip(1);

    return new String(charBuf, 0, index);
  }

  public synchronized String readString(int format, int len) throws IOException {
    if(format == 1)
      return readWideString(len);

    StringBuffer ret = new StringBuffer(len);
    // Same block-by-block copy as readFully; bytes are decoded with the platform default charset.
    int chunk = Math.min(BLOCK_SIZE-readPos, count);

    while(len >= chunk && replaying) {
      ret.append(new String(current, readPos, chunk));
      count -= chunk;
      dropFirstBlock();
      readPos = 0;
      len -= chunk;
      chunk = Math.min(BLOCK_SIZE, count);
    }

    if(len > 0 ) {
      if(!replaying) {
        // Without buffered data, the current block serves as scratch space, filled from the source
        // one block at a time.
        while(len >= BLOCK_SIZE) {
          source.readFully(current, 0, BLOCK_SIZE);
          ret.append(new String(current, 0, BLOCK_SIZE));
          len -= BLOCK_SIZE;
        }

        if(len > 0) {
          source.readFully(current, 0, len);
          ret.append(new String(current, 0, len));
        }
      } else {
        ret.append(new String(current, readPos, len));
        readPos += len;
        count -= len;
      }
    }

    return ret.toString();
  }
}
