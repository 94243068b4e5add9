/*
 * Decodes a run-length packed bitmap into a caller-supplied byte array, one byte per pixel, for
 * the base PackedBitmapDecoder that drives it. readHeader picks the mode from a header byte.
 * readRawPixels, fillRun and copyRun then each append pixels at pixelPos, stopping at pixelEnd.
 * lastByte and prevByte track the two most recent colours. Outside literal mode, raw pixels
 * alternate between those two colours, and each fill or copy run is closed by one extra pixel
 * taken from them.
 */
package com.pelvaro.client.module.vd.thinwire;

import java.io.IOException;

final class BitmapRunDecoder extends PackedBitmapDecoder {
    private boolean literalMode;
    private byte lastByte;
    private byte prevByte;

    /**
     * Must run before decoding each bitmap. lastByte 0 and prevByte -1 (0xFF) start the two
     * tracked colours out different.
     */
    protected void configure(int x, int y, int width, int height, ThinwireStreamReader reader, byte[] output) {
        initBase(x, y, width, height, reader);
        this.pixels = output;
        resetRowBuffer(width);
        this.literalMode = true;
        this.lastByte = 0;
        this.prevByte = -1;
    }

    protected void readRawPixels(int count) throws IOException {
        try {
            if (literalMode) {
                for (int i = 0; i < count; i++) {
                    byte b = stream.readByte();
                    pixels[pixelPos++] = b;
                    prevByte = lastByte;
                    lastByte = b;
                }
            } else {
                // In alternating mode each pixel writes prevByte and then swaps the pair, so
                // lastByte A and prevByte B give B A B for three pixels.
                for (int i = 0; i < count; i++) {
                    byte b = prevByte;
                    pixels[pixelPos++] = b;
                    byte tmp = lastByte;
                    lastByte = b;
                    prevByte = tmp;
                }
            }
            loadPrevRow();
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    protected final void fillRun(int count) {
        if (count == 0 || pixelPos >= pixelEnd) {
            return;
        }
        int copyLen = 1;
        int src = pixelPos;
        int dst = src + 1;
        int end = Math.min(pixelEnd, src + count);
        pixels[src] = lastByte;

        // Doubling copy of the fill byte until the run is complete.
        while (true) {
            // Each pass doubles the filled prefix. For count 5 the loop copies 1 byte and then 2,
            // and the copy after the loop adds the last 1, filling positions 0 to 4.
            if (dst + copyLen >= end) {
                copyLen = end - dst;
                break;
            }
            System.arraycopy(pixels, src, pixels, dst, copyLen);
            dst += copyLen;
            copyLen *= 2;
        }

        System.arraycopy(pixels, src, pixels, dst, copyLen);
        pixelPos = end;
        // Outside literal mode the run ends with one pixel of the other colour, which then becomes
        // lastByte.
        if (!literalMode && pixelPos < pixelEnd) {
            byte tmp = prevByte;
            prevByte = lastByte;
            lastByte = tmp;
            pixels[pixelPos++] = tmp;
        }
    }

    protected final void copyRun(int count) {
        int col = pixelPos % rowWidth;
        int firstLen = rowWidth - col;

        int totalEnd = col + count;
        // For rowWidth 10, column 7 and count 25: totalEnd is 32, firstLen 3, fullCount 2 and
        // remainder 2, so 3 + 20 + 2 = 25 bytes are copied.
        int fullCount = totalEnd / rowWidth - 1;
        int remainder = totalEnd % rowWidth;

        if (fullCount < 1) {
            if (firstLen < count) {
                System.arraycopy(rowBuffer, col, pixels, pixelPos, firstLen);
                pixelPos += firstLen;
                int lastLen = Math.min(remainder, pixelEnd - pixelPos);
                System.arraycopy(rowBuffer, 0, pixels, pixelPos, lastLen);
                pixelPos += lastLen;
            } else {
                System.arraycopy(rowBuffer, col, pixels, pixelPos, count);
                pixelPos += count;
            }
        } else {
            if (pixelPos + firstLen > pixelEnd) {
                System.arraycopy(rowBuffer, col, pixels, pixelPos, pixelEnd - pixelPos);
                pixelPos = pixelEnd;
            } else {
                System.arraycopy(rowBuffer, col, pixels, pixelPos, firstLen);
                pixelPos += firstLen;

                for (int i = 0; i < fullCount && pixelPos < pixelEnd; i++) {
                    System.arraycopy(rowBuffer, 0, pixels, pixelPos, rowWidth);
                    pixelPos += rowWidth;
                }

                if (pixelPos < pixelEnd) {
                    System.arraycopy(rowBuffer, 0, pixels, pixelPos, remainder);
                    pixelPos += remainder;
                }
            }
        }

        if (literalMode) {
            byte src = pixels[pixelPos - 1];
            if (src != lastByte) {
                prevByte = lastByte;
                lastByte = src;
            }
        } else {
            byte fill;
            // The closing pixel is chosen against the rowBuffer byte at the next column. It is
            // lastByte when that byte equals prevByte, and otherwise prevByte with the pair
            // swapped, so it differs from that byte whenever the two colours differ.
            if (rowBuffer[pixelPos % rowWidth] == prevByte) {
                fill = lastByte;
            } else {
                fill = prevByte;
                prevByte = lastByte;
                lastByte = fill;
            }
            if (pixelPos < pixelEnd) {
                pixels[pixelPos++] = fill;
            }
        }
    }

    protected void readHeader() throws IOException {
        int hdr = stream.readUnsignedByte();
        // For header 0xC5, literal mode is on, rowCopy is off because bit 7 is set, and the run
        // code is 5.
        literalMode = (hdr & 0x40) != 0;
        rowCopy = (hdr & 0x80) == 0;
        setRunCode(hdr & 0x3F);
    }
}
