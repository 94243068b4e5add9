/*
 * Carries the bytes of one channel from a writing thread to a reading thread through a fixed
 * power-of-two circular array. It also sends outgoing channel data and acknowledgements back
 * through the driver. write and copyIn advance writePos, and the StreamReader methods advance
 * readPos. Each side blocks in waitForSpace or waitForData when the other has not caught up, and
 * the two threshold fields tell the other side when a notify is worth sending. Waits also time out
 * every 10 seconds to recheck. onDisconnect sets closed and wakes all waiters, which then throw
 * EOFException.
 */
package com.pelvaro.client.module.wd;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.module.ConnectionModule;
import com.pelvaro.client.module.StreamReader;
import com.pelvaro.client.module.TransportListener;
import com.pelvaro.client.module.vd.VirtualDriverException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

/**
 * stream reader and buffer
 */
public class RingBuffer implements TransportListener, StreamReader, ConnectionModule {
  private static final long WAIT_TIMEOUT_MS = 10000L;

  private final int channelId;
  private final byte[] buffer;
  private final WinstationDriver driver;
  private final int capacity;   // power of 2
  /**
   * Positions stay in 0..capacity-1 by ANDing with mask. Used bytes are (writePos-readPos) & mask
   * and free bytes (readPos-writePos-1) & mask; one slot always stays empty, so a full buffer
   * differs from an empty one. With capacity 16, readPos 3 and writePos 10, 7 bytes are used and 8
   * are free.
   */
  private final int mask;			  // for fast rem calculation
  /**
   * Transfers are split into pieces of this size, which always fit in the at most capacity-1 free
   * or used bytes a wait can see.
   */
  private final int chunkSize;		// quarter of the capacity

  private volatile int writePos;
  private volatile int readPos;
  /**
   * Free space a blocked writer needs; readers notify once free space reaches it, and MAX_VALUE
   * means no writer waits.
   */
  private volatile int readWaiterThreshold   = Integer.MAX_VALUE;
  /**
   * Data a blocked reader needs; the writer notifies once used space reaches it.
   */
  private volatile int writeWaiterThreshold  = Integer.MAX_VALUE;
  private volatile boolean closed = false;

  /**
   * Outgoing piece size, computed on the first send as the driver's maximum packet size less its
   * header size.
   */
  private int writeChunk = -1;
  private byte[] scratchBytes = new byte[0];
  private char[] scratchChars = new char[0];

  public RingBuffer(int channelId, WinstationDriver driver, int maxSize) {
    // x & (x-1) clears the lowest set bit, so it is zero only for powers of two; 48 & 47 = 32 is
    // rejected.
    if(maxSize == 0 || (maxSize & (maxSize-1)) != 0)
      throw new IllegalArgumentException("maxSize "+maxSize+" is not a power of 2");

    this.channelId = channelId;
    this.driver = driver;
    this.capacity = maxSize;
    this.mask = capacity - 1;
    this.chunkSize = capacity/4;
    this.buffer = new byte[capacity];
    readPos = writePos = 0;
  }

  public final int getChannelId() {
    return channelId;
  }

  public void acknowledge(int byteCount) throws IOException {
    driver.sendAcknowledge(channelId, byteCount);
  }

  public void sendToDriver(byte[] packet, int off, int len) {
    if(writeChunk < 0)
      writeChunk = driver.getMaxPacketSize() - driver.getPacketHeaderSize();

    // With a writeChunk of 100, 250 bytes go out as 100, 100 and 50.
    while(len > 0) {
      int chunk = Math.min(len, writeChunk);
      driver.sendChannelData(channelId, packet, off, chunk);
      len -= chunk;
      off += chunk;
    }
  }

  public void flush() {

  }

  public void reportClosed() {
    driver.channelClosed((VirtualDriverException)null);
  }

  public void onError(Throwable error) {
    // Only a VirtualDriverException is passed on; any other error, or null, reports the channel
    // closed with a null exception.
    if(error instanceof VirtualDriverException)
      driver.channelClosed((VirtualDriverException)error);
    else if(error == null)
      reportClosed();
    else
      reportClosed();
  }

