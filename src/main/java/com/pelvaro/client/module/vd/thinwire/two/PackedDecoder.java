/*
 * Expands run-coded 1bpp and 4bpp bitmaps into one byte per pixel, with every count measured in
 * packed bytes of pixelsPerByte pixels. setupPacked sizes a zeroed rowBuffer that holds one padded
 * row. decodeLiteral and fillRun write each pixel both to the output and to rowBuffer, so the
 * buffer holds the current row before the current column and the row above from it onward.
 * copyPrevious reads the row above from that buffer, not from the output.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;

/**
 * Engine for decoding 1bpp and 4bpp packed run-encoded bitmaps
 */
class PackedDecoder extends DecoderBase
{
    protected byte[] pixels;
    /**
     * Starts empty and is grown only when a wider padded row is needed.
     */
    protected byte[] rowBuffer = new byte[0];

    protected int pixelMask;
    private int rowBytes;
    /**
     * Pixels in one padded row, that is rowBytes times pixels per byte.
     */
    private int bufferLength;

    protected void setupPacked(int width, int height, int rowBytes, int bitsPerPixel, OrderReader stream, byte[] pixels) 
    {
        super.start(width, height, bitsPerPixel, stream);
        this.rowBytes = rowBytes;
        this.pixels = pixels;

        // 8 * rowBytes / bitsPerPixel counts the padded row in pixels: width 10 at 1bpp gives 16,
        // and width 5 at 4bpp gives 6.
        resetRowBuffer(8 * rowBytes / bitsPerPixel);

        switch (bitsPerPixel) {
            case 1:
                pixelMask = 0x01;
                break;
            case 4:
                pixelMask = 0x0f;
                break;
        }
    }

    protected void release()
    {
        super.release();
        pixels = null;
    }

    /**
     * Reuses the array when it is long enough but zeroes the part in use, so first-row references
     * to the row above read zeros rather than an earlier image.
     */
    protected void resetRowBuffer(int bufferLength) {
        if (rowBuffer.length < bufferLength) {
            rowBuffer = new byte[bufferLength];
        }
        for  (int x = 0; x < bufferLength; x++) {
            rowBuffer[x] = 0;
        }
        this.bufferLength = bufferLength;
    }

    /**
     * Rebuilds rowBuffer from the output: the current row's decoded part first, then, past the
     * first row, the rest of the row above from the same column on.
     */
    protected final void copyRowTail()
    {
        int tLen = pixelPos % width;
        int tLoc = pixelPos - tLen;
        System.arraycopy(pixels, tLoc, rowBuffer, 0, tLen);
        if (tLoc > 0) {
            System.arraycopy(pixels, (pixelPos - width), rowBuffer, tLen, width - tLen);
        }
    }

