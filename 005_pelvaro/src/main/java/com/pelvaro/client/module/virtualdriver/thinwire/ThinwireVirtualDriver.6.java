package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.Log;
import com.pelvaro.client.TimerUser;
import com.pelvaro.client.UiResources;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.module.winstation.VirtualChannel;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageProducer;
import java.io.IOException;

public final class ThinwireVirtualDriver implements VirtualDriver, Paintable, MouseListener, MouseMotionListener, Runnable, ImageProducer, TimerUser, UiResources, ModeChangeListener, KeyListener {
  private int stride = 1;
  private int screenHeight = 1;

  private VirtualChannel orderStream;
  private static final long flushDelayMs = 500L;
  private boolean active = false;

  byte[] frameBuffer;

  private byte[] decodeBuffer = new byte[2048];

  private boolean dirty;
  private int code;
  private int tileSlot;
  private byte[] bitmapBuffer = new byte[7232];
  // Five descriptor bytes per tile slot
  private byte[] cacheStorage = new byte[565];
  byte[] cacheA;
  byte[] cacheData;
  private byte[] cacheTable;
  private int cacheSize;
  private int cacheASize;
  private int regionX;
  private int entryOffset;
  private int entryKey;
  private int lastKey;
  private int lastOffset;
  private int lastLevel;
  private static int instanceCount;
  private static int nextId;

  // Lookup tables that expand a packed byte of a two-pixels-per-byte tile into one pixel
  private static final byte[][] defaultPalettes;

  int cursorX;
  int cursorRight;
  int cursorY2;
  int cursorBottom;
  int prevX;
  int prevRight;
  int[] lookupResult = new int[1];

  private int decompress(int length, byte[] src, byte[] dst) {
    int currentIndex=0;
    int srcIndex=0;

    byte[] frameBuffer = this.frameBuffer;
    while(length >= 2) {
      byte lastDifferent = src[srcIndex];
      byte nextByte = src[srcIndex + 1];
      srcIndex += 2;
      length -= 2;
      if(lastDifferent != (byte)0x82) {
        if(nextByte != (byte)0x82) {
          if(currentIndex > dst.length - 2) break;
          dst[currentIndex] = lastDifferent;
          dst[currentIndex + 1] = nextByte;
          currentIndex += 2;
          continue;
        }
        // Escape in second position: keep the first byte and fetch the control byte
        if(currentIndex >= dst.length) break;
        dst[currentIndex++] = lastDifferent;
        nextByte = src[srcIndex++];
        length--;
      }
      if(nextByte == (byte)0xFF) {
        // Escaped literal 0x82
        if(currentIndex >= dst.length) break;
        dst[currentIndex++] = (byte)0x82;
        continue;
      }
      byte colorWord;
      int count;

      int mode = nextByte & 0xC0;
      if(mode != 0) {
        if(mode == 0x40) colorWord = 0;
        else colorWord = (byte)0xFF;

        if((nextByte & 0x20) != 0) {
          byte lowCount = src[srcIndex++];
          length--;
          count = (nextByte&0x1F)<<8 | lowCount&0xFF;
        }
        else {
          count = (nextByte&0x1F)+2;
        }
      }
      else if((nextByte & 0x20) != 0) {
        byte lowCount = src[srcIndex];
        colorWord = src[srcIndex + 1];
        srcIndex += 2;
        length -= 2;
        count = (nextByte&0x1F)<<8 | lowCount&0xFF;
      }
      else {
        count = (nextByte&0x1F)+2;
        colorWord = src[srcIndex++];
        length--;
      }
      if(count > dst.length - currentIndex) count = dst.length - currentIndex;
      int srcFrameIndex = (colorWord&0xFF)+screenHeight;
      int address = srcFrameIndex*stride;
      boolean rowInFrame = frameBuffer != null && stride > 0 && address >= 0 && address <= frameBuffer.length - stride;
      while (count > 10 && rowInFrame) {
        if (count <= stride) {
          System.arraycopy(frameBuffer,address,dst,currentIndex,count);
          currentIndex += count;
          count = 0;
          break;
        }
        System.arraycopy(frameBuffer,address,dst,currentIndex,stride);
        currentIndex += stride;
        count -= stride;
      }
      while(count >= 4) {
        dst[currentIndex++] = colorWord;
        dst[currentIndex++] = colorWord;
        dst[currentIndex++] = colorWord;
        dst[currentIndex++] = colorWord;
        count -= 4;
      }
      while(count-- > 0) {
        dst[currentIndex++] = colorWord;
      }
    }
    // Is there a leftover byte?
    if(length ==1 && currentIndex < dst.length) dst[currentIndex++] = src[srcIndex];
    return currentIndex;
  }

