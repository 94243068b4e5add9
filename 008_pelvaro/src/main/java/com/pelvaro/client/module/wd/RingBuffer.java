package com.pelvaro.client.module.wd;

import com.pelvaro.client.Platform;
import com.pelvaro.client.module.DataSink;
import com.pelvaro.client.module.DataSource;
import com.pelvaro.client.module.ErrorHandler;
import com.pelvaro.client.module.vd.VirtualChannelException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

/**
 * Ring buffer implementation.
 */
public class RingBuffer implements DataSink, DataSource, ErrorHandler {
  private static final long           WAIT_TIMEOUT_MS = 1000 * 10;

  private final int                   channelId;
  private final byte[]                buffer;
  private final WinstationDriver      driver;
    
  private final int                   capacity;
  private final int                   mask;
  private final int                   threshold;
  
  // positions and pending wait sizes, shared between
  // the writing and the reading thread
  //
  private volatile int                writePos;
  private volatile int                readPos;
  /**
   * Integer.MAX_VALUE means no thread is waiting. Otherwise it is the size the waiter needs before
   * it is woken.
   */
  private volatile int                writeRequest = Integer.MAX_VALUE;
  private volatile int                readRequest = Integer.MAX_VALUE;
  private volatile boolean            closed = false;
  // output limit, computed on the first write
  //
  private int                         pendingLimit = -1;
  private byte[]                      scratch = new byte[0];
  private char[]                      charScratch = new char[0];

  public RingBuffer(int pChannelId, WinstationDriver pDriver, int pBufferSize) {
    // The capacity must be a power of two so that masking with capacity-1 wraps positions; 1024
    // gives mask 1023.
    if (pBufferSize == 0 || 
        (pBufferSize & (pBufferSize - 1)) != 0) {
      throw new IllegalArgumentException("maxSize " + pBufferSize + " is not a power of 2");
    }
    
    channelId = pChannelId;
        
    driver      = pDriver;
    
    capacity    = pBufferSize;
    mask        = pBufferSize - 1;

    // largest block copied in or out at once
    threshold   = capacity / 4;
    
    buffer      = new byte[capacity];
    readPos     = 0;
    writePos    = 0;
  }
  
  public final int getChannelId() {
    return channelId;
  }

  public void acknowledge(int pLength) throws IOException {
    driver.acknowledgeChannel(channelId, pLength);
  }
  
  /**
   * The limit is read once, at the first write, and never refreshed. If it is zero or less the
   * full output capacity is used instead.
   */
  public void writeBytes(byte[] pBytes, int pPosition, int pLength) {
    if (pendingLimit < 0)
      pendingLimit = driver.getOutputCapacity() - driver.getOutputPending();
    if (pendingLimit <= 0)
      pendingLimit = driver.getOutputCapacity();
    
    while (pLength > 0) {
      int iLocal = Math.min(pLength, pendingLimit);
      driver.writeChannelRange(channelId, pBytes, pPosition, iLocal);
      pLength -= iLocal;
      pPosition += iLocal;
    }
  }
  
  public void onIdle () {
  }

  // process 'end session' request coming from here.
  // so let's call error handler immediately
  //
  public void onCloseRequested() {
    driver.handleChannelError((VirtualChannelException) null);
  }

  public void reportError (Throwable pError) {
    if (pError instanceof VirtualChannelException) {
      driver.handleChannelError((VirtualChannelException) pError);
    }
    else if (pError == null) {
      onCloseRequested();
    }
    else {
      onCloseRequested();
    }
  }

  /**
   * Returns silently, dropping the data, once the channel is closed.
   */
  public void pushBytes (byte[] pBytes, int pPosition, int pLength) throws IOException {
    // check for long writes
    while (pLength > threshold) {
      // make sure whe have space hale enough
      // to hold threshold amount of bytes      
      if (threshold > ((readPos - writePos - 1) & mask)) {
        waitForSpace(threshold);
      }
      
      // if channel is closed, get out
      if (closed) {
        return;
      }
      // we could have been able to proceed, 
      // copy requested amount of data
      copyIn(pBytes, pPosition, threshold);
      
      // move ahead
      pPosition += threshold;
      pLength -= threshold;
    }

    // make sure whe have space hale enough
    // to hold all remaining bytes      
    if (pLength > ((readPos - writePos - 1) & mask)) {
      waitForSpace(threshold);
    }

    // if channel is closed, get out
    if (closed) {
      return;
    }
    // we could have been able to proceed, 
    // copy requested amount of data
    copyIn(pBytes, pPosition, pLength);
  }
  
