/*
 * Decodes run-coded 8bpp bitmaps, one byte per pixel. Besides pixelPos it tracks lastByte and
 * prevByte, two colours in play, and altState, set by bit 6 of each code. In alt state literals
 * are read from the stream. Otherwise literals alternate the two colours, and fills and copies add
 * one trailing pixel chosen from them, swapping the pair as needed. setupRuns must run first to
 * reset that state and size zeroRow.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import java.io.IOException;

/**
 * Engine for decoding 8bpp run-encoded bitmaps
 */
final class RunDecoder extends DecoderBase
{
    private static final byte INIT_BYTE = (byte)0x00;
    private static final byte INIT_MARK = (byte)0xff;

    private byte[] pixels;
    /**
     * Stands in for the row above while the first row is decoded; it is only ever replaced by a
     * longer array.
     */
    private byte[] zeroRow = new byte[0];
    private byte lastByte;
    private byte prevByte;
    private boolean altState;

    protected void setupRuns(int width, int height, OrderReader stream, byte[] pixels)
    {
        // A fresh image starts in alt state with last colour 0 and previous colour 0xff.
        altState = true;
        lastByte = INIT_BYTE;
        prevByte = INIT_MARK;

        super.start(width, height, 8, stream); // bitsPerPixel

        this.pixels = pixels;

        if (zeroRow.length < width) {
            zeroRow = new byte[width];
            for  (int x = 0; x < width; x++) {
                zeroRow[x] = INIT_BYTE;
            }
        }
    }

    protected void release()
    {
        super.release();
        pixels = null;
    }

    /**
     * In non-alt state nothing is read: the pixels alternate prevByte and lastByte, and an odd
     * count ends on prevByte and swaps the pair. With prev A and last B, count 3 writes A B A and
     * leaves prev B, last A. In alt state count bytes come from the stream, and the last two
     * become lastByte and prevByte.
     */
    protected void decodeLiteral(int count) throws IOException
    {
        try {
            if (!altState) {
                int pairCount = count >> 1;
                for  (int i = 0; i < pairCount; i++) {
                    pixels[pixelPos++] = prevByte;
                    pixels[pixelPos++] = lastByte;
                }
                if ((count & 1) != 0) {
                    byte tmp = prevByte;
                    pixels[pixelPos++] = tmp;
                    prevByte = lastByte;
                    lastByte = tmp;
                }
            }
            else if (count == 1) {
                byte value = stream.readByte();
                pixels[pixelPos++] = value;
                prevByte = lastByte;
                lastByte = value;
            }
            else {
                stream.readBytes(pixels, pixelPos, count);
                pixelPos += count;

                lastByte = pixels[pixelPos - 1];
                prevByte = pixels[pixelPos - 2];
            }
        }
        catch (IndexOutOfBoundsException ex) {
        }
    }

    protected final void fillRun(int count)
    {
        if (count == 0 || pixelPos >= pixelCount) {
            return;
        }

        int end = pixelPos + count;

        if (end > pixelCount) {
            end = pixelCount;
        }

        if (count < 20) {
            while (pixelPos < end) {
                pixels[pixelPos++] = lastByte;
            }
        }
        else {
            byte[] fillArray = BitmapContext.createFilledBytes(lastByte, 256);
            int fillLen = fillArray.length;
            int copyLen = (end < pixelPos + fillLen ? end - pixelPos : fillLen);
            System.arraycopy(fillArray, 0, pixels, pixelPos, copyLen);
            pixelPos += copyLen;
            int first = pixelPos - fillLen;
            while (pixelPos < end) {
                copyLen = (end < pixelPos + fillLen ? end - pixelPos : fillLen);
                System.arraycopy(pixels, first, pixels, pixelPos, copyLen);
                pixelPos  += copyLen;
                fillLen += copyLen;
            }
        }

        // In non-alt state one pixel of prevByte follows the run and the pair swaps, so the run
        // writes count + 1 pixels when room remains.
        if (!altState && pixelPos < pixelCount) {
            byte tmp = prevByte;
            prevByte = lastByte;
            lastByte = tmp;
            pixels[pixelPos++] = tmp;
        }
    }

    protected final void copyPrevious(int count)
    {
        int end = pixelPos + count;
        if (end > pixelCount) {
            end = pixelCount;
        }

        int prevPos = pixelPos - width;

        // On the first row the part above the image is taken from zeroRow, then copying carries on
        // from index 0.
        if (prevPos < 0) {
            int actualCount = (-prevPos < count ? -prevPos : count);
            System.arraycopy(zeroRow, 0, pixels, pixelPos, actualCount);
            pixelPos += actualCount;
            prevPos = 0;
        }
        // prevPos stays fixed while fillLen grows, so each pass copies a span that already repeats
        // with period width, letting later passes copy more than one row at once.
        int fillLen = width;
        // Copy rows
        while (pixelPos < end) {

            int copyLen = (end < pixelPos + fillLen ? end - pixelPos : fillLen);

            System.arraycopy(pixels, prevPos, pixels, pixelPos, copyLen);

            pixelPos += copyLen;
            fillLen += copyLen;
        }

        // In alt state no extra pixel is written; the last copied pixel becomes lastByte if it
        // differs, shifting the old one to prevByte.
        if (altState) {
            // Alt state
            int refPos = pixelPos - 1;
            byte refByte;
            if (refPos < 0) {
                refByte = 0;
            }
            else {
                refByte = pixels[refPos];
            }
            if (refByte != lastByte) {
                prevByte = lastByte;
                lastByte = refByte;
            }
        }
        else {
            // Non-alt state
            prevPos = pixelPos - width;
            byte refByte;

            if (prevPos < 0) {
                refByte = 0;
            }
            else {
                refByte = pixels[prevPos];
            }

            byte tmp;
            if (refByte == prevByte) {
                tmp = lastByte;
            }
            else {
                tmp = prevByte;
                prevByte = lastByte;
                lastByte = tmp;
            }
            if (pixelPos < pixelCount) {
                pixels[pixelPos++] = tmp;
            }
        }
    }

    protected void readCode() throws IOException
    {
        // bit 6 selects the alt state, a clear bit 7 selects a fill run, the low six bits hold the run code
        int runStartCode = stream.readUnsignedByte();

        altState = (runStartCode & 0x40) != 0;
        literalMode = (runStartCode & 0x80) == 0;

        // The low six bits, 0 to 63, are the band code that readRunCode splits into skip and run.
        runStartCode = runStartCode & 0x3f;
        readRunCode(runStartCode);
    }
}
