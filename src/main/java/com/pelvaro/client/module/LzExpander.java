package com.pelvaro.client.module;

public class LzExpander extends Decoder {

  private static final String LOG_PREFIX = "PerverseExpander2>  "; //$NON-NLS-1$

  private int outputStatus;
  private int[] outSegmentOffsets;
  private int[] outSegmentLengths; // [bytes]
  private byte[][] outBuffers;
  private byte[] window;
  private int bufferLimit;
  private int windowMask;
  private long distanceBias;
  private int extraBits;
  private int outputPosition;
  private int writePos;
  private int readLimit;

  private final static int MAX_WINDOW_BITS = 15;
  private final static int MIN_WINDOW_BITS = 10;

  public void initialize(int storedBits, int bufferSize) {
    if (storedBits == 0) {
      System.out.println(LOG_PREFIX
          + "ASSERT:  supplied buffer size invalid."); //$NON-NLS-1$
    }
    window = null;
    if (storedBits > 0) {
      if (storedBits > MAX_WINDOW_BITS) {
        storedBits = MAX_WINDOW_BITS;
      }
      if (storedBits < MIN_WINDOW_BITS) {
        storedBits = MIN_WINDOW_BITS;
      }
      bufferLimit = bufferSize;
      windowMask = 1 << storedBits;
      window = new byte[windowMask];
      windowMask--;
      if (storedBits <= 16) {
        distanceBias = -1;
        extraBits = 1;
      } else {
        distanceBias = (1 << (storedBits - 16)) - 2;
        extraBits = storedBits - 15;
      }
      outputPosition = 0;
      writePos = 0;
      readLimit = bufferLimit;
    }
    outputStatus = 0;
    outBuffers = new byte[2][];
    outBuffers[0] = outBuffers[1] = window;
    outSegmentOffsets = new int[2];
    outSegmentLengths = new int[2];
  }