  /**
   * The caller must have checked that pLength bytes of free space are available.
   */
  private void copyIn(byte pBytes[], int pPosition, int pLength) {
    if (capacity - writePos >= pLength) {
      System.arraycopy(pBytes, pPosition, buffer, writePos, pLength);
      writePos = (writePos + pLength) & mask;
    }
    else {
      // wrap around: fill up to the end of the buffer, then continue at its start
      //
      int iFirst = capacity - writePos;
      int iSecond = pLength - iFirst;
      System.arraycopy(pBytes, pPosition, buffer, writePos, iFirst);
      System.arraycopy(pBytes, pPosition + iFirst, buffer, 0, iSecond);
      writePos = iSecond;
    }
    // wake a reader waiting for this much data
    //
    if (((writePos - readPos) & mask) >= readRequest) {
      synchronized (this) {
        notify();
      }
    }
  }
  
  /**
   * Wakes every 10 seconds to check again, so a missed notify only delays the writer. It stops
   * waiting when the channel is closed.
   */
  private synchronized void waitForSpace(int pBlockSize) throws IOException {
    writeRequest = pBlockSize;
    try {
      while (!closed && pBlockSize > ((readPos - writePos - 1) & mask)) {
        wait(WAIT_TIMEOUT_MS);
      }
    }
    catch (InterruptedException exception) {
      throw new InterruptedIOException();
    }
    writeRequest = Integer.MAX_VALUE;
  }
  
  // cleanup possible pending thread condition
  //
  public synchronized void handleError(int pArg, Throwable pError) {
    closed = true;
    notifyAll();
  }
  
  // not implemented
  public synchronized void reportWarning(Throwable pError) {
  }

  /**
   * Works on a local copy of readPos and publishes it after the read, so the writer sees the space
   * only once the byte has been taken.
   */
  public byte readByte() throws EOFException {
    int readPosTemp = readPos;

    if (((writePos - readPosTemp) & mask) < 1) {
      waitForData(1);
    }
    
    byte byteLocal = buffer[readPosTemp++];
    readPos = readPosTemp & mask;
    // wake a writer waiting for this much space
    //
    if (((readPosTemp - writePos - 1) & mask) >= writeRequest) {
      synchronized (this) {
         notify();        
      }
    }
    return byteLocal;
  }
  
  public int readUnsignedByte() throws EOFException {
    return readByte() & 0xff;
  }

  /**
   * Sign-extends bit 15; 0xFFFE gives -2.
   */
  public int readShort() throws EOFException {
    int iLocal = readUnsignedShortLE();
    if ((iLocal & 0x8000) != 0)
      iLocal |= 0xffff0000;
    
    return iLocal;
  }
  
  public int readUnsignedShortLE() throws EOFException {
    int readPosTemp = readPos;

    if (((writePos - readPosTemp) & mask) < 2) {
      waitForData(2);
    }
    
    // Only the second index is masked, because the first is readPos, which is already in range.
    int iLocal = (buffer[readPosTemp++] & 0xff) | 
    ((buffer[readPosTemp++ & mask] & 0xff) << 8);
    
    readPos = readPosTemp & mask;
        
    // wake a writer waiting for this much space
    //
    if (((readPosTemp - writePos - 1) & mask) >= writeRequest) {
      synchronized (this) {
        notify();
      }
    }
    return iLocal;
  }
  
  public int readInt24() throws EOFException {
    int iLocal = readUnsignedInt24();
    if ((iLocal & 0x800000) != 0)
      iLocal |= 0xff000000;
    
    return iLocal;
  }
  
  public int readUnsignedInt24() throws EOFException {
    int readPosTemp = readPos;

    if (((writePos - readPosTemp) & mask) < 3) {
      waitForData(3);
    }
    
    int iLocal = (buffer[readPosTemp++] & 0xff) | 
    ((buffer[readPosTemp++ & mask] & 0xff) << 8) |
    ((buffer[readPosTemp++ & mask] & 0xff) << 16);

    readPos = readPosTemp & mask;
    
    // wake a writer waiting for this much space
    //
    if (((readPosTemp - writePos - 1) & mask) >= writeRequest) {
      synchronized (this) {
        notify();
      }
    }
    return iLocal;
  }
  