  private void readDimensions(int type, int[] pDims) throws IOException {
    int temp;
    InputChannel input = orderStream;
    // Each type packs the two dimensions differently; values are sent one less than their size
    switch(type) {
      case 0:
        break;
      case 1:
        pDims[0] = 1;
        pDims[1] = (input.readByte() & 0xFF)+1;
        break;
      case 2:
        pDims[1] = 1;
        pDims[0] = (input.readByte() & 0xFF)+1;
        break;
      case 3:
        temp = (input.readByte() & 0xFF);
        pDims[0] = (temp>>6)+1;
        pDims[1] = (temp&0x3F)+1;
        break;
      case 4:
        temp = (input.readByte() & 0xFF);
        pDims[1] = (temp>>6)+1;
        pDims[0] = (temp&0x3F)+1;
        break;
      case 5:
        pDims[0] = (input.readByte() & 0xFF) + 1;
        pDims[1] = (input.readByte() & 0xFF) + 1;
        break;
      case 6:
        pDims[0] = (input.readByte() & 0xFF);
        pDims[1] = (input.readByte() & 0xFF);
        pDims[0] = pDims[0]|((pDims[1]&1)<<8);
        pDims[1] = pDims[1]>>1;
        pDims[0]++;
        pDims[1]++;
        break;
      case 7:
        readPosition(pDims);
        pDims[0]++;
        pDims[1]++;
        break;
    }
  }