  /**
   * Fills the buffer, waiting for free space when it runs full.
   */
  public void write(byte[] data, int off, int len) throws IOException {
    // Pieces of chunkSize bytes each wait for that much space; the final, smaller piece also waits
    // for a whole chunk of space, not just its own length.
    int chunk = chunkSize;

    while(len > chunk) {
      if((readPos-writePos-1 & mask) < chunk)
        waitForSpace(chunk);
      // Once closed, write returns quietly and the remaining data is dropped; a wait already under
      // way throws EOFException instead.
      if(closed) return;
      copyIn(data, off, chunk);
      off += chunk;
      len -= chunk;
    }

    if((readPos-writePos-1 & mask) < len)
      waitForSpace(chunk);
    if(closed) return;
    copyIn(data, off, len);
  }

  private void copyIn(byte[] data, int off, int len) {
    // A piece that runs past the array end is split, with the remainder landing at index 0:
    // capacity 16, writePos 14 and len 5 copy 2 then 3 bytes and leave writePos at 3.
    if(capacity - writePos >= len) {
      System.arraycopy(data, off, buffer, writePos, len);
      writePos = writePos+len & mask;
    } else {
      int todo = capacity-writePos;
      int rem  = len-todo;
      System.arraycopy(data, off, buffer, writePos, todo);
      System.arraycopy(data, off+todo, buffer, 0, rem);
      writePos = rem;
    }

    // Notifies only when a reader in waitForData has asked for no more than what is now buffered.
    if((writePos-readPos & mask) >= writeWaiterThreshold)
      synchronized(this) {
        notify();
      }
  }

  private synchronized void waitForSpace(int nb) throws IOException {
    // Publishing the need tells readers when a notify is due; the loop rechecks after each wake-up
    // or 10-second timeout.
    readWaiterThreshold = nb;

    try {
      while(nb > (readPos-writePos-1 & mask)) {
        if(closed) throw new EOFException();
        wait(WAIT_TIMEOUT_MS);
      }
    } catch(InterruptedException ex) {
      throw new InterruptedIOException();
    }

    readWaiterThreshold = Integer.MAX_VALUE;
  }

  public synchronized void onDisconnect(int reason, Throwable error) {
    closed = true;
    notifyAll();
  }

  public synchronized void onFailure(Throwable error) {

  }

  // StreamReader implementation ***************************************************************************************

  public byte readByte() throws EOFException {
    int pos = readPos;

    if((writePos-pos & mask) < 1)
      waitForData(1);

    byte ret = buffer[pos++];
    readPos = pos & mask;
    // pos is the unmasked new position, but the & mask keeps the free-space figure right after a
    // wrap.
    if((pos-writePos-1 & mask) >= readWaiterThreshold)
      synchronized(this) {
        notify();
      }

    return ret;
  }

  public int readUnsignedByte() throws EOFException {
    return readByte() & 0xFF;
  }

  public int readInt16() throws EOFException {
    int ret = readUInt16();
    return (ret & 0x8000) != 0 ? ret | 0xFFFF0000 : ret;
  }

  public int readUInt16() throws EOFException {
    int pos = readPos;

    if((writePos-pos & mask) < 2)
      waitForData(2);

    // Bytes after the first are masked, so a value may wrap past the array end.
    int ret = (buffer[pos++] & 0xFF)
               | (buffer[pos++ & mask] & 0xFF) << 8;

    readPos = pos & mask;
    if((pos-writePos-1 & mask) >= readWaiterThreshold)
      synchronized(this) {
        notify();
      }

    return ret;
  }

  public int readInt24() throws EOFException {
    int ret = readUInt24();
    return (ret & 0x800000) != 0 ? ret | 0xFF000000 : ret;
  }

