package com.pelvaro.client.module.virtualdriver.thinwire;

import com.pelvaro.client.Log;
import com.pelvaro.client.TimerUser;
import com.pelvaro.client.UiResources;
import com.pelvaro.client.Ui.CanvasHost;
import com.pelvaro.client.Ui.Paintable;
import com.pelvaro.client.module.InputChannel;
import com.pelvaro.client.module.virtualdriver.VirtualDriver;
import com.pelvaro.client.module.winstation.ModeChangeListener;
import com.pelvaro.client.module.winstation.VirtualChannel;
import com.pelvaro.client.module.winstation.WinStation;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.IOException;

/** This virtual driver maintains the frame buffer for a session 
 * and processes the received screen updates.
*/
public final class ThinwireVirtualDriver
    implements VirtualDriver, Paintable, MouseListener, MouseMotionListener, Runnable,
               ImageProducer, TimerUser, UiResources, ModeChangeListener, KeyListener
{

    private CanvasHost display;
    private WinStation channelSink;

    // Frame buffer
    private int stride = 1;
    private int screenHeight = 1;

    private VirtualChannel orderStream;
    private CommandChannel commandChannel;

    // Private frame buffer
    byte[] frameBuffer;
    private int bitmapWidth;
    private int bitmapHeight;
    private byte[] paletteRed = new byte[256];
    private byte[] paletteGreen = new byte[256];
    private byte[] paletteBlue = new byte[256];

    // These are scratch buffers
    private byte decodeBuffer[] = new byte[2048];
    private byte decodeBuffer2[] = new byte[2048];

    private ColorModel colorModel;

    private int baseX, baseY;

    /**
     * One saved offset pair for each color cache slot, 0 to 7.
     */
    private int rectOffsets[] = new int[8];
    private int rectSizes[] = new int[8];
    private byte[] hline = new byte[128];
    private int pointerDst[] = new int[2];

    // Memory shared by the tile, bitmap and palette caches
    byte[] cacheData;

    private int[] headerFields = new int[2];
    /**
     * The counter value that ends a rectangle list.
     */
    private final static int LAST_RECTANGLE = 0x07;
    private int[] rectCounter = new int[1];

    private Rectangle sourceRect = new Rectangle();
    private Rectangle targetRect2 = new Rectangle();
    private Rectangle overlayRect = new Rectangle();

    // Cache lengths
    int[] cacheLength = new int[1];

    private InputHandler inputHandler = new InputHandler(this);

    private byte[] colorTemp = new byte[3];

    int activeCursorId = -1;

    Color foreground = Color.white;
    private int backgroundIndex = -1;
    private Color background = Color.white;

    /** Process a copy order for one region or for a list of rectangles */
    private void processUpdate()
         throws IOException
    {
        InputChannel input = orderStream;
        readPosition(headerFields);
        int xPos = headerFields[0] & 0x7FF;
        int yPos = headerFields[1] & 0x7FF;
        // With bit 0x800 of y clear, the area goes through redrawUncovered with flags from the
        // stream; with it set, the area is a plain copy. Bit 0x800 of x chooses between one area
        // at a packed position (clear) and a rectangle list (set).
        if ((headerFields[1] & 0x800) == 0)
        {
            int flags = input.readByte() & 0xff;
            // When the two nibbles of the flags differ, a tile code follows and must be consumed
            // before the next position.
            if ((flags & 0x0f) != ((flags & 0xf0) >> 4))
            {
                readTileCode();
            }
            if ((headerFields[0] & 0x800) == 0)
            {
                // In packed form y has only 10 bits (0 to 1023) and x has 11; the top 3 bits tell
                // readDimensions how to read width and height.
                int numeric = readPackedPosition();
                int recipientX = (numeric >> 10) & 0x7FF;
                int recipientY = numeric & 0x3FF;
                readDimensions(numeric >> 21, pointerDst);
                int xAdvance = recipientX - xPos;
                int yAdvance = recipientY - yPos;
                targetRect2.x = xPos;
                targetRect2.y = yPos;
                targetRect2.width = pointerDst[0];
                targetRect2.height = pointerDst[1];
                overlayRect.x = recipientX;
                overlayRect.y = recipientY;
                overlayRect.width = pointerDst[0];
                overlayRect.height = pointerDst[1];
                redrawUncovered(targetRect2, overlayRect, flags);
                return;
            }
            readPosition(headerFields);
            int recipientX = headerFields[0] & 0xfff;
            int recipientY = headerFields[1] & 0xfff;
            int xAdvance = recipientX - xPos;
            int yAdvance = recipientY - yPos;
            rectCounter[0] = 0;
            // The list ends only when readRectangle leaves LAST_RECTANGLE in the counter, which is
            // why it is reset to 0 first.
            while (rectCounter[0] != LAST_RECTANGLE)
            {
                readRectangle(rectCounter, sourceRect);
                // Each rectangle read is a destination; its source lies the advance back.
                targetRect2.x = sourceRect.x - xAdvance;
                targetRect2.y = sourceRect.y - yAdvance;
                targetRect2.width = sourceRect.width;
                targetRect2.height = sourceRect.height;
                redrawUncovered(targetRect2, sourceRect, flags);
            }
            return;
        }
        int flags = 204;
        if ((headerFields[0] & 0x800) == 0)
        {
            int numeric = readPackedPosition();
            int recipientX = (numeric >> 10) & 0x7FF;
            int recipientY = numeric & 0x3FF;
            int dimensionType = numeric >> 21;
            readDimensions(dimensionType, pointerDst);
            moveRegion(xPos, yPos, pointerDst[0], pointerDst[1], recipientX - xPos, recipientY - yPos);
            overlayRect.x = recipientX;
            overlayRect.y = recipientY;
            overlayRect.width = pointerDst[0];
            overlayRect.height = pointerDst[1];
            markDirty(overlayRect);
            return;
        }
        readPosition(headerFields);
        int recipientX = headerFields[0] & 0x07FF;
        int recipientY = headerFields[1] & 0x07FF;
        int xAdvance = recipientX - xPos;
        int yAdvance = recipientY - yPos;
        rectCounter[0] = 0;
        while (rectCounter[0] != LAST_RECTANGLE)
        {
            readRectangle(rectCounter, sourceRect);
            // Only the destination, sourceRect, is marked dirty.
            moveRegion(sourceRect.x - xAdvance, sourceRect.y - yAdvance, sourceRect.width, sourceRect.height, xAdvance, yAdvance);
            markDirty(sourceRect);
        }
    }

    private void moveRegion(int sourceEdge, int srcPaneY, int width, int paneHeight, int recipientXOffset, int recipientYOffset)
    {
        byte[] raster = frameBuffer;
        // Both source and destination must lie in the frame buffer. If either does not, nothing is
        // copied and no error is raised, though callers still mark the destination dirty.
        if (!regionFits(sourceEdge, srcPaneY, width, paneHeight)
            || !regionFits(sourceEdge + recipientXOffset, srcPaneY + recipientYOffset, width, paneHeight))
        {
            return;
        }
        // Copy rows in an order that does not overwrite rows still to be copied
        if (recipientYOffset <= 0)
        {
            for (int i = 0; i < paneHeight; i++)
            {
                // Overlap within one row needs no care, since System.arraycopy copies as if
                // through a temporary array.
                System.arraycopy(raster, sourceEdge + (srcPaneY + i) * stride, raster,
                    sourceEdge + recipientXOffset + (srcPaneY + recipientYOffset + i) * stride, width);
            }
            return;
        }
        // The destination is lower than the source, so start at the last row.
        for (int i = paneHeight - 1; i >= 0; i--)
        {
            System.arraycopy(raster, sourceEdge + (srcPaneY + i) * stride, raster,
                sourceEdge + recipientXOffset + (srcPaneY + recipientYOffset + i) * stride, width);
        }
    }

    private void selectEncoding(byte[] paletteIndices, byte[] intensities)
    {
        int areaCode = 0;
        // Compute a simple bin value
        for (int byteOffset = 24; byteOffset < 96; byteOffset += 4)
        {
            areaCode += intensities[byteOffset] + intensities[byteOffset + 1] + intensities[byteOffset + 3];
        }
        int i;
        // Each known sum maps to a cursor type for the display. Any other sum falls back to 12,
        // the same as 225.
        switch (areaCode)
        {
            case -1133:
            case -185:
            case -115:
            case -99:
            case -71:
            case 69:
            case 79:
            case 174:
            case 262:
            case 270:
            case 353:
            case 555:
                i = 0;
                break;
            case -1037:
                i = 4;
                break;
            case -1011:
                i = 10;
                break;
            case -967:
                i = 8;
                break;
            case -959:
            case 296:
            case 854:
                i = 3;
                break;
            case -886:
            case -93:
            case 184:
            case 383:
            case 412:
                i = 1;
                break;
            case -864:
                i = 6;
                break;
            case -738:
            case 85:
            case 338:
            case 349:
            case 610:
                i = 0;
                break;
            case -528:
                i = 9;
                break;
            case -400:
            case -214:
            case -158:
            case -19:
            case 2:
            case 10:
            case 130:
            case 131:
            case 135:
            case 154:
            case 231:
            case 540:
            case 584:
            case 690:
                i = 13;
                break;
            case -368:
                i = 2;
                break;
            case -293:
                i = 11;
                break;
            case -205:
                i = 5;
                break;
            case -132:
                i = 7;
                break;
            case -13:
            case 133:
            case 136:
            case 323:
            case 392:
            case 450:
            case 506:
            case 590:
                i = 3;
                break;
            case 15:
            case 446:
                i = 1;
                break;
            case 42:
            case 43:
            case 317:
                i = 2;
                break;
            case 225:
                i = 12;
                break;
            default:
                i = 12;
                break;
        }
        display.setCursorType(i);
    }

    private void decodeBitmap()
        throws IOException
    {
        InputChannel input = orderStream;
        boolean color = true;
        boolean rightMargin = true;
        boolean bitmapMask = false;
        boolean truncated = false;
        boolean huffman = false;
        boolean externalCompressionExtended = false;
        boolean topMargin = false;
        int cachedToggle = -1;

        input.readFully(decodeBuffer, 0, 1);
        // Order header bits: 0x80 ends the order after this byte, 0x40 marks monochrome, 0x20
        // brings two offset bytes, and 0x10 and 0x08 read and write the cache. Bit 0x02 matters
        // only for monochrome, and the low three bits only for color.
        if ((decodeBuffer[0] & 0x80) > 0)
        {
            // Do nothing.
            return;
        }

        if ((decodeBuffer[0] & 0x40) > 0)
            color = false;

        if ((decodeBuffer[0] & 0x20) > 0)
            bitmapMask = true;

        // Read from the cache
        if ((decodeBuffer[0] & 0x10) > 0)
            truncated = true;

        // Write into the cache
        if ((decodeBuffer[0] & 0x8) > 0)
            huffman = true;

        if (!color)
        {
            if ((decodeBuffer[0] & 0x02) > 0)
                rightMargin = false;
        }
        else if (huffman | truncated)
        {
            // Color, let's get the cache index for this bitmap
            cachedToggle = decodeBuffer[0] & 0x07;
        }

        if (bitmapMask)
        {
            input.readFully(decodeBuffer, 0, 2);
            baseX = decodeBuffer[0] & 0x1F;
            baseY = decodeBuffer[1] & 0x1F;
        }

        if (color)
        {
            if (!truncated)
            {
                input.readFully(decodeBuffer2, 0, 128);
                input.readFully(hline, 0, 128);
                if (huffman)
                {
                    rectOffsets[cachedToggle] = baseX;
                    rectSizes[cachedToggle] = baseY;

                    // A color entry is 256 bytes under cache type 4: the 128 bytes of
                    // decodeBuffer2, then the 128 of hline. The read path splits them the same
                    // way.
                    int i = lpTWCacheWrite(cachedToggle, 4, 256, 0);
                    System.arraycopy(decodeBuffer2, 0, cacheData, i, 128);
                    System.arraycopy(hline, 0, cacheData, i + 128, 128);
                    finishedTWCacheWrite(256);
                }
            }
            else
            {
                int sourceIndex = lpTWCacheRead(cachedToggle, 4, cacheLength, 0);
                System.arraycopy(cacheData, sourceIndex, decodeBuffer2, 0, 128);
                System.arraycopy(cacheData, sourceIndex + 128, hline, 0, 128);
                // A cached color bitmap brings back the offsets saved with it, unless this order
                // sent its own.
                if (!bitmapMask)
                {
                    baseX = rectOffsets[cachedToggle];
                    baseY = rectSizes[cachedToggle];
                }
            }
            selectEncoding(decodeBuffer2, hline);
            return;
        }

        if (truncated | huffman)
        {
            byte z1 = input.readByte();
            byte z2 = input.readByte();
            // Monochrome slots are 12 bits, 0 to 4095.
            cachedToggle = (z1 & 0x0F) << (8) | (z2 & 0xFF);
        }

        if (!truncated)
        {
            input.readFully(decodeBuffer2, 0, 128);
            if (huffman)
            {
                int i = lpTWCacheWrite(cachedToggle, 2, 128, 0);
                System.arraycopy(decodeBuffer2, 0, cacheData, i, 128);
                finishedTWCacheWrite(128);
            }
        }
        else
        {
            int sourceIndex = lpTWCacheRead(cachedToggle, 2, cacheLength, 0);
            System.arraycopy(cacheData, sourceIndex, decodeBuffer2, 0, 128);
        }
        // This second flag byte is for the pixel data: 0x80 reads it from the cache, 0x40 writes
        // it there.
        int n = input.readByte() & 0xFF;
        if ((n & 0x80) == 0x80)
            externalCompressionExtended = true;

        if ((n & 0x40) == 0x40)
            topMargin = true;

        if (externalCompressionExtended | topMargin)
        {
            cachedToggle = (n & 0x0F) | (input.readByte() & 0xFF);
        }
        int cacheType;
        // With header bit 0x02 clear, the pixels are 4 bit and take 512 bytes; with it set, they
        // are 8 bit palette indices and take 1024 bytes. Either way there are 1024 pixels, which
        // reduce to the 128 mask bytes below.
        if (rightMargin)
        {
            cacheType = 1;
            cacheLength[0] = 512;
        }
        else
        {
            cacheType = 0;
            cacheLength[0] = 1024;
        }

        if (!externalCompressionExtended)
        {
            input.readFully(decodeBuffer, 0, cacheLength[0]);
            if (topMargin)
            {
                int i = lpTWCacheWrite(cachedToggle, cacheType, cacheLength[0], cachedToggle);

                // Header in front of the cached pixel data
                if (rightMargin)
                    cacheData[i] = 5;
                else
                    cacheData[i] = 2;
                cacheData[i + 1] = 0;
                cacheData[i + 2] = 32;
                cacheData[i + 3] = 0;
                if (rightMargin)
                {
                    cacheData[i + 4] = 16;
                    cacheData[i + 5] = 0;
                }
                else
                {
                    cacheData[i + 4] = 32;
                    cacheData[i + 5] = 0;
                }
                cacheData[i + 6] = 32;
                cacheData[i + 7] = 0;
                System.arraycopy(decodeBuffer, 0, cacheData, i + 8, cacheLength[0]);
                finishedTWCacheWrite(cacheLength[0]);
            }
        }
        else
        {
            int sourceIndex = lpTWCacheRead(cachedToggle, cacheType, cacheLength, 0);
            System.arraycopy(cacheData, sourceIndex, decodeBuffer, 0, cacheLength[0]);
        }

        // Reduce the pixel data to a one bit mask, eight pixels per byte
        if (rightMargin)
        {
            for (int i = 0; i < 128; i++)
            {
                int val = 0;
                for (int j = 0; j < 4; j++)
                {
                    val <<= 1;
                    int high = decodeBuffer[(i << 2) + j] & 0xF0;
                    // A 4 bit pixel sets its mask bit when bit 3 is on, except for values 9 and
                    // 12. Byte 0xF8 gives bits 1 1; byte 0x9C gives 0 0.
                    if ((high & 0x80) == 0x80 && high != 0x90 && high != 0xc0)
                        val |= 0x01;

                    val <<= 1;
                    int low = decodeBuffer[(i << 2) + j] & 0x0F;
                    if ((low & 0x08) == 0x08 && low != 0x09 && low != 0x0c)
                        val |= 0x01;
                }
                hline[i] = (byte) val;
            }
        }
        else
        {
            for (int i = 0; i < 128; i++)
            {
                int val = 0;
                for (int j = 0; j < 8; j++)
                {
                    val <<= 1;
                    int index = decodeBuffer[(i << 3) + j] & 0xFF;
                    // The weighted brightness (2R + 5G + B) / 8 must exceed 128. Entry (200, 200,
                    // 200) gives 200 and sets the bit; (128, 128, 128) gives exactly 128 and does
                    // not. The mask therefore depends on the palette loaded before this order.
                    if ((2 * (paletteRed[index] & 0xFF) + (paletteBlue[index] & 0xFF) + 5 * (paletteGreen[index] & 0xFF)) / 8 > 128)
                        val |= 0x01;
                }
                hline[i] = (byte) val;
            }
        }
        // hline now holds the mask in place of whatever it held before, and selectEncoding keys on
        // it.
        selectEncoding(decodeBuffer2, hline);
    }

    private void decodeRectUpdates()
         throws IOException
    {
        int flag = orderStream.readByte() & 0xff;
        if ((flag & 0x0F) != (flag >> 4))
        {
            readTileCode();
        }
        rectCounter[0] = 0;
        while (rectCounter[0] != LAST_RECTANGLE)
        {
            readRectangle(rectCounter, targetRect2);
            // Only rectangles that fillRectangle reports as drawn are marked dirty.
            if (fillRectangle(targetRect2, flag, true))
                markDirty(targetRect2);
        }
    }

    /** Store a screen area in the tile cache, split over several cache chunks */
    private void decodeTiles()
         throws IOException
    {
        InputChannel input = orderStream;
        int nextChunk = 0;
        byte hVal = input.readByte();
        // The cache handle is 12 bits. Bits 0x30 of the same byte are bits 8 and 9 of the height.
        int cacheIndex = (hVal & 0x0F) << 8;
        int tileMode = (hVal & 0x30) << 4;
        int cacheHandle = cacheIndex | (input.readByte() & 0xFF);

        byte dimensions = input.readByte();
        // This byte holds high bits: 3 for x (up to 2047), 2 for y (up to 1023) and 3 for width.
        int octants = (dimensions & 0x07) << 8;
        int quadrants = (dimensions & 0x18) << 5;
        int halves = (dimensions & 0xE0) << 3;

        int paneX = octants | input.readByte() & 0xFF;
        int paneY = quadrants | input.readByte() & 0xFF;
        int paneHeight = tileMode | input.readByte() & 0xFF;
        int paneWidth = halves | input.readByte() & 0xFF;
        // Both are sent minus one, so the largest area is 1024 rows by 2048 columns.
        paneHeight++;
        paneWidth++;

        int numTiles = input.readByte() & 0xFF | (input.readByte() & 0xFF) << 8;
        // The count is little-endian and also sent minus one, giving 1 to 65536.
        numTiles++;

        if (!regionFits(paneX, paneY, paneWidth, paneHeight))
            throw new IOException("Tile area outside the frame buffer");

        // The first chunk holds a 32 byte header in front of the rows
        int firstSlice = 2016 / paneWidth;
        // Chunks are 2048 bytes and hold whole rows only. Width 100 gives 20 rows in the first
        // chunk (2032 bytes with the header) and 20 in each later one; width 640 gives 3 and 3.
        int tilesPerSlice = 2048 / paneWidth;
        int row = paneY;
        int remainingRows = paneHeight;
        int tile = 0;

        int dataOffset = lpTWCacheWrite(cacheHandle, 0, 0, cacheHandle);
        // Header layout, as little-endian 16 bit fields at offsets 0 to 12: x, y, height, width,
        // tile count, rows in the first chunk, rows per later chunk. blitFromCache reads the same
        // offsets.
        cacheData[dataOffset] = (byte)paneX;
        cacheData[dataOffset + 1] = (byte)(paneX >> 8);
        cacheData[dataOffset + 2] = (byte)paneY;
        cacheData[dataOffset + 2 + 1] = (byte)(paneY >> 8);
        cacheData[dataOffset + 4] = (byte)paneHeight;
        cacheData[dataOffset + 4 + 1] = (byte)(paneHeight >> 8);
        cacheData[dataOffset + 6] = (byte)paneWidth;
        cacheData[dataOffset + 6 + 1] = (byte)(paneWidth >> 8);
        cacheData[dataOffset + 8] = (byte)numTiles;
        cacheData[dataOffset + 8 + 1] = (byte)(numTiles >> 8);
        cacheData[dataOffset + 10] = (byte)firstSlice;
        cacheData[dataOffset + 10 + 1] = (byte)(firstSlice >> 8);
        cacheData[dataOffset + 12] = (byte)tilesPerSlice;
        cacheData[dataOffset + 12 + 1] = (byte)(tilesPerSlice >> 8);

        int z = firstSlice;
        int paneOffset = 32;
        byte[] raster = frameBuffer;
        while (numTiles > tile)
        {
            if (remainingRows > 0)
            {
                if (z > remainingRows)
                    z = remainingRows;
                remainingRows -= z;
                while (z > 0)
                {
                    System.arraycopy(raster, paneX + row * stride, cacheData, dataOffset + paneOffset, paneWidth);
                    z--;
                    row++;
                    paneOffset += paneWidth;
                }
                // The write is closed with the byte count of the chunk that holds the last row.
                if (remainingRows == 0)
                    finishedTWCacheWrite(paneOffset);
            }
            // Every tile except the last is followed by chunk ids. An odd tile brings three bytes:
            // the id for this chunk, plus the next even tile's id, whose upper bits are in the
            // high nibble of the first byte. The final odd tile brings only two bytes. Bytes 21 34
            // 56 give 0x134 now and 0x256 next.
            if (numTiles > ++tile)
            {
                if ((tile & 0x01) == 0)
                {
                    if (remainingRows > 0)
                        dataOffset = lpTWCacheWrite(cacheHandle, 0, 0, nextChunk);
                }
                else if (numTiles == tile + 1)
                {
                    // last tile expected
                    int yd = (input.readByte() & 0x0F) << 8 | input.readByte() & 0xFF;
                    // The id bytes are read even after all rows are stored, so the stream stays
                    // aligned for the next order.
                    if (remainingRows > 0)
                        dataOffset = lpTWCacheWrite(cacheHandle, 0, 0, yd);
                }
                else
                {
                    byte gg = input.readByte();
                    int yd = (gg & 0x0F) << 8;
                    int ve = (gg & 0xF0) << 4;
                    yd |= input.readByte() & 0xFF;
                    nextChunk = ve | (input.readByte() & 0xFF);
                    if (remainingRows > 0)
                        dataOffset = lpTWCacheWrite(cacheHandle, 0, 0, yd);
                }
            }
            // Later chunks have no header, so rows start at offset 0.
            paneOffset = 0;
            z = tilesPerSlice;
        }
    }

    private void blitFromCache()
        throws IOException
    {
        InputChannel input = orderStream;
        int chunk = 0;

        byte inputByte1 = input.readByte();
        // 0x80 in the first byte means a new position follows and overrides the stored one.
        int toggle = (inputByte1 & 0x0F) << 8 | input.readByte() & 0xFF;
        int offset = lpTWCacheRead(toggle, 0, cacheLength, 0);
        int x, y;
        // Extended data
        if ((inputByte1 & 0x80) == 0x80)
        {
            byte inputByte2 = input.readByte();
            int xHigh = (inputByte2 & 0x07) << 8;
            int yHigh = (inputByte2 & 0x18) << 5;
            x = xHigh | input.readByte() & 0xFF;
            y = yHigh | input.readByte() & 0xFF;
        }
        else
        {
            x = cacheData[offset] & 0xFF | (cacheData[offset + 1] & 0xFF) << 8;
            y = cacheData[offset + 2] & 0xFF | (cacheData[offset + 2 + 1] & 0xFF) << 8;
        }
        int height = cacheData[offset + 4] & 0xFF | (cacheData[offset + 4 + 1] & 0xFF) << 8;
        int width = cacheData[offset + 6] & 0xFF | (cacheData[offset + 6 + 1] & 0xFF) << 8;
        int firstSlice = cacheData[offset + 10] & 0xFF | (cacheData[offset + 10 + 1] & 0xFF) << 8;
        int tag = cacheData[offset + 12] & 0xFF | (cacheData[offset + 12 + 1] & 0xFF) << 8;

        // The check uses the current frame buffer, so a tile stored before a resize is rejected
        // rather than copied out of range.
        if (!regionFits(x, y, width, height))
            throw new IOException("Cached area outside the frame buffer");

        int slice = firstSlice;
        int remainingSlices = height;
        int y3 = y;
        // Skip the chunk header
        offset += 32;
        byte[] destBuffer = frameBuffer;
        while (remainingSlices > 0)
        {
            if (slice > remainingSlices)
                slice = remainingSlices;
            remainingSlices -= slice;
            while (slice > 0)
            {
                System.arraycopy(cacheData, offset, destBuffer, x + y3 * stride, width);
                offset += width;
                slice--;
                y3++;
            }
            if (remainingSlices > 0)
            {
                chunk++;
                // Later chunks are fetched by sequence number 1, 2, and so on, each holding tag
                // rows.
                offset = lpTWCacheRead(toggle, 0, cacheLength, chunk);
                slice = tag;
            }
        }

        sourceRect.x = x;
        sourceRect.y = y;
        sourceRect.width = width;
        sourceRect.height = height;
        markDirty(sourceRect);
    }

    private void sendCodeZero()
        throws IOException
    {
        commandChannel.sendCommand((byte)0x0);
    }

    private void sendCodeOne()
        throws IOException
    {
        commandChannel.sendCommand((byte)0x1);
    }

    private void sendCodeTwo()
        throws IOException
    {
        commandChannel.sendCommand((byte)0x2);
    }

    private void readFrameHeader()
         throws IOException
    {
        InputChannel input = orderStream;
        int j, i;
        i = 0;
        j = 0;
        input.readInt();
        input.skipBytes(1);

        int k = input.readUnsignedShort();
        int cacheBytes = input.readChar();
        input.readChar();
        input.readShort();
        input.skipBytes(2);

        int skipLen = input.readUnsignedShort();
        int pB = input.readUnsignedShort();
        input.skipBytes(skipLen - 20);

        // The last size pair in the list wins
        for (int x = 0; x < pB; x++)
        {
            i = input.readUnsignedShort();
            j = input.readUnsignedShort();
        }
        bitmapWidth = k;
        bitmapHeight = cacheBytes;

        // With no size pairs, resizeBuffers gets 0 and 0. The divisions truncate: 1024 gives 32,
        // and 8192 gives 4.
        resizeTileBuffer(k / 32);
        setCacheSize(cacheBytes / 2048);
        resizeBuffers(i, j);
    }

    private void flushOutput()
        throws IOException
    {
        commandChannel.flush();
    }

    private void readPalette()
        throws IOException
    {
        // Read in palette
        InputChannel input = orderStream;
        int toggle = -1;
        boolean externalCompression = false;
        boolean externalCompressionExtended = false;
        int numEntries = 0;
        int cacheType = -1;

        input.readFully(decodeBuffer, 0, 2);
        // Byte 0 is the first palette index to change. The top two bits of byte 1 are 01 to store
        // the entries in the cache and 10 to load them; any other value does neither.
        int i = decodeBuffer[0] & 0xFF;

        if ((decodeBuffer[1] & 0xc0) == 0x40)
            externalCompression = true;
        else if ((decodeBuffer[1] & 0xc0) == 0x80)
            externalCompressionExtended = true;
        if (externalCompression || externalCompressionExtended)
        {
            numEntries = input.readUnsignedShort();

            // The low two bits pick the cache type (0 gives 2, 1 gives 1, 2 gives 0; 3 is
            // invalid). Bits 4 and up are the slot.
            switch (numEntries & 3)
            {
                case 0:
                {
                    cacheType = 2;
                    break;
                }
                case 1:
                {
                    cacheType = 1;
                    break;
                }
                case 2:
                {
                    cacheType = 0;
                    break;
                }
                default:
                {
                    Log.assertTrue(false);
                    break;
                }
            }

            toggle = numEntries >> 4;
        }
        if (!externalCompressionExtended)
        {
            input.readFully(decodeBuffer, 0, 1);

            int count = decodeBuffer[0] & 0xFF;
            // The count is sent minus one, so there are 1 to 256 entries, at most 768 bytes.
            count++;
            int n = count * 3; // 3 values for each palette entry

            input.readFully(decodeBuffer, 0, n);

            // The check comes after the read, so a rejected palette still leaves the stream past
            // its data.
            if (i + count > 256)
                throw new IOException("Palette entries out of range");

            if (externalCompression)
            {
                int til = lpTWCacheWrite(toggle, cacheType, n + 2, toggle);

                // Palette header: entry count and format
                cacheData[til] = (byte)(count - 1);
                cacheData[til + 1] = 2;
                System.arraycopy(decodeBuffer, 0, cacheData, til + 2, n);
                finishedTWCacheWrite(0);
            }

            int til = 0;
            for (; count > 0; count--)
            {
                paletteRed[i] = decodeBuffer[til++];
                paletteGreen[i] = decodeBuffer[til++];
                paletteBlue[i] = decodeBuffer[til++];
                i++;
            }
        }
        else
        {
            int a = lpTWCacheRead(toggle, cacheType, new int[]
            {
                numEntries
            }, 0);
            int count = (cacheData[a] & 0xFF) + 1;
            if (i + count > 256)
                throw new IOException("Palette entries out of range");
            a += 2;
            for (; count > 0; count--)
            {
                paletteRed[i] = cacheData[a++];
                paletteGreen[i] = cacheData[a++];
                paletteBlue[i] = cacheData[a++];
                i++;
            }
        }

        // The model always covers all 256 entries; a negative transparent index means no entry is
        // transparent.
        colorModel = new IndexColorModel(8, 256, paletteRed, paletteGreen, paletteBlue, -1);

        // Refresh the foreground and background colors from the new palette
        if (activeCursorId >= 0)
        {
            foreground = new Color(paletteRed[activeCursorId] & 0xFF,
                paletteGreen[activeCursorId] & 0xFF, paletteBlue[activeCursorId] & 0xFF);
        }
        // An index of -1 leaves the color as it was.
        if (backgroundIndex >= 0)
        {
            background = new Color(paletteRed[backgroundIndex] & 0xFF,
                paletteGreen[backgroundIndex] & 0xFF, paletteBlue[backgroundIndex] & 0xFF);
        }
 
        inputHandler.paletteChanged();
    }

    void redraw()
    {
        try
        {
            // This asks for the whole frame buffer, stride by screenHeight. An IOException is
            // dropped.
            channelSink.sendPacket(0, 0, stride, screenHeight);
        }
        catch (IOException e)
        {
        }
    }

    private boolean regionFits(int x, int y, int width, int height)
    {
        // The sums are done in long so large values cannot wrap past the checks. Zero width or
        // height passes.
        if (frameBuffer == null || x < 0 || y < 0 || width < 0 || height < 0 || (long)x + width > stride)
            return false;
        // With stride 1024 and 786432 bytes, y 700 with height 68 fits exactly; height 69 does
        // not.
        return ((long)y + height) * stride <= frameBuffer.length;
    }

    private void readPosition(int[] return_)
        throws IOException
    {
        orderStream.readFully(colorTemp, 0, 3);
        // Three bytes carry two 12 bit values. The low byte of each value is sent whole, and byte
        // 2 holds the high nibbles: x in its top half, y in its bottom half. Bytes 34 12 A5 (hex)
        // give x = 0xA34 and y = 0x512. Callers treat bit 0x800 as a flag and keep the low 11
        // bits, so here x has its flag set and is 564, and y is 1298.
        return_[0] = (colorTemp[0] & 0xff) | ((colorTemp[2] & 0xf0) << 4);
        return_[1] = (colorTemp[1] & 0xff) | ((colorTemp[2] & 0x0f) << 8);
    }

    private int readPackedPosition()
        throws IOException
    {
        orderStream.readFully(colorTemp, 0, 3);
        // The three bytes are packed as byte 1, byte 0, byte 2 from high to low. Callers take y
        // from bits 0 to 9, x from bits 10 to 20 and a dimension type from bits 21 to 23. Bytes 90
        // 21 32 give 0x219032: y 50, x 100, type 1.
        return (colorTemp[2] & 0xff) | ((colorTemp[0] & 0xff) << 8)
            | ((colorTemp[1] & 0xff) << 16);
    }
}