  private void readComplexClip(int[] clipCase, Rectangle rectangle) throws IOException {
    InputChannel input = orderStream;
    switch(clipCase[0]) {
      case 0: {
        // Full rectangle
        int word = input.readWord();
        clipCase[0] = word>>>13 & 7;
        rectangle.x = word>>>2 & 0x7FF;
        rectangle.y = word<<8 & 0x300 | input.readByte()&0xFF;
        rectangle.width = input.readByte()&0xFF;
        rectangle.height = input.readByte()&0xFF;
        byte high = input.readByte();
        rectangle.width |= high<<4 & 0xF00;
        rectangle.height |= high<<8 & 0xF00;
        rectangle.width++;
        rectangle.height++;
        prevX = cursorX = rectangle.x;
        cursorY2 = rectangle.y;
        prevRight = cursorRight = cursorX + rectangle.width;
        cursorBottom = cursorY2 + rectangle.height;
        return;
      }
      case 1: {
        // Next row of height one, edges moved by small signed deltas
        byte packed = input.readByte();
        clipCase[0] = packed>>>5 & 7;
        int deltaRight = packed & 3;
        if((deltaRight&2) != 0) deltaRight |= 0xFFFFFFFC;
        prevRight = cursorRight += deltaRight;
        int deltaLeft = packed>>2 & 7;
        if((deltaLeft&4) != 0) deltaLeft |= 0xFFFFFFF8;
        prevX = cursorX += deltaLeft;
        cursorY2 = rectangle.y = cursorBottom;
        cursorBottom = cursorY2 + 1;
        rectangle.setBounds(cursorX, cursorY2, cursorRight - cursorX, 1);
        return;
      }
      case 2: {
        int word = input.readWord();
        clipCase[0] = word>>>13 & 7;
        int deltaRight = word & 0x1F;
        if((deltaRight&0x10) != 0) deltaRight |= 0xFFFFFFE0;
        prevRight = cursorRight += deltaRight;
        int deltaLeft = word>>>5 & 0x1F;
        if((deltaLeft&0x10) != 0) deltaLeft |= 0xFFFFFFE0;
        prevX = cursorX += deltaLeft;
        rectangle.x = cursorX;
        rectangle.width = cursorRight - cursorX;
        rectangle.y = cursorY2 = cursorBottom;
        rectangle.height = (word>>>10 & 7) + 1;
        cursorBottom = cursorY2 + rectangle.height;
        return;
      }
      case 3: {
        int word = input.readWord();
        clipCase[0] = word>>>13 & 7;
        int deltaRight = word & 7;
        if((deltaRight&4) != 0) deltaRight |= 0xFFFFFFF8;
        prevRight = cursorRight += deltaRight;
        int deltaLeft = word>>>3 & 7;
        if((deltaLeft&4) != 0) deltaLeft |= 0xFFFFFFF8;
        prevX = cursorX += deltaLeft;
        rectangle.x = cursorX;
        rectangle.width = cursorRight - cursorX;
        rectangle.y = cursorY2 = cursorBottom;
        rectangle.height = (word>>>6 & 0x7F) + 1;
        cursorBottom = cursorY2 + rectangle.height;
        return;
      }
      case 4: {
        int word = input.readWord();
        byte packed = input.readByte();
        clipCase[0] = word>>>13 & 7;
        int deltaRight = packed & 0x3F;
        if((deltaRight&0x20) != 0) deltaRight |= 0xFFFFFFC0;
        prevRight = cursorRight += deltaRight;
        int deltaLeft = packed>>6 & 3 | word<<2 & 0x3C;
        if((deltaLeft&0x20) != 0) deltaLeft |= 0xFFFFFFC0;
        prevX = cursorX += deltaLeft;
        rectangle.x = cursorX;
        rectangle.width = cursorRight - cursorX;
        rectangle.y = cursorY2 = cursorBottom;
        rectangle.height = (word>>>4 & 0x1FF) + 1;
        cursorBottom = cursorY2 + rectangle.height;
        return;
      }
      case 5: {
        // Further span on the same rows
        int word = input.readWord();
        clipCase[0] = word>>>13 & 7;
        rectangle.y = cursorY2;
        rectangle.height = cursorBottom - cursorY2;
        rectangle.x = prevX = prevRight + (word>>>7 & 0x3F) + 1;
        rectangle.width = (word & 0x7F) + 1;
        prevRight = prevX + rectangle.width;
        return;
      }
      case 6: {
        int word = input.readWord();
        clipCase[0] = word>>>13 & 7;
        rectangle.y = cursorY2;
        rectangle.height = cursorBottom - cursorY2;
        rectangle.x = prevX = prevRight + (word>>>3 & 0x3FF) + 1;
        rectangle.width = (input.readByte()&0xFF | word<<8 & 0x700) + 1;
        prevRight = prevX + rectangle.width;
        return;
      }
      default:
        Log.assertTrue(false, "cmplxCLPenum bad clpcase");
        return;
    }
  }

  private void readTileCode() throws IOException {
    int offset = 0;
    boolean isFourByte = true;
    boolean isTwoByte = false;
    boolean hasData = true;
    InputChannel input = orderStream;
    int tileCode = input.readByte() & 0xFF;
    if(tileCode == 142) return;

    if(tileCode <= 9) {
      dirty = true;
      code=tileCode;
      return;
    }
    if(tileCode >= 128 && tileCode <= 137) {
      dirty = true;
      code=tileCode+118;
      return;
    }
    if(tileCode == 141) {
      // repeat
      int repeat = input.readByte()&0xFF;
      dirty = true;
      code = repeat;
      return;
    }
    if(tileCode < 0x80) {
      dirty = false;
      tileSlot=tileCode-0x10;
      return;
    }
    // Full tile mode
    int slot;
    if(tileCode == 143) slot = 0x70;
    else slot = (tileCode&0x7F) - 0x10;

    int flags = input.readByte()&0xFF;
    if(slot != 0x70 && (flags&0x80) == 0) hasData = false;

    int mode;
    if((flags&0x50) != 0x40) {
      isFourByte = false;
      flags = flags & 0xF3;		//Ignore bits 2 and 3 if not in one byte mode
      if((flags&0x10) == 0x00) {	// Two pixels per byte
        mode = 0x40;
        isTwoByte = true;
      }
      else {							// One bit per pixel
        mode = 0x00;
      }
    }
    else {
      mode = 0x80;
    }
    cacheStorage[5*slot] = (byte)mode;
    if(slot!=0x70) {
      int high = flags&0x0F;
      cacheStorage[5*slot] |= (byte)high;
      offset = high<<8 | input.readByte()&0xFF;
      cacheStorage[5*slot+1] = (byte)offset;
    }
    if(!isFourByte && !isTwoByte) {
      cacheStorage[5*slot+2] = input.readByte();
      cacheStorage[5*slot+3] = input.readByte();
    }
    if((flags&0x20)==0x20)
      cacheStorage[5*slot+4] = (byte)(input.readByte()&0x3F);
    else
      cacheStorage[5*slot+4] = 0;
    if(hasData) {
      int size;
      if(isFourByte) size = 64;
      else if(isTwoByte) size = 32;
      else size = 8;
      input.readFully(decodeBuffer,0,size);
      if(slot != 0x70) {
        if(isFourByte) {
          int writeOffset = lpTWCacheWrite(offset,2,64,offset);
          System.arraycopy(decodeBuffer, 0, cacheData, writeOffset, 64);
          finishedTWCacheWrite(64);
        }
        else {
          System.arraycopy(decodeBuffer, 0, cacheA, offset<<5, size);
        }
      }
    }
    expandTile(slot, decodeBuffer);
  }