  public int readInt32() throws EOFException {
    int readPosTemp = readPos;

    if (((writePos - readPosTemp) & mask) < 4) {
      waitForData(4);
    }
    
    int iLocal = (buffer[readPosTemp++] & 0xff) | 
    ((buffer[readPosTemp++ & mask] & 0xff) << 8) |
    ((buffer[readPosTemp++ & mask] & 0xff) << 16) |
    (buffer[readPosTemp++ & mask] << 24);

    readPos = readPosTemp & mask;        

    // wake a writer waiting for this much space
    //
    if (((readPosTemp - writePos - 1) & mask) >= writeRequest) {
      synchronized (this) {
        notify();        
      }
    }
    return iLocal;
  }
  
  /**
   * Advances in threshold-sized steps so that each wait fits within the buffer.
   */
  public void skip(int pLength) throws EOFException {
    while (pLength > threshold) {
      advance(threshold);
      pLength -= threshold;
    }
    advance(pLength);
  }
  
  private void advance(int pLength) throws EOFException {
    if (((writePos - readPos) & mask) < pLength) {
      waitForData(pLength);
    }
    
    int readPosTemp = readPos;
    readPos = (readPosTemp + pLength) & mask;
    
    if (((readPos - writePos - 1) & mask) >= writeRequest) {
      synchronized (this) {
        notify();
      }
    }
  }
  
  /**
   * A negative length throws EOFException, not IllegalArgumentException.
   */
  public String readString(int pType, int pLength) throws EOFException {
    if (pLength < 0)
      throw new EOFException();

    StringBuffer bufferLocal = new StringBuffer();

    // type 1: 16-bit little-endian characters
    if (pType == 1) {
      int sizeLocal = pLength >> 1;

      for (int iChar = 0; iChar < sizeLocal; iChar++) {
        bufferLocal.append((char) readUnsignedShortLE());
      }

      if ((pLength & 1) != 0)
        skip(1);
      
      return bufferLocal.toString();
    }
    else {
      while (pLength > 0) {
        int chunkLocal = Math.min(pLength, threshold);
        if (chunkLocal > scratch.length)
          scratch = new byte[chunkLocal];

        readBytes(scratch, 0, chunkLocal);
        try {
          // Decodes as ASCII through the platform alias; if that encoding is missing, the default
          // charset is used.
          bufferLocal.append(new String(scratch, 0, chunkLocal, Platform
              .getEncodingAlias("ASCII")));
        } catch (UnsupportedEncodingException exception) {
          bufferLocal.append(new String(scratch, 0, chunkLocal));
        }
        pLength -= chunkLocal;
      }
      return bufferLocal.toString();
    }
  }
 
  public void readBytes (byte[] pBytes, int pPosition, int pLength) throws EOFException {
    // make sure we never copy more than
    // threshold amount of data         
    while (pLength > threshold) {
      copyOut(pBytes, pPosition, threshold);
      pPosition += threshold;
      pLength -= threshold;
    }
    copyOut(pBytes, pPosition, pLength);
  }
  
  private void copyOut (byte pBytes[], int pPosition, int pLength) throws EOFException {
    // check for buffer end wrap around: if we can copy the full length
    // without exceeding end of buffer, just do it, otherwise perform two arrayCopies    
    int readPosTemp = readPos;

    if (((writePos - readPosTemp) & mask) < pLength) {
      waitForData(pLength);
    }

    // Assumes pLength is at most threshold, which readBytes ensures.
    if (pLength <= capacity - readPosTemp) {
      System.arraycopy (buffer, readPosTemp, pBytes, pPosition, pLength);
      readPosTemp = (readPosTemp + pLength) & mask;
      readPos = readPosTemp;
    }
    else {
      int firstCopy = capacity - readPosTemp;
      int lastCopy = pLength - firstCopy;
      System.arraycopy(buffer, readPosTemp, pBytes, pPosition, firstCopy);
      System.arraycopy(buffer, 0, pBytes, pPosition + firstCopy, lastCopy);
      readPosTemp = lastCopy;
      readPos = lastCopy;
    }
    // notify pending writer if space condition has changed
    //
    if (((readPosTemp - writePos - 1) & mask) >= writeRequest) {
      synchronized (this) {
        notify();
      }
    }
  }
  
  /**
   * Throws EOFException on close only while data is still short, so bytes already buffered can
   * still be read after a close.
   */
  private synchronized void waitForData(int pBlockSize) throws EOFException {
    readRequest = pBlockSize;

    while (pBlockSize > ((writePos - readPos) & mask)) {
      if (closed) {
        throw new EOFException();
      }
      try {
        wait(WAIT_TIMEOUT_MS);
      } catch (InterruptedException wakeUp) {
        // ignore me
      }
    }
    readRequest = Integer.MAX_VALUE;
  }
  
  public int available () {
    return (writePos - readPos) & mask;
  }
}