  public int readUInt24() throws EOFException {
    int pos = readPos;

    if((writePos-pos & mask) < 3)
      waitForData(3);

    int ret = (buffer[pos++] & 0xFF)
               | (buffer[pos++ & mask] & 0xFF) << 8
               | (buffer[pos++ & mask] & 0xFF) << 16;

    readPos = pos & mask;
    if((pos-writePos-1 & mask) >= readWaiterThreshold)
      synchronized(this) {
        notify();
      }

    return ret;
  }

  public int readInt32() throws EOFException {
    int pos = readPos;

    if((writePos-pos & mask) < 4)
      waitForData(4);

    // The top byte is not masked, so its sign becomes the sign of the result.
    int ret = (buffer[pos++] & 0xFF)
               | (buffer[pos++ & mask] & 0xFF) << 8
               | (buffer[pos++ & mask] & 0xFF) << 16
               | buffer[pos++ & mask] << 24;

    readPos = pos & mask;
    if((pos-writePos-1 & mask) >= readWaiterThreshold)
      synchronized(this) {
        notify();
      }

    return ret;
  }

  public void skip(int len) throws EOFException {
    // A single wait for more than capacity-1 bytes could never be met, so large skips advance one
    // chunk at a time, and the writer refills between pieces.
    while(len > chunkSize) {
      advance(chunkSize);
      len -= chunkSize;
    }

    advance(len);
  }

  private void advance(int len) throws EOFException {
    if((writePos-readPos & mask) < len)
      waitForData(len);

    int pos = readPos;
    pos = readPos = pos+len & mask;
    if((pos-writePos-1 & mask) >= readWaiterThreshold)
      synchronized(this) {
        notify();
      }
  }

  public String readString(int format, int len) throws EOFException {
    if(len > scratchBytes.length)
      scratchBytes = new byte[len];
    readFully(scratchBytes, 0, len);

    // Format 1 pairs bytes into characters, low byte first; an odd final byte is read but not
    // decoded.
    if(format == 1) {
      int avail = len >> 1, index = 0, pos = 0;

      if(avail > scratchChars.length)
        scratchChars = new char[avail];

      while(pos < avail) {
        scratchChars[pos++] = (char)((scratchBytes[index] & 0xFF) | scratchBytes[index+1] << 8);
        index += 2;
      }

      return new String(scratchChars, 0, avail);
    }

    // Other formats decode with the charset name ClientFlags gives for ASCII, falling back to the
    // platform default when that name is unsupported.
    try {
      return new String(scratchBytes, 0, len, ClientFlags.getEncodingName("ASCII"));
    } catch(UnsupportedEncodingException ex) {
      return new String(scratchBytes, 0, len);
    }
  }

  public void readFully(byte[] dest, int off, int len) throws EOFException {
    int chunk = chunkSize;

    // Split into chunks for the same reason as skip.
    while(len > chunk) {
      copyOut(dest, off, chunk);
      off += chunk;
      len -= chunk;
    }

    copyOut(dest, off, len);
  }

  private void copyOut(byte[] dest, int off, int len) throws EOFException {
    int pos = readPos;

    if(((writePos-pos) & mask) < len)
      waitForData(len);

    if(len <= capacity-pos) {
      System.arraycopy(buffer, pos, dest, off, len);
      pos = readPos = pos + len & mask;
    } else {
      int todo = capacity-pos;
      int rem  = len-todo;
      System.arraycopy(buffer, pos, dest, off, todo);
      System.arraycopy(buffer, 0, dest, off+todo, rem);
      pos = readPos = rem;
    }

    if((pos-writePos-1 & mask) >= readWaiterThreshold)
      synchronized(this) {
        notify();
      }
  }

  private synchronized void waitForData(int nbi) throws EOFException {
    writeWaiterThreshold = nbi;

    // Unlike waitForSpace, an interrupt is ignored here, and waiting goes on until the data
    // arrives or the buffer is closed.
    while(nbi > (writePos-readPos & mask)) {
      if(closed) throw new EOFException();
      try {
        wait(WAIT_TIMEOUT_MS);
      } catch(InterruptedException ex) {}
    }

    writeWaiterThreshold = Integer.MAX_VALUE;
  }

  public int available() {
    return writePos-readPos & mask;
  }
}