  private void expandTile(int slot, byte[] data) {
    int left = 0;
    byte[] buffer = null;
    dirty = false;
    tileSlot = slot;
    int indexIntoBitmapBuffer = slot<<6;
    int entry = slot*5;
    if(slot==0x70) {
      buffer = data;
      left = 0;
    }
    if((cacheStorage[entry]&0xC0) == 0x80) {
      //1 x 1 cached
      if(slot!=0x70) {
        buffer = cacheData;
        left = lpTWCacheRead(((cacheStorage[entry+1]&0xFF) + ((cacheStorage[entry]&0xF)<<8)), 2, lookupResult, 0 );
      }
      if(cacheStorage[entry+4] == 0) System.arraycopy(buffer, left, bitmapBuffer, indexIntoBitmapBuffer, 64);
      else {
        int count = 8;
        int srcOffset, dstOffset, firstLength, secondLength;
        int xOffset = cacheStorage[entry+4]&0x07;
        int yOffset = (cacheStorage[entry+4]&0x38)>>3;

        while(count>0) {
          srcOffset = left+((8-yOffset)%8<<3);
          firstLength = xOffset;
          dstOffset = indexIntoBitmapBuffer;
          System.arraycopy(buffer, srcOffset + (8 - xOffset)%8, bitmapBuffer, dstOffset, firstLength);

          secondLength = (8 - xOffset)%8;
          if(secondLength == 0) secondLength = 8;
          dstOffset += firstLength;
          srcOffset = left+((8-yOffset)%8<<3);
          System.arraycopy(buffer, srcOffset, bitmapBuffer, dstOffset, secondLength);

          indexIntoBitmapBuffer = dstOffset + secondLength;
          count--;
          if(--yOffset<0) yOffset = 7;
        }
      }
    } else if((cacheStorage[entry]&0xC0) == 0x40) {
      //two pixels per byte, expanded through the lookup tables
      if(slot!=0x70) {
        buffer = cacheA;
        left = ((cacheStorage[entry+1]&0xFF) + ((cacheStorage[entry]&0xF)<<8))<<5;
      }
      int count = 8;
      int xOffset = cacheStorage[entry+4]&0x07;
      int yOffset = (cacheStorage[entry+4]&0x38)>>3;
      int nib, color, rowStart;
      byte shade;
      byte[] pupal1 = defaultPalettes[nextId];
      byte[] pupal2 = defaultPalettes[instanceCount];
      while(count>0) {
        rowStart = left+(((8-yOffset)%8)<<2);
        nib = (8-xOffset)%8;
        for(color = xOffset;color>0;color--) {
          if((nib&0x1) == 0) {
            shade = pupal1[0xFF&buffer[rowStart+(nib++>>>1)]];
          }
          else {
            shade = pupal2[0xFF&buffer[rowStart+(nib++>>>1)]];
          }
          bitmapBuffer[indexIntoBitmapBuffer++] = shade;
        }
        color = (8-xOffset)%8;
        if(color==0) color = 8;
        nib=0;
        while(color>0) {
          if((nib&0x1) == 0) {
            shade = pupal1[0xFF&buffer[rowStart+(nib++>>>1)]];
          }
          else {
            shade = pupal2[0xFF&buffer[rowStart+(nib++>>>1)]];
          }
          bitmapBuffer[indexIntoBitmapBuffer++] = shade;
          color--;
        }
        count--;
        if(--yOffset<0) yOffset = 7;
      }
    }
    else if((cacheStorage[entry]&0xC0) ==0) {
      //mono
      byte currentFg,currentBg, displExpChar;
      if(slot!=0x70) {
        buffer = cacheA;
        left = ((cacheStorage[entry+1]&0xFF) + ((cacheStorage[entry]&0xF)<<8))<<5;
      }
      int count = 8;
      int xOffset = cacheStorage[entry+4]&0x07;
      int yOffset = (cacheStorage[entry+4]&0x38)>>3;
      currentFg = cacheStorage[entry+2];
      currentBg = cacheStorage[entry+3];
      while(count>0) {
        displExpChar = buffer[left + (8-yOffset)%8];
        for(int mask = 0x80>>((8-xOffset)%8); mask!=0; mask >>= 1) {
          if((displExpChar&mask) == 0) bitmapBuffer[indexIntoBitmapBuffer++] = currentBg;
          else bitmapBuffer[indexIntoBitmapBuffer++] = currentFg;
        }
        int mask = 0x80;
        for(int i = (8-xOffset)%8;i>0;i--) {
          if((displExpChar&mask) == 0) bitmapBuffer[indexIntoBitmapBuffer++] = currentBg;
          else bitmapBuffer[indexIntoBitmapBuffer++] = currentFg;
          mask >>= 1;
        }
        count--;
        if(--yOffset<0) yOffset = 7;
      }
    }
    else {
      Log.assertTrue(false);
    }
  }


//*****************************************************************************Cache stuff