  public int expand(byte[] data, int start, int length) {

    int distance;
    int bitCount;
    int codeLength, offset;
    int loPart;
    int contextFlag;

    offset = start;

    loPart = 0;
    bitCount = 0;

    if (length < 2) {
      return rejectInput();
    }

    // Get the context-single/multiple flag:
    contextFlag = (data[offset] & 0xff)
        | ((data[offset + 1] << 8) & 0xff00);
    offset += 2;

    // If the context flag indicates uncompressed data, just copy
    // it out
    if ((contextFlag & 0x8000) == 0x8000) {
      contextFlag = codeLength = (short) (~contextFlag);
      if (codeLength > length - 2 || codeLength > window.length) {
        return rejectInput();
      }
      if ((writePos & windowMask) + codeLength <= window.length) {
        // Common case:  data won't wrap yet
        System.arraycopy(data, offset, window, (writePos & windowMask),
            codeLength);
      } else {
        // Uncompressed bytes data must wrap around
        loPart = window.length - (writePos & windowMask);
        System.arraycopy(data, offset, window, (writePos & windowMask), loPart);
        System.arraycopy(data, offset + loPart, window, 0, codeLength - loPart);
      }
      writePos += codeLength;

    } else { // We're decompressing (contextFlag has no 0x8000 bit)...
      // Main decompression loop: contextFlag counts the codes left to
      // decode; loPart holds the pending input bits and bitCount their number
      while (contextFlag-- != 0) {
        // Get more bits into the loPart:
        while (bitCount < 24 && offset < start + length) {
          loPart |= ((data[offset++] & 0xff) << bitCount);
          bitCount += 8;
        }

        // Switch off on the low bit (of NEXT bits):
        if ((1 == (loPart & 0x1))) { // Copy a match
          loPart >>>= 1;
          int matchClass = loPart & 0x3;
          loPart >>>= 2;
          bitCount -= 3;
          if (matchClass == 0) { // Short match of length 2
            matchClass = (loPart & 0x7) + 1;
            loPart >>>= 3;
            bitCount -= 3;
            int trailing = (1 << matchClass) | (loPart & (1 << matchClass) - 1);
            loPart >>>= matchClass;
            bitCount -= matchClass;
            distance = trailing;
            matchClass = 2;
          } else {
            if (matchClass < 3) {
              matchClass = matchClass + 2;
            } else {
              matchClass = loPart & 7;
              loPart >>>= 3;
              bitCount -= 3;
              if (matchClass < 7) {
                matchClass = matchClass + 5;
              } else {
                matchClass = loPart & 31;
                loPart >>>= 5;
                bitCount -= 5;
                if (matchClass < 31) {
                  matchClass = matchClass + 12;
                } else {
                  matchClass = loPart & 255;
                  loPart >>>= 8;
                  bitCount -= 8;
                  if (matchClass < 255) {
                    matchClass += 43;
                  } else {
                    // Need more bytes of input...
                    while (bitCount < 24 && offset < start + length) {
                      loPart |= ((data[offset++] & 0xff) << bitCount);
                      bitCount += 8;
                    }
                    matchClass = loPart & 8191;
                    loPart >>>= 13;
                    bitCount -= 13;
                  }
                }
              }
            }
            while (bitCount < 24 && offset < start + length) {
              loPart |= ((data[offset++] & 0xff) << bitCount);
              bitCount += 8;
            }
            int firstPart = loPart & 15;
            loPart >>>= 4;
            bitCount -= 4;
            firstPart += extraBits - 1;
            int encodedDistance = 1 << firstPart
                | (loPart & (1 << firstPart) - 1);
            loPart >>>= firstPart;
            bitCount -= firstPart;
            distance = (int) (encodedDistance - distanceBias);
          }
          if (writePos - outputPosition + matchClass > window.length) {
            writePos = outputPosition;
            return rejectInput();
          }
          // Now we have the length and the distance back
          // in this window to begin copying.
          int startPos = (((writePos - distance) & windowMask));
          int dest = writePos & windowMask;
          if ((dest | startPos) + matchClass < window.length) {
            // Common case (happy path)
            int stop = startPos + matchClass;

            while (startPos < stop) {
              window[dest++] = window[startPos++];
            }
            writePos += matchClass;
          } else {
            // Degenerate case, simply step one byte by one!
            while (matchClass > 0) {
              window[writePos & windowMask] = window[startPos & windowMask];
              matchClass--;
              startPos++;
              writePos++;
            }
          }
        } else { // Output a literal
          if (writePos - outputPosition >= window.length) {
            writePos = outputPosition;
            return rejectInput();
          }
          window[writePos & windowMask] = (byte) ((byte) (loPart >>> 1) & 0xff);
          writePos++;
          loPart >>>= 9;
          bitCount -= 9;
        }
      }
    }
    updateOutput();
    return outputStatus;
  }

  /**
   * Reports a block that does not fit its input or the window as producing no
   * output.
   */
  private int rejectInput() {
    outputStatus = 0;
    outSegmentLengths[0] = 0;
    return outputStatus;
  }

  /**
   * Describes the newly decoded bytes as one or two segments of the window,
   * the second one when the data wraps around.
   */
  private void updateOutput() {
    // calc output length
    int outputLength = writePos - outputPosition;
    if (outputLength == 0) {
      outputStatus = 0;
      return;
    }
    int wraparoundOffset = (outputPosition & windowMask);
    if (wraparoundOffset + outputLength <= window.length) {
      outputStatus = 1;
      outSegmentOffsets[0] = wraparoundOffset;
      outSegmentLengths[0] = outputLength;
    } else {
      outputStatus = 2;
      int seg1Length = window.length - wraparoundOffset;
      outSegmentOffsets[0] = wraparoundOffset;
      outSegmentLengths[0] = seg1Length;
      outSegmentOffsets[1] = 0;
      outSegmentLengths[1] = outputLength - seg1Length;
    }
    outputPosition += outputLength;
    readLimit += outputLength;
  }

  public byte[][] getBuffers() {
    return outBuffers;
  }

  public int[] getOffsets() {
    return outSegmentOffsets;
  }

  public int[] getLengths() {
    return outSegmentLengths;
  }

}
