package com.pelvaro.client.module.virtualdriver.thinwire;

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

/**
 * Virtual driver that displays Thinwire data.
 */
public final class ThinwireVirtualDriver implements VirtualDriver, Paintable,
   MouseListener, MouseMotionListener, Runnable, ImageProducer, TimerUser,
   UiResources, ModeChangeListener, KeyListener
{
   private int stride = 1;
   private VirtualChannel orderStream;
   private static final long flushDelayMs = 500L;
   private boolean dcReadOnly = false;
   private boolean hide = false;
   byte[] frameBuffer;
   private byte[] decodeBuffer = new byte[2048];
   private byte[] decodeBuffer2 = new byte[2048];
   private int[] pointerSrc = new int[2];
   byte[] cacheData;
   private static final int[] alignPadding;
   private byte[] bigBuffer = new byte[16384];
   private static final byte[][] PALETTE;
   private byte[][] bitmapPlanes = { new byte[256], new byte[256] };
   private byte lastByte;
   private byte originY;
   private int[] header1 = new int[2];
   private int[] cachedLength = new int[1];
   private int[] colorBuffer = new int[3];
   private Rectangle invalidRect = new Rectangle();
   private Rectangle clipRect2 = new Rectangle();
   private Rectangle blitRect = new Rectangle();
   private Rectangle clipRect = new Rectangle();
   Rectangle targetRect = new Rectangle();
   private Rectangle boundsRect = new Rectangle();
   private int[] clipEnumState = new int[1];

   /**
    * Decodes a bitmap order and draws it, or stores it in the bitmap cache
    * and then draws it from there.
    * drawMode 0 draws the whole bitmap, 1 draws a part of it given by
    * originMode, width, height, srcX and srcY, 2 draws it clipped.
    */
   private void decodeBitmap(int drawMode, int originMode, int width, int height, int srcX, int srcY)
         throws IOException {
      InputChannel stream = this.orderStream;
      int cacheOffset = -1;
      int cacheClass = 0;
      int cachedBytes = -1;
      int storeInCache = 0;
      int hasCacheHeader = 1;
      boolean monochrome = false;
      boolean fourBit = true;
      int chunked = 1;
      int customPalette = 0;
      boolean useColors = false;
      int cacheHandle = -1;
      byte[] drawBuffer = this.decodeBuffer2;
      byte[][] palettes = PALETTE;
      int sourceOffset = -1;
      colorBuffer[0] = 0;
      colorBuffer[1] = 0;
      readPosition(header1);
      int destX = header1[0] & 0x7ff;
      int destY = header1[1] & 0x3ff;
      if ((header1[1] & 0x800) != 0) {
         lastByte = stream.readByte();
         originY = stream.readByte();
      }
      int rop;
      // Tile code
      if ((header1[1] & 0x400) != 0) {
         rop = stream.readByte() & 0xff;
         if ((rop & 0xf) != (rop & 0xf0) >> 4) {
            readTileCode();
         }
      } else {
         rop = 204; // 0xCC: source copy
      }
      byte header = stream.readByte();
      int bitOffset;
      int bitmapWidth;
      int bitmapHeight;
      int rowBytes;
      int paddedRowBytes;
      if ((header & 0xc0) != 128) {
         if ((header & 0xc0) == 64) {
            storeInCache = 1;
         }
         stream.readFully(decodeBuffer, 0, 3);
         if ((header & 0x30) == 32) {
            // 8 bits per pixel
            fourBit = false;
            bitOffset = 0;
            if ((header & 1) == 1) {
               useColors = true;
               readColorBuffer(colorBuffer);
            }
            int widthHigh = (decodeBuffer[0] & 0x38) << 5;
            int heightHigh = (decodeBuffer[0] & 7) << 8;
            bitmapWidth = widthHigh | decodeBuffer[1] & 0xff;
            bitmapHeight = heightHigh | decodeBuffer[2] & 0xff;
            bitmapWidth++;
            rowBytes = bitmapWidth;
            bitmapHeight++;
            paddedRowBytes = rowBytes + alignPadding[rowBytes & 3];
         } else if ((header & 0x30) == 16) {
            // 4 bits per pixel
            if ((header & 3) != 0) {
               customPalette = 1;
               if ((header & 3) == 1) {
                  readCursorBitmap(stream, bitmapPlanes);
               }
            }
            bitOffset = (decodeBuffer[0] & 0x80) >> 7;
            int widthHigh = (decodeBuffer[0] & 0x38) << 5;
            int heightHigh = (decodeBuffer[0] & 7) << 8;
            bitmapWidth = widthHigh | decodeBuffer[1] & 0xff;
            bitmapHeight = heightHigh | decodeBuffer[2] & 0xff;
            bitmapWidth++;
            bitmapHeight++;
            if (bitOffset == 0 && bitmapWidth == bitmapHeight && (bitmapWidth == 32 || bitmapWidth == 64)) {
               hasCacheHeader = 0;
            }
            int pixels = bitmapWidth + bitOffset;
            rowBytes = pixels + (pixels & 1) >> 1;
            paddedRowBytes = rowBytes + alignPadding[rowBytes & 3];
         } else {
            if ((header & 0x30) != 0) {
               return;
            }
            // 1 bit per pixel
            monochrome = true;
            bitOffset = (decodeBuffer[0] & 0xe0) >> 5;
            int widthHigh = (decodeBuffer[0] & 0x1c) << 6;
            int heightHigh = (decodeBuffer[0] & 3) << 8;
            bitmapWidth = widthHigh | decodeBuffer[1] & 0xff;
            bitmapHeight = heightHigh | decodeBuffer[2] & 0xff;
            bitmapWidth++;
            bitmapHeight++;
            int pixels = bitmapWidth + bitOffset;
            rowBytes = pixels / 8 + ((pixels & 7) + 7) / 8;
            paddedRowBytes = rowBytes;
         }
         if (hasCacheHeader != 0) {
            int totalBytes = paddedRowBytes * bitmapHeight;
            if (storeInCache != 0) {
               totalBytes += 8;
            }
            if (totalBytes <= 2048) {
               chunked = 0;
               if (totalBytes <= 512) {
                  cacheClass = 1;
               }
            }
         } else {
            chunked = 0;
            if (bitmapHeight == 32) {
               cacheClass = 1;
            }
         }
         int rowsLeft = bitmapHeight;
         int chunkIndex = 0;
         if (storeInCache == 0) {
            invalidRect.x = destX;
            invalidRect.y = destY;
            invalidRect.width = bitmapWidth;
            blitRect.x = bitOffset;
            blitRect.y = 0;
            blitRect.width = bitmapWidth;
            if (monochrome | fourBit) {
               drawBuffer = this.bigBuffer;
               if (customPalette != 0) {
                  palettes = bitmapPlanes;
               } else {
                  palettes = PALETTE;
               }
            } else {
               drawBuffer = this.decodeBuffer2;
            }
         }
         while (rowsLeft > 0) {
            int headerSize = 0;
            if (storeInCache != 0) {
               int cacheWord = stream.readUnsignedShort();
               if (chunkIndex == 0) {
                  cacheHandle = cacheWord;
                  cacheOffset = lpTWCacheWrite(cacheHandle, cacheClass, 0, cacheWord);
                  if (hasCacheHeader != 0) {
                     // 8-byte entry header: type flags, bit offset, height, padded row bytes, width
                     int flags = 0;
                     if (!monochrome) {
                        if (fourBit) {
                           flags = 1;
                        } else {
                           flags = 2;
                        }
                     }
                     if (cacheClass == 1) {
                        flags |= 4;
                     } else if (chunked != 0) {
                        flags |= 8;
                     }
                     cacheData[cacheOffset] = (byte) flags;
                     cacheData[cacheOffset + 1] = (byte) bitOffset;
                     cacheData[cacheOffset + 2] = (byte) bitmapHeight;
                     cacheData[cacheOffset + 3] = (byte) (bitmapHeight >> 8);
                     cacheData[cacheOffset + 4] = (byte) paddedRowBytes;
                     cacheData[cacheOffset + 5] = (byte) (paddedRowBytes >> 8);
                     cacheData[cacheOffset + 6] = (byte) bitmapWidth;
                     cacheData[cacheOffset + 7] = (byte) (bitmapWidth >> 8);
                     headerSize = 8;
                  }
                  if (!monochrome && !fourBit && paddedRowBytes > 2040) {
                     int nextChunkSize = stream.readUnsignedShort();
                     headerSize = 0;
                     chunkIndex++;
                     cacheOffset = lpTWCacheWrite(cacheHandle, cacheClass, 0, nextChunkSize);
                  }
               } else {
                  cacheOffset = lpTWCacheWrite(cacheHandle, cacheClass, 0, cacheWord);
               }
            }
            int lengthWord = stream.readUnsignedShort();
            int dataLength = lengthWord & 0xfff;
            int encoding = lengthWord >> 12;
            int decodedLength;
            if (dataLength > decodeBuffer.length || dataLength > this.decodeBuffer2.length) {
               throw new IOException("Bitmap data length " + dataLength + " exceeds buffer size");
            }
            if ((encoding & 8) > 0) {
               stream.readFully(decodeBuffer, 0, dataLength);
               if ((encoding & 7) > 0) {
                  int rows = (2048 - headerSize) / paddedRowBytes;
                  if (rows > rowsLeft) {
                     rows = rowsLeft;
                  }
                  int expectedLength = rows * rowBytes;
                  int expanded = decompress(dataLength, decodeBuffer, this.bigBuffer);
                  decompressBitmap(this.bigBuffer, 0, expanded, this.decodeBuffer2, 0, (encoding & 7) - 1, fourBit,
                        expectedLength);
                  decodedLength = expectedLength;
               } else {
                  decodedLength = decompress(dataLength, decodeBuffer, this.decodeBuffer2);
               }
            } else if ((encoding & 7) > 0) {
               int rows = (2048 - headerSize) / paddedRowBytes;
               if (rows > rowsLeft) {
                  rows = rowsLeft;
               }
               int expectedLength = rows * rowBytes;
               stream.readFully(decodeBuffer, 0, dataLength);
               decompressBitmap(decodeBuffer, 0, dataLength, this.decodeBuffer2, 0, (encoding & 7) - 1, fourBit,
                     expectedLength);
               decodedLength = expectedLength;
            } else {
               stream.readFully(this.decodeBuffer2, 0, dataLength);
               decodedLength = dataLength;
            }
            int rowsDecoded = decodedLength / rowBytes;
            if (storeInCache == 0) {
               invalidRect.height = rowsDecoded;
               blitRect.height = rowsDecoded;
               if (monochrome) {
                  expandMonoBitmap(this.decodeBuffer2, 0, rowBytes, blitRect, this.bigBuffer);
               } else if (fourBit) {
                  expandNibbleBitmap(this.decodeBuffer2, 0, rowBytes, blitRect, this.bigBuffer, palettes);
               }
               drawBlock(drawBuffer, 0, bitmapWidth, 0, 0, invalidRect, useColors, rop);
               addDirtyRect(invalidRect);
               invalidRect.y += rowsDecoded;
            } else {
               System.arraycopy(this.decodeBuffer2, 0, cacheData, cacheOffset + headerSize, decodedLength);
               cachedBytes = headerSize + decodedLength;
            }
            rowsLeft -= rowsDecoded;
            chunkIndex++;
         }
         if (storeInCache == 0) {
            if (colorBuffer[1] > 0) {
               flushColorBuffer(colorBuffer);
            }
            return;
         }
         finishedTWCacheWrite(cachedBytes);
      } else {
         // Bitmap taken from the cache
         if ((header & 0x20) == 32) {
            cacheClass = 1;
         }
         cacheHandle = ((header & 0xf) << 8) + (stream.readByte() & 0xff);
         if ((header & 0x10) == 16) {
            chunked = 0;
            hasCacheHeader = 0;
            if (cacheClass == 0) {
               bitmapHeight = 64;
               bitmapWidth = 64;
               paddedRowBytes = 32;
               rowBytes = 32;
               bitOffset = 0;
            } else {
               bitmapHeight = 32;
               bitmapWidth = 32;
               paddedRowBytes = 16;
               rowBytes = 16;
               bitOffset = 0;
            }
         } else {
            int entryOffset = lpTWCacheRead(cacheHandle, cacheClass, cachedLength, 0);
            byte flags = cacheData[entryOffset];
            if ((flags & 3) == 0) {
               monochrome = true;
            } else if ((flags & 3) == 2) {
               fourBit = false;
            }
            if ((flags & 4) == 4) {
               cacheClass = 1;
            }
            if ((flags & 8) == 0) {
               chunked = 0;
            }
            bitOffset = cacheData[entryOffset + 1] & 0xff;
            bitmapHeight = cacheData[entryOffset + 2] & 0xff | (cacheData[entryOffset + 3] & 0xff) << 8;
            paddedRowBytes = cacheData[entryOffset + 4] & 0xff | (cacheData[entryOffset + 5] & 0xff) << 8;
            bitmapWidth = cacheData[entryOffset + 6] & 0xff | (cacheData[entryOffset + 7] & 0xff) << 8;
            if (monochrome) {
               int pixels = bitmapWidth + bitOffset;
               rowBytes = pixels / 8 + ((pixels & 7) + 7) / 8;
            } else if (fourBit) {
               int pixels = bitmapWidth + bitOffset;
               rowBytes = pixels + (pixels & 1) >> 1;
            } else {
               rowBytes = bitmapWidth;
            }
         }
         if (!monochrome) {
            if (fourBit) {
               byte paletteHeader = stream.readByte();
               if ((paletteHeader & 0xc0) != 0) {
                  customPalette = 1;
                  if ((paletteHeader & 0xc0) == 64) {
                     readCursorBitmap(stream, bitmapPlanes);
                  }
               }
            } else {
               readColorBuffer(colorBuffer);
               if (colorBuffer[0] == 1) {
                  useColors = true;
               }
            }
         }
      }
      int rowsLeft = bitmapHeight;
      int firstChunkRows;
      int rowsPerChunk;
      int lastChunkRows;
      if (chunked == 0) {
         firstChunkRows = rowsLeft;
         rowsPerChunk = 0;
         lastChunkRows = 0;
      } else {
         int headerBytes;
         if (hasCacheHeader != 0) {
            headerBytes = 8;
         } else {
            headerBytes = 0;
         }
         firstChunkRows = (2048 - headerBytes) / paddedRowBytes;
         rowsPerChunk = 2048 / paddedRowBytes;
         lastChunkRows = (rowsLeft - firstChunkRows) % rowsPerChunk;
         if (lastChunkRows == 0) {
            lastChunkRows = rowsPerChunk;
         }
      }
      if (!monochrome && fourBit) {
         if (customPalette != 0) {
            palettes = bitmapPlanes;
         } else {
            palettes = PALETTE;
         }
      }
      int sourceStride = bitmapWidth;
      if (drawMode == 0) {
         srcX = 0;
      } else if (drawMode == 1) {
         switch (originMode) {
            case 4:
               srcX = bitmapWidth - width;
               srcY = bitmapHeight - height;
               break;
            case 5:
               srcX = 0;
               srcY = bitmapHeight - height;
               break;
            case 6:
               srcX = bitmapWidth - width;
               srcY = 0;
               break;
            default:
               break;
         }
         if (height == bitmapHeight) {
            drawMode = 0;
            bitmapWidth = width;
         }
      }
      if (drawMode == 0) {
         int chunkIndex = 0;
         if (firstChunkRows == 0) {
            chunkIndex = 1;
         }
         invalidRect.x = destX;
         invalidRect.y = destY;
         invalidRect.width = bitmapWidth;
         invalidRect.height = bitmapHeight;
         clipRect2.x = destX;
         clipRect2.width = bitmapWidth;
         blitRect.x = bitOffset + srcX;
         blitRect.y = 0;
         blitRect.width = bitmapWidth;
         clipRect.y = 0;
         clipRect.width = bitmapWidth;
         byte[] source;
         if (monochrome | fourBit) {
            clipRect.x = 0;
            sourceStride = bitmapWidth;
            source = this.bigBuffer;
            sourceOffset = 0;
         } else {
            clipRect.x = bitOffset + srcX;
            source = cacheData;
         }
         while (rowsLeft > 0) {
            int entryOffset = lpTWCacheRead(cacheHandle, cacheClass, cachedLength, chunkIndex);
            int entryLength = cachedLength[0];
            int chunkRows;
            if (chunkIndex == 0) {
               chunkRows = firstChunkRows;
               if (hasCacheHeader != 0) {
                  entryOffset += 8;
                  entryLength -= 8;
               }
            } else if (entryLength == 0) {
               chunkRows = rowsPerChunk;
            } else {
               chunkRows = lastChunkRows;
            }
            if (source == cacheData) {
               sourceOffset = entryOffset;
            }
            blitRect.height = chunkRows;
            clipRect.height = chunkRows;
            clipRect2.height = chunkRows;
            clipRect2.y = destY;
            if (monochrome) {
               expandMonoBitmap(cacheData, entryOffset, rowBytes, blitRect, this.bigBuffer);
            } else if (fourBit) {
               expandNibbleBitmap(cacheData, entryOffset, rowBytes, blitRect, this.bigBuffer, palettes);
            }
            drawBlock(source, sourceOffset, sourceStride, clipRect.x, 0, clipRect2, useColors, rop);
            destY += chunkRows;
            rowsLeft -= chunkRows;
            chunkIndex++;
         }
         addDirtyRect(invalidRect);
         if (colorBuffer[1] > 0) {
            flushColorBuffer(colorBuffer);
         }
         return;
      }
      // Partial or clipped drawing; state 7 ends the clip rectangle enumeration
      clipEnumState[0] = 0;
      while (clipEnumState[0] != 7) {
         if (drawMode == 2) {
            nextClipRect(clipEnumState, invalidRect);
            blitRect.x = invalidRect.x - destX + srcX + bitOffset;
            blitRect.y = invalidRect.y - destY + srcY;
            blitRect.width = invalidRect.width;
            blitRect.height = invalidRect.height;
         } else {
            invalidRect.x = destX;
            invalidRect.y = destY;
            invalidRect.width = width;
            invalidRect.height = height;
            blitRect.x = srcX + bitOffset;
            blitRect.y = srcY;
            blitRect.width = invalidRect.width;
            blitRect.height = invalidRect.height;
            clipEnumState[0] = 7;
         }
         clipRect2.x = invalidRect.x;
         clipRect2.width = invalidRect.width;
         int chunkIndex;
         int rowInChunk;
         int chunkRows;
         if (blitRect.y < firstChunkRows) {
            chunkIndex = 0;
            rowInChunk = blitRect.y;
            chunkRows = firstChunkRows - rowInChunk;
            if (invalidRect.height < chunkRows) {
               chunkRows = invalidRect.height;
            }
         } else {
            chunkIndex = (blitRect.y - firstChunkRows) / rowsPerChunk + 1;
            rowInChunk = (blitRect.y - firstChunkRows) % rowsPerChunk;
            chunkRows = rowsPerChunk - rowInChunk;
            if (invalidRect.height < chunkRows) {
               chunkRows = invalidRect.height;
            }
         }
         int clipRowsLeft = invalidRect.height;
         int destRow = invalidRect.y;
         clipRect.width = blitRect.width;
         byte[] source;
         if (monochrome | fourBit) {
            clipRect.x = 0;
            clipRect.y = 0;
            sourceStride = blitRect.width;
            source = this.bigBuffer;
            sourceOffset = 0;
         } else {
            clipRect.x = bitOffset + blitRect.x;
            source = cacheData;
         }
         while (clipRowsLeft > 0) {
            int entryOffset = lpTWCacheRead(cacheHandle, cacheClass, cachedLength, chunkIndex);
            if (chunkIndex == 0 && hasCacheHeader != 0) {
               entryOffset += 8;
            }
            blitRect.y = rowInChunk;
            blitRect.height = chunkRows;
            clipRect.height = chunkRows;
            clipRect2.y = destRow;
            clipRect2.height = chunkRows;
            if (source == cacheData) {
               sourceOffset = entryOffset;
               clipRect.y = rowInChunk;
            }
            if (monochrome) {
               expandMonoBitmap(cacheData, entryOffset, rowBytes, blitRect, this.bigBuffer);
            } else if (fourBit) {
               expandNibbleBitmap(cacheData, entryOffset, rowBytes, blitRect, this.bigBuffer, palettes);
            }
            drawBlock(source, sourceOffset, sourceStride, clipRect.x, clipRect.y, clipRect2, useColors, rop);
            clipRowsLeft -= chunkRows;
            if (clipRowsLeft > 0) {
               destRow += chunkRows;
               chunkIndex++;
               rowInChunk = 0;
               if (rowsPerChunk < clipRowsLeft) {
                  chunkRows = rowsPerChunk;
                  continue;
               }
               chunkRows = clipRowsLeft;
            }
         }
         addDirtyRect(invalidRect);
      }
      if (colorBuffer[1] > 0) {
         flushColorBuffer(colorBuffer);
      }
   }

   private void decodeZeroRect() throws IOException {
      decodeBitmap(0, 0, 0, 0, 0, 0);
   }

   private void decodeScrolledBitmap() throws IOException {
      InputChannel orderStream = this.orderStream;
      int srcX = -1;
      int srcY = -1;
      readPosition(header1);
      int rectMode = (header1[0] & 0x800) >> 9 | header1[1] >> 10;
      int width = (header1[0] & 0x7ff) + 1;
      int height = (header1[1] & 0x3ff) + 1;
      switch (rectMode) {
         case 0:
            readPosition(header1);
            srcX = header1[0];
            srcY = header1[1];
            break;
         case 1:
            srcX = orderStream.readUnsignedShort();
            srcY = 0;
            break;
         case 2:
            srcX = 0;
            srcY = orderStream.readUnsignedShort();
            break;
         case 3:
            srcX = 0;
            srcY = 0;
            break;
         default:
            break;
      }
      decodeBitmap(1, rectMode, width, height, srcX, srcY);
   }

   private void decodeCopyRect() throws IOException {
      readPosition(header1);
      decodeBitmap(2, 0, 0, 0, header1[0], header1[1]);
   }

   private void readUpdateRect() throws IOException {
      int rop = orderStream.readByte() & 0xff;
      if ((rop & 0xf) != rop >> 4) {
         readTileCode();
      }
      int packed = readPackedPosition();
      int x = packed >> 10 & 0x7ff;
      int y = packed & 0x3ff;
      readDimensions(packed >> 21, pointerSrc);
      targetRect.x = x;
      targetRect.y = y;
      targetRect.width = pointerSrc[0];
      targetRect.height = pointerSrc[1];
      if (acceptUpdate(targetRect, rop, true)) {
         addDirtyRect(targetRect);
      }
   }

   /**
    * Redraws the target rectangle from the frame buffer, with the source
    * rectangle giving the frame buffer position.
    */
   private void redrawUncovered(Rectangle s, Rectangle d, int rop) {
      byte[] image = this.frameBuffer;
      if (s.intersects(d) && (s.x <= d.x || s.y <= d.y)) {
         Rectangle r = s.intersection(d);
         byte[] overlapPixels = new byte[r.width * r.height];
         for (int row = 0; row < r.height; row++) {
            System.arraycopy(image, (r.y + row) * stride + r.x, overlapPixels, row * r.width, r.width);
         }
         drawBlock(overlapPixels, 0, r.width, 0, 0, r, false, rop);
         if (s.x == d.x) {
            if (s.y != d.y) {
               if (s.y > d.y) {
                  boundsRect.x = d.x;
                  boundsRect.y = d.y + r.height;
                  boundsRect.width = d.width;
                  boundsRect.height = d.height - r.height;
                  drawBlock(image, 0, stride, s.x, s.y + r.height, boundsRect, false, rop);
               } else {
                  boundsRect.x = d.x;
                  boundsRect.y = d.y;
                  boundsRect.width = d.width;
                  boundsRect.height = d.height - r.height;
                  drawBlock(image, 0, stride, s.x, s.y, boundsRect, false, rop);
               }
            }
         } else if (s.x > d.x) {
            if (s.y == d.y) {
               boundsRect.x = d.x + r.width;
               boundsRect.y = d.y;
               boundsRect.width = d.width - r.width;
               boundsRect.height = d.height;
               drawBlock(image, 0, stride, s.x + r.width, s.y, boundsRect, false, rop);
            } else if (s.y > d.y) {
               boundsRect.x = d.x;
               boundsRect.y = d.y + r.height;
               boundsRect.width = d.width;
               boundsRect.height = d.height - r.height;
               drawBlock(image, 0, stride, s.x, s.y + r.height, boundsRect, false, rop);
               boundsRect.setBounds(d.x + r.width, d.y, d.width - r.width, r.height);
               drawBlock(image, 0, stride, s.x + r.width, s.y, boundsRect, false, rop);
            } else {
               boundsRect.x = d.x;
               boundsRect.y = d.y;
               boundsRect.width = d.width;
               boundsRect.height = d.height - r.height;
               drawBlock(image, 0, stride, s.x, s.y, boundsRect, false, rop);
               boundsRect.setBounds(d.x + r.width, d.y + d.height - r.height, d.width - r.width, r.height);
               drawBlock(image, 0, stride, s.x + r.width, s.y + s.height - r.height, boundsRect, false, rop);
            }
         } else if (s.y == d.y) {
            boundsRect.x = d.x;
            boundsRect.y = d.y;
            boundsRect.width = d.width - r.width;
            boundsRect.height = d.height;
            drawBlock(image, 0, stride, s.x, s.y, boundsRect, false, rop);
         } else if (s.y > d.y) {
            boundsRect.x = d.x;
            boundsRect.y = d.y + r.height;
            boundsRect.width = d.width;
            boundsRect.height = d.height - r.height;
            drawBlock(image, 0, stride, s.x, s.y + r.height, boundsRect, false, rop);
            boundsRect.setBounds(d.x, d.y, d.width - r.width, r.height);
            drawBlock(image, 0, stride, s.x, s.y, boundsRect, false, rop);
         } else {
            boundsRect.x = d.x;
            boundsRect.y = d.y;
            boundsRect.width = d.width;
            boundsRect.height = d.height - r.height;
            drawBlock(image, 0, stride, s.x, s.y, boundsRect, false, rop);
            boundsRect.setBounds(d.x, d.y + d.height - r.height, d.width - r.width, r.height);
            drawBlock(image, 0, stride, s.x, s.y + s.height - r.height, boundsRect, false, rop);
         }
      } else {
         drawBlock(image, 0, stride, s.x, s.y, d, false, rop);
      }
      addDirtyRect(d);
   }
}