  private void setCacheSize(int bytes) {
    if(bytes == cacheSize) return;
    cacheSize = bytes;
    regionX = 0;
    if(bytes == 0) return;
    cacheTable = new byte[bytes*5];
    cacheData = new byte[bytes*2048];
  }

  private void resizeTileBuffer(int width) {
    if(width == cacheASize) return;
    cacheA = new byte[width*32];
  }
  int lpTWCacheWrite(int offset, int type, int size, int index) {
    int kk;
    lastKey = 0;

    switch(type) {
      case 0:	//Multi-Index: start a block of count + following indices
        switch(regionX) {
          case 6:
          case 1:
          case 2:
            regionX = 0;
          case 0: 					//from beginning
            entryOffset = offset*5;
            entryKey = offset;
            regionX = 3;
            cacheTable[entryOffset] = 0x03;
            if(size!=0) size--;
            cacheTable[entryOffset + 1] = (byte)size;
            cacheTable[entryOffset + 2] = (byte)(size>>8);
            break;

          case 3:
          case 5:
            if(regionX == 3) cacheTable[entryOffset] = 0x04;
            cacheTable[entryOffset + 1] = (byte)index;			//Reference following index
            cacheTable[entryOffset + 2] = (byte)(index>>8);
            entryOffset = index*5;						//Entry at reference index
            if(size == 0) {
              cacheTable[entryOffset] = 0x05;
              regionX = 5;
              cacheTable[entryOffset + 1] = 0x00;
              cacheTable[entryOffset + 2] = 0x00;
            }
            else {
              cacheTable[entryOffset] = 0x06;
              regionX = 6;
              size--;
              cacheTable[entryOffset + 1] = (byte)size;		//Size
              cacheTable[entryOffset + 2] = (byte)(size>>8);
            }
            break;
          default:
        }
        return index<<11;
      case 2:	//Single index
        regionX = 1;
        entryOffset = (offset>>4)*5;
        entryKey = offset;
        cacheTable[entryOffset] = 0x01;
        return offset<<7;
      case 1:	//Multi-run: one entry holds up to four run lengths
      {
        regionX = 2;
        entryOffset = (offset>>2)*5;
        entryKey = offset;
        cacheTable[entryOffset] &= (byte)0xF0;
        cacheTable[entryOffset] |= 0x02;
        cacheTable[entryOffset + (offset&0x03) + 1] = (byte)(size-1);
        kk = 1<<(4+(offset&0x03));
        if(size > 256)cacheTable[entryOffset] |= (byte)kk;
        else cacheTable[entryOffset] &= (byte)~kk;

        return offset<<9;
      }
      case 4:	// Reset cache offsets
        entryKey = offset;
        entryOffset = 0;
        regionX = 1;
        cacheTable[0] = 0x01;
        return offset<<8;
      default:	//Undefined feature
        Log.assertTrue(false);
        return -1;
    }
  }