    protected void decodeLiteral(int count) throws IOException
    {
        // end is where the current row stops in pixels; values past it within a byte are row
        // padding and go only to rowBuffer. At 1bpp width 10, a row's second byte sends pixels 8
        // and 9 to both arrays and its last six bits to rowBuffer alone.
        int end = pixelPos + width - (pixelPos % width);
        try {
            for (int i = 0; i < count; i++) {
                int value = stream.readUnsignedByte();
                int bufPos =pixelPos % width;

                for (int shift = 8 - bitsPerPixel; shift >= 0; shift -= bitsPerPixel) {
                    byte outVal = (byte)((value >> shift) & pixelMask);
                    if (pixelPos < end) {
                        pixels[pixelPos++] = outVal;
                    }
                    rowBuffer[bufPos++] = outVal;
                }
                if (pixelPos >= end) {
                    end += width;
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {
        }
    }

    protected void fillRun(int count)
    {
        int end = pixelPos + width - (pixelPos % width);
        int pixelsPerByte = 8 / bitsPerPixel;
        // pos is the start of the byte before the current column in rowBuffer, wrapping to the
        // row's last byte at column 0: at 4bpp with a 6-pixel buffer, column 2 gives pos 0 and
        // column 0 gives pos 4.
        int pos = (pixelPos % width + bufferLength - pixelsPerByte) % bufferLength;

        try {
            int seq = 0;
            int bufPos = pos;
            // Each repeated pixel is also written to rowBuffer just after its source, keeping the
            // buffer in step with the current row; seq sends bufPos back to pos after each byte's
            // worth, so the same byte repeats.
            int outPos = (pos + pixelsPerByte) % bufferLength;
            for  (int i = 0; i < count; i++) {
                for  (int j = pixelsPerByte; j > 0; j--) {
                    byte outVal = rowBuffer[bufPos++];
                    if (pixelPos < end) {
                        if (pixelPos < pixelCount) {
                            pixels[pixelPos++] = outVal;
                        }
                        else {
                            break;
                        }
                    }
                    rowBuffer[outPos++] = outVal;
                    if (++seq >= pixelsPerByte) {
                        seq = 0;
                        bufPos = pos;
                    }
                }
                if (pixelPos >= end) {
                    end += width;
                    outPos = (outPos % bufferLength);
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {
        }
    }

    /**
     * count is in packed bytes, so pixelsPerByte * count pixels are taken from the same columns of
     * rowBuffer. Nothing is written back, because the copies equal what the buffer already holds.
     * At 4bpp width 8, column 6 and count 3 give max 12, rowCount 0 and remainder 4, so 2 pixels
     * finish this row and 4 start the next.
     */
    protected void copyPrevious(int count)
    {
        int pixelsPerByte = 8 / bitsPerPixel;
        int max = (pixelPos % width) + pixelsPerByte * count;

        int maxPrevRowCount = pixelsPerByte * rowBytes;
        int rowCount = max / maxPrevRowCount - 1;
        int remainder = max % maxPrevRowCount;

        int remainCurrentRow = width - (pixelPos % width);
        try {

            if (rowCount < 1) {
                if (remainCurrentRow < pixelsPerByte * count) {
                    System.arraycopy(rowBuffer, (pixelPos % width), pixels, pixelPos, remainCurrentRow);
                    pixelPos += remainCurrentRow;
                    int partialPrevRow = Math.min(remainder, pixelCount - pixelPos);
                    System.arraycopy(rowBuffer, 0, pixels, pixelPos, partialPrevRow);
                    pixelPos += partialPrevRow;
                }
                else {
                    System.arraycopy(rowBuffer, (pixelPos % width), pixels, pixelPos, pixelsPerByte * count);
                    pixelPos += pixelsPerByte * count;
                }
            }
            else if (pixelPos + remainCurrentRow > pixelCount) {
                // The copy stops at pixelCount when the rest of this row would pass the image end.
                System.arraycopy(rowBuffer, (pixelPos % width), pixels, pixelPos, pixelCount - pixelPos);
                pixelPos = pixelCount;
            }
            else {
                System.arraycopy(rowBuffer, (pixelPos % width), pixels, pixelPos, remainCurrentRow);
                pixelPos += remainCurrentRow;
                for  (int i = 0; i < rowCount; i++) {
                    System.arraycopy(rowBuffer, 0, pixels, pixelPos, width);
                    pixelPos +=  width;
                }
                if (pixelPos + remainder > pixelCount) {
                    System.arraycopy(rowBuffer, 0, pixels, pixelPos, pixelCount - pixelPos);
                    pixelPos = pixelCount;
                }
                else {
                    System.arraycopy(rowBuffer, 0, pixels, pixelPos, remainder);
                    pixelPos += remainder;
                }
            }
        }
        catch (IndexOutOfBoundsException ex) {
        }
    }

    /**
     * Bit 7 clear sets literalMode and so a fill run; bits 4-6 give the skip and bits 0-3 the run,
     * with 7 and 15 escaping to readCount. 0x95 gives one literal byte, then 5 + 1 = 6 bytes
     * copied from the row above.
     */
    protected void readCode() throws IOException
    {
        int packedCode = stream.readUnsignedByte();

        runLength = packedCode & 0x0f;
        skipLength = (packedCode >> 4) & 0x07;

        literalMode = (packedCode & 0x80) == 0;

        if (skipLength == 0x07) {
            skipLength = readCount();
        }

        if (runLength == 0x0f) {
            runLength = readCount();
        }

        runLength++;
    }
}