  boolean finishedTWCacheWrite(int size) {
    switch(regionX) {
      case 1: 	//Single index
        break;
      case 2: 	//Multi-run
        if(size>0) {
          cacheTable[entryOffset + (entryKey&3)+1] = (byte)(size-1);
          int kk = 1<<(4+(entryKey&3));
          if(size > 256) cacheTable[entryOffset] |= (byte)kk;
          else cacheTable[entryOffset] &= (byte)~kk;
        }
        break;

      case 3:
      case 6:
        if(size>0) {
          cacheTable[entryOffset + 1] = (byte)(size-1);
          cacheTable[entryOffset + 2] = (byte)((size-1)>>8);
        }
        break;

      case 5:
        cacheTable[entryOffset] = 0x06;
        if(size>0) {
          cacheTable[entryOffset + 1] = (byte)(size-1);		//Size
          cacheTable[entryOffset + 2] = (byte)((size-1)>>8);
        }
        break;

      case 4:	//Undefined feature
      default: //Undefined feature
        Log.assertTrue(false);
        regionX = 0;
        return false;
    }
    regionX = 0;
    return true;
  }
  int lpTWCacheRead(int offset, int type, int[] requiredSize, int index) {
    switch(type) {
      case 0:	//Multi-Index
      {
        int ii = 0;
        if(lastKey == offset) {
          if(index == lastLevel) {
            if(cacheTable[lastOffset] == 0x03 || cacheTable[lastOffset] == 0x06) {
              requiredSize[0] = ((cacheTable[lastOffset+1]&0xFF)+((cacheTable[lastOffset+2]&0xFF) << 8)) + 1;
            }
            else {
              requiredSize[0] = 0;
            }
            ii = lastOffset/5;
          }
          else if(index == lastLevel+1) {
            lastLevel++;
            ii = ((cacheTable[lastOffset + 1]&0xFF) + ((cacheTable[lastOffset+2]&0xFF)<<8));
            lastOffset=ii*5;
            if(cacheTable[lastOffset] == 0x06) {
              requiredSize[0] = ((cacheTable[lastOffset+1]&0xFF) + ((cacheTable[lastOffset+2]&0xFF) << 8))+1;
            }
            else {
              requiredSize[0] = 0;
            }
          }
        }
        if(ii == 0) {
          lastKey = offset;
          lastLevel = index;
          ii = offset;
          lastOffset=ii*5;
          for(int kk = 0;kk!=index;kk++) {
            ii = ((cacheTable[lastOffset + 1]&0xFF) + ((cacheTable[lastOffset+2]&0xFF)<<8));
            lastOffset=ii*5;
          }
          if(cacheTable[lastOffset] == 0x03 || cacheTable[lastOffset] == 0x06) {
            requiredSize[0] = ((cacheTable[lastOffset+1]&0xFF) + ((cacheTable[lastOffset+2]&0xFF) << 8))+1;
          }
          else {
            requiredSize[0] = 0;
          }
        }
        return ii<<11;
      }
      case 2:  //Single index
      {
        lastKey = 0;
        int ii = (offset>>4)*5;
        return offset<<7;
      }

      case 1: //Multi-run
      {
        lastKey = 0;
        int ii = (offset>>2)*5;
        if((cacheTable[ii] & (byte)(1<<(4+(offset&3)))) != 0) requiredSize[0] = (256);
        else requiredSize[0] = 0;
        requiredSize[0] += (cacheTable[ii+(offset&0x03)+1]&0xFF) + 1;

        return offset<<9;
      }
      case 4:
        lastKey = 0;
        return offset<<8;

      case 3: //Undefined feature
        lastKey = 0;
        Log.assertTrue(false);
        return -1;
      default://Undefined feature
        Log.assertTrue(false);
        return -1;
    }
  }
}
