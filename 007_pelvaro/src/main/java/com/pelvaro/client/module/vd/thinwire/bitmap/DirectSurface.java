/*
 * Draws into a 32-bit RGB int array: glyph bit masks, solid and pattern fills, rectangle copies
 * and blits from int or palette-indexed bitmaps. All of these combine with the existing pixels
 * through ternaryRop, whose opcode byte picks each result bit from the pattern, source and
 * destination bits. When a DrawContext is given, the array comes from a BitmapRenderer. Methods
 * that change a rectangle then call clearRect to mark it dirty there, flush asks the renderer to
 * repaint, and close disposes it. The brush supplies the current color and the pattern rows, and
 * the 256-entry palette feeds the indexed blits.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DrawContext;
import com.pelvaro.client.AppUtil;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.PrintStream;

final class DirectSurface extends IntPixelSource implements BitmapTarget {
    private static final int OPAQUE_BLACK = 0xff000000;

    private static final int WHITE = 0xffffffff;

    /**
     * Red, green and blue sit in bits 16-23, 8-15 and 0-7. With no alpha mask, the top byte of a
     * pixel has no effect on its color under this model.
     */
    private static final DirectColorModel RGB_COLOR_MODEL = new DirectColorModel(32, 0xff0000, 0xff00, 0xff);

    /**
     * Filled through setPixel and read back by getPixel. The same array is handed to paletteModel,
     * which the indexed blits use to turn byte indices into RGB.
     */
    private final int[] palette = new int[256];
    private final PooledPaletteColorModel paletteModel = new PooledPaletteColorModel(palette);

    private static final boolean PROFILING = false;
    /**
     * The profiling arrays exist only when PROFILING is set. With it false they stay null, so
     * every counter and timing block below is skipped.
     */
    private final int[] scratchInts = (PROFILING) ? new int[256] : null;
    private final long[] scratchLongs = (PROFILING) ? new long[256] : null;

    private BitmapPainter brush;
    private BitmapRenderer surface;

    /**
     * The renderer must be created before allocPixels runs, so that the override returns the
     * renderer's buffer. Without a DrawContext, pixels is a plain array and flush, close and
     * clearRect do nothing.
     */
    DirectSurface(int width, int height, BitmapPainter brush, DrawContext drawContext) {
        super(width, height);
        this.brush = brush;
        if (null != drawContext) {
            surface = BitmapRenderer.create(this, RGB_COLOR_MODEL, width, height, drawContext);
        }
        pixels = allocPixels(width, height);
    }

    /**
     * Also reached from IntPixelSource.setDimensions when the size grows. The cast needs the
     * renderer's buffer to be an int[].
     */
    protected int[] allocPixels(int width, int height) {
        return (null != surface) ? (int[]) surface.getBuffer() : super.allocPixels(width, height);
    }

    public void flush() {
        if (null != surface)
            surface.repaint();
    }

    public void close() {
        if (null != surface)
            surface.dispose();
    }

    /**
     * Overrides the pooling in IntPixelSource, so this surface is never put into the shared pool.
     */
    public void recycle() {
        /* do nothing; we have no life of our own */
    }

    /**
     * Reads the palette, not the pixel array, so index must be 0-255.
     */
    public int getPixel(int index) {
        return palette[index];
    }

    public ColorModel getColorModel() {
        return paletteModel;
    }

    public void setPixel(int index, int indexRGB) {
        palette[index] = indexRGB;
    }

    /**
     * Sets every step-th pixel in [start, end) to the brush's text color. A style of 0x00 or 0xff
     * is turned into a plain copy of opaque black or white, and any other style goes through
     * ternaryRop.
     */
    public void fillPixels(int start, int end, int step) {
        byte style = brush.brushStyle;
        brush.selectText();
        int color = brush.currentPixel;
        if (style == 0x00) {
            color = OPAQUE_BLACK;
            style = (byte) 0xf0; // P, straight copy
        } else if (style == (byte) 0xff) {
            color = WHITE;
            style = (byte) 0xf0; // P, straight copy
        }

        if (style == (byte) 0xf0) {
            // With step 1 a whole span is copied at once from a fill row that the brush builds for
            // one surface width, taking end - start ints.
            if (step == 1)
                System.arraycopy(brush.fillIntBuffer(color, getWidth()), 0, pixels, start, end - start);
            else
                for (int i = start; i < end; i += step)
                    pixels[i] = color;
        } else {
            // No source bitmap takes part, so 0 stands in as the source and the brush color as the
            // pattern.
            for (int i = start; i < end; i += step)
                pixels[i] = ternaryRop(style, 0, color, pixels[i]);
        }
    }

    /**
     * Reads the bits most significant first, and only set bits write the color. For example bits
     * 0xA0 at index 10 write dest[10] and dest[12] and leave the other six pixels as they were.
     */
    private static final void expandBits(final byte bits, final int[] dest, int index, final int color) {
        for (int mask = 0x80; mask != 0; mask >>= 1, index++)
            if ((bits & mask) != 0)
                dest[index] = color;
    }

    /**
     * Draws a 1-bit mask in the foreground color. Each row uses (w + 7) / 8 consecutive bytes, so
     * w = 10 reads two bytes per row and the next row starts at the third.
     */
    public void putPixels(int x, int y, int w, int h, byte[] bits, int offset) {
        int width = getWidth();
        int start = y * width + x;
        int end = start + h * width;
        brush.selectForeground();
        int color = brush.currentPixel;

        // The outer loop steps one surface row at a time, and the inner loop steps 8 pixels per
        // source byte.
        for (int i = start, rowEnd; i < end; i += width)
            for (int row = i, rowEnd0 = rowEnd = i + w; row < rowEnd0; row += 8)
                expandBits(bits[offset++], pixels, row, color);

        clearRect(x, y, w, h);
    }

    /**
     * Clips the mask vertically by moving y, h and offset, and horizontally by masking bits inside
     * each byte.
     */
    public void putPixelsClipped(int x, int y, int w, int h, byte[] bits, int offset, Rectangle clip) {
        int width = getWidth();
        // Bytes per mask row, rounded up: w = 10 gives 2.
        int byteStride = (w + 7) / 8;
        int clipLimit = 0;

        // Shift everything down by "clip up"
        clipLimit = clip.y - y;
        // For example y = 2 and clip.y = 5 drops 3 rows, so y becomes 5 and offset skips 3 *
        // byteStride bytes.
        if (clipLimit > 0) {
            y += clipLimit;
            offset += clipLimit * byteStride;
            h -= clipLimit;
        }
        // Clip off the bottom
        clipLimit = y + h - (clip.y + clip.height);
        if (clipLimit > 0)
            h -= clipLimit;

        // Nothing is left inside the clip vertically.
        if (h <= 0) {
            return;
        }

        // handle horizontal clipping
        if (x < clip.x || (x + w) > (clip.x + clip.width)) {
            // left and right are bit columns relative to x, and the half-open range [left, right)
            // survives the clip.
            int left = 0, right = w;

            // Shift right
            clipLimit = clip.x - x;

            if (clipLimit > 0)
                left = clipLimit;

            // Clip off the right
            clipLimit = x + w - (clip.x + clip.width);
            if (clipLimit > 0)
                right -= clipLimit;

            if (left >= right) { // all clipped
                return;
            }

            int start = y * width + x;
            int row, i, bound, bias = offset;
            byte chunk;
            brush.selectForeground();
            int color = brush.currentPixel;

            for (row = h; row > 0; --row) {
                // Starts at the byte holding column left, which is left rounded down to a multiple
                // of 8: left = 11 starts at i = 8.
                for (bound = right, i = left & ~7; i < bound; i += 8) {
                    chunk = bits[bias + (i / 8)];

                    // 1, clip front
                    if (i < left) {
                        // Clears the bits for columns before left. With left = 3 and i = 0, the
                        // mask 0xff >>> 3 is 0x1f, which clears the top three bits, columns 0-2.
                        chunk &= 0xff >>> (left - i);
                    }
                    // 2, clip back
                    if (i > (right - 8)) {
                        // Clears the bits from right onward. With right = 13 and i = 8, 0xff00 >>
                        // 5 is 0x7f8, whose low byte 0xf8 keeps columns 8-12.
                        chunk &= 0xff00 >> (right - i);
                    }
                    expandBits(chunk, pixels, start + i, color);
                }
                start += width;
                bias += byteStride;
            }

            // Marks the clipped rows dirty across the full, unclipped width.
            clearRect(x, y, w, h);
        } else {
            // Fully inside horizontally, and y, h and offset already carry the vertical clip.
            putPixels(x, y, w, h, bits, offset);
        }
    }

    public void fillRectFromBitmap(byte mode, int x, int y, int w, int h, Bitmap source,
            int sourceX, int sourceY) {
        // Copying within this surface can overlap, so it goes to fillRectMasked, which orders the
        // reads to cope with that.
        if (source == this) {
            fillRectMasked(mode, x, y, w, h, sourceX, sourceY);
            return;
        }

        long t0 = 0;
        if (null != scratchInts)
            scratchInts[mode & 0xff] += w * h;
        if (null != scratchLongs)
            t0 = System.currentTimeMillis();

        int width = getWidth();
        int sourceWidth = source.getWidth();
        IndexedBitmap indSrc = null;
        // IntPixelSource sets type 0. Types 1-3 are cast to IndexedBitmap, and each sets up the
        // shared paletteModel before blitFromCompressed and restores it afterwards, so the mapping
        // does not carry into later calls.
        switch (source.getType()) {
        case 0:
            blitFromBitmap(mode, x, y, w, h, (IntPixelSource) source, sourceX, sourceY, width,
                    sourceWidth);
            break;
        case 1:
            indSrc = (IndexedBitmap) source;
            paletteModel.setMapWithTransparent(indSrc.getIntData(), indSrc.colorKey);
            blitFromCompressed(mode, x, y, w, h, indSrc, sourceX, sourceY, width, sourceWidth);
            paletteModel.resetMap();
            break;
        case 2:
            indSrc = (IndexedBitmap) source;
            paletteModel.setTransparentIndex(indSrc.colorKey);
            blitFromCompressed(mode, x, y, w, h, indSrc, sourceX, sourceY, width, sourceWidth);
            paletteModel.clearTransparent();
            break;
        case 3:
            indSrc = (IndexedBitmap) source;
            paletteModel.setMapFromIndicesWithTransparent(indSrc.getByteData(), indSrc.colorKey);
            blitFromCompressed(mode, x, y, w, h, indSrc, sourceX, sourceY, width, sourceWidth);
            paletteModel.resetMap();
            break;
        // An unknown type draws nothing and marks nothing dirty.
        default:
            return;
        }

        if (null != scratchLongs)
            scratchLongs[mode & 0xff] += System.currentTimeMillis() - t0;

        clearRect(x, y, w, h);
    }

    /**
     * The strides are the widths of the two bitmaps. Rows start at stride * row + column in each
     * bitmap.
     */
    private void blitFromBitmap(byte mode, int x, int y, int w, int h, IntPixelSource bmp,
            int sourceX, int sourceY, int dstStride, int srcStride) {
        int[] fromData = bmp.pixels;

        int i = dstStride * y + x;
        int end = i + h * dstStride;
        int src = (srcStride * sourceY + sourceX);

        // 0xcc returns the source unchanged, so each row is a straight array copy.
        if (mode == (byte) 0xcc) { // S, straight copy
            for (int src0 = src; i < end; i += dstStride) {
                System.arraycopy(fromData, src0, pixels, i, w);
                src0 += srcStride;
            } // for/i<end
        } else if (BitmapPainter.hasNibbleDiff(mode)) {
            // When the two opcode nibbles differ, the pattern affects the result. The pattern row
            // is indexed by screen position modulo rowStride, so it stays fixed to the surface:
            // with a stride of 8 and i = 83, it starts at fgi = 3.
            int[] foregroundBuffer = brush.getRowInts(dstStride);
            int foregroundStride = brush.rowStride;
            int fgiPeel = i % foregroundStride;

            for (; i < end; i += dstStride) {
                for (int row = i, fgi = fgiPeel, src0 = src; row < i + w; ++fgi) {
                    pixels[row] = ternaryRop(mode, fromData[src0++], foregroundBuffer[fgi], pixels[row]);
                    ++row;
                } // for/row<end
                // bump the foreground index up to the next row
                fgiPeel += dstStride;
                // Moves the pattern index on by one surface row and wraps it into the pattern row.
                fgiPeel %= foregroundStride;
                src += srcStride;
            } // for/i<end
        } else {
            // With equal nibbles the pattern drops out of ternaryRop, so 0 is passed.
            for (; i < end; i += dstStride) {
                for (int row = i, src0 = src; row < (i + w);) {
                    pixels[row] = ternaryRop(mode, fromData[src0++], 0, pixels[row]);
                    ++row;
                } // for/row<end
                src += srcStride;
            } // for/i<end
        }
    }

    /**
     * The same walk as blitFromBitmap, but each source byte is masked to 0-255 and looked up
     * through paletteModel as set up by the caller.
     */
    private void blitFromCompressed(byte mode, int x, int y, int w, int h, IndexedBitmap bmp,
            int sourceX, int sourceY, int dstStride, int srcStride) {
        byte[] indexData = bmp.pixels;
        int i = dstStride * y + x;
        int end = i + h * dstStride;
        int src = (srcStride * sourceY + sourceX);

        if (BitmapPainter.hasNibbleDiff(mode)) {
            int[] foregroundBuffer = brush.getRowInts(dstStride);
            int foregroundStride = brush.rowStride;
            int fgiPeel = i % foregroundStride;

            for (int row = i, fgi, src0, end1; i < end; i += dstStride) {
                for (src0 = src, fgi = fgiPeel, row = i, end1 = (row + w); row < end1; ++fgi) {
                    int rgb = (paletteModel.getRGB(indexData[src0++] & 0xff));
                    pixels[row] = ternaryRop(mode, rgb, foregroundBuffer[fgi], pixels[row]);
                    ++row;
                } // for/row<end
                // bump the foreground index up to the next row
                fgiPeel += dstStride;
                fgiPeel %= foregroundStride;
                src += srcStride;
            } // for/i<end
        } else {
            for (int row = i, src0, end1; i < end; i += dstStride) {
                for (src0 = src, row = i, end1 = i + w; row < end1; ++row)
                    pixels[row] = ternaryRop(mode, paletteModel.getRGB(indexData[src0++] & 0xff), 0, pixels[row]);
                src += srcStride;
            } // for/i<end
        }
    }

    /**
     * Applies a raster op from one rectangle of this surface to another. The walk order is chosen
     * so that a source pixel is read before an overlapping write replaces it.
     */
    public void fillRectMasked(byte mode, int x, int y, int w, int h, int sourceX, int sourceY) {
        long t0 = 0;
        if (null != scratchInts)
            scratchInts[mode & 0xff] += w * h;
        if (null != scratchLongs)
            t0 = System.currentTimeMillis();

        // A plain copy needs no ternaryRop, and copyRect also marks the rectangle dirty.
        if (mode == (byte) 0xcc) { // S, straight copy
            copyRect(x, y, w, h, sourceX, sourceY);
            return;
        }

        int width = getWidth();
        int edgeHeight = h - 1;
        // If the destination is higher, rows go top-down. Otherwise they go bottom-up, starting at
        // the last row, and edgeStride walks upward.
        boolean yUp = y < sourceY;

        int edgeStride = yUp ? width : -width;
        int src = width * (yUp ? sourceY : sourceY + edgeHeight) + sourceX;
        int dst = width * (yUp ? y : y + edgeHeight) + x;
        // Pixels go right to left only when source and destination share a row and x >= sourceX.
        // The decrement lets the reverse loop cover columns w - 1 down to 0 of the original start.
        boolean xRight = (y != sourceY) || (x < sourceX);
        if (!xRight) {
            dst--;
            src--;
        }

        if (BitmapPainter.hasNibbleDiff(mode)) {
            int[] foregroundBuffer = brush.getRowInts(width);
            int foregroundStride = brush.rowStride;

            // edgeHeight counts from h - 1 down to 0, giving h rows.
            for (int fgi; edgeHeight-- >= 0; src += edgeStride, dst += edgeStride) {
                fgi = dst % foregroundStride;
                if (xRight) {
                    for (int dst0 = dst, src0 = src; dst0 < (dst + w); ++dst0, ++src0, ++fgi) {
                        pixels[dst0] = ternaryRop(mode, pixels[src0], foregroundBuffer[fgi], pixels[dst0]);
                    }
                } else { // minding overlapping copy
                    for (int dst0 = dst + w, src0 = src + w; dst0 > dst; --dst0, --src0, --fgi) {
                        pixels[dst0] = ternaryRop(mode, pixels[src0], foregroundBuffer[fgi], pixels[dst0]);
                    }
                }
            }
        } else {
            while (edgeHeight-- >= 0) {
                if (xRight) {
                    for (int dst0 = dst, src0 = src; dst0 < (dst + w); ++dst0, ++src0) {
                        pixels[dst0] = ternaryRop(mode, pixels[src0], 0, pixels[dst0]);
                    }
                } else { // minding overlapping copy
                    for (int dst0 = dst + w, src0 = src + w; dst0 > dst; --dst0, --src0) {
                        pixels[dst0] = ternaryRop(mode, pixels[src0], 0, pixels[dst0]);
                    }
                }
                src += edgeStride;
                dst += edgeStride;
            }
        }

        if (null != scratchLongs)
            scratchLongs[mode & 0xff] += System.currentTimeMillis() - t0;

        clearRect(x, y, w, h);
    }

    public void fillRect(byte mode, int x, int y, int w, int h) {
        long t0 = 0;
        if (null != scratchInts)
            scratchInts[mode & 0xff] += w * h;
        if (null != scratchLongs)
            t0 = System.currentTimeMillis();

        int width = getWidth();
        int i = x + (width * y);
        int end = i + h * width;

        // The common opcodes get direct loops, and everything else falls to ternaryRop.
        switch (mode) {
        case (byte) 0xf0: { // P, straight copy
            int[] patternBuffer = brush.getRowInts(width);
            int patternStride = brush.rowStride;
            for (; i < end; i += width)
                System.arraycopy(patternBuffer, i % patternStride, pixels, i, w);
            break;
        }
        case (byte) 0xff: // white, special case
        case (byte) 0x00: // black, special case

            // The byte mode is sign-extended: 0xff gives 0xffffffff (white), and 0x00 gives
            // 0xff000000 (opaque black).
            int[] fillBuffer = brush.fillIntBuffer((0xff000000 | mode), width);
            for (; i < end; i += width)
                System.arraycopy(fillBuffer, 0, pixels, i, w);
            break;
        case (byte) 0x55: // ~D, invert dest
            // Inverts all 32 bits of each pixel, the top byte included.
            for (int dst; i < end; i += width)
                for (dst = i; dst < i + w; ++dst)
                    pixels[dst] = ~pixels[dst];
            break;
        case (byte) 0x5A: // The real complementor: PxD.
        default:

            // The pattern index is tied to screen position modulo rowStride, as in the blits.
            int[] foregroundBuffer = brush.getRowInts(width);
            int foregroundStride = brush.rowStride;

            int fgi;
            for (int dst; i < end; i += width) {
                fgi = i % foregroundStride;

                for (dst = i; dst < i + w; ++fgi, ++dst)
                    pixels[dst] = ternaryRop(mode, 0, foregroundBuffer[fgi], pixels[dst]);
            }

            break;
        }

        if (null != scratchLongs)
            scratchLongs[mode & 0xff] += System.currentTimeMillis() - t0;

        clearRect(x, y, w, h);
    }

    /**
     * Rows are copied top-down when the destination is at or above the source, otherwise
     * bottom-up, so overlapping rows are read first. System.arraycopy copies as if through a
     * temporary array, so overlap within one row is handled.
     */
    public void copyRect(int x, int y, int w, int h, int sourceX, int sourceY) {
        int width = getWidth();
        boolean yUp = y <= sourceY;
        int edgeStride = (yUp) ? width : -width;
        int edgeHeight = h - 1;
        int src = width * (yUp ? sourceY : sourceY + edgeHeight) + sourceX;
        int dst = width * (yUp ? y : y + edgeHeight) + x;

        while (edgeHeight-- >= 0) {
            System.arraycopy(pixels, src, pixels, dst, w);
            src += edgeStride;
            dst += edgeStride;
        }

        clearRect(x, y, w, h);
    }

    /**
     * Fills each row of the rectangle with the brush's current pixel from one prebuilt fill row.
     */
    public void invertRect(int x, int y, int w, int h) {
        int width = getWidth();
        int i = x + (width * y), end = i + h * width;

        int[] fillBuffer = brush.fillIntBuffer(brush.currentPixel, width);
        for (; i < end; i += width) {
            System.arraycopy(fillBuffer, 0, pixels, i, w);
        }

        clearRect(x, y, w, h);
    }

    /**
     * Works bit by bit over all 32 bits at once. Each case gives a function of S and D with the
     * pattern bits cleared. The low nibble therefore decides bits where the pattern is 0, and the
     * high nibble, run with the pattern inverted, decides bits where it is 1. Within a nibble, bit
     * 1 stands for S and D both clear, 2 for D only, 4 for S only and 8 for both. So 0xcc gives S,
     * and 0x5a gives D where P is 0 and ~D where P is 1, that is P ^ D.
     */
    private static int ternaryRop(byte rop, int source0, int pattern0, int dest0) {
        int result = (0x00000000);
        int source = source0;
        int pattern = pattern0;
        int dest = dest0;
        for (int opcode = rop & 0xff, loop = 0; loop < 2; ++loop, opcode = (opcode >> 4)) {
            switch (opcode & 15) {
            case 0:
                break;
            case 1:
                result |= ~(source | pattern | dest);
                break;
            case 2:
                result |= ~(source | pattern) & dest;
                break;
            case 3:
                result |= ~(source | pattern);
                break;
            case 4:
                result |= ~(dest | pattern) & source;
                break;
            case 5:
                result |= ~(dest | pattern);
                break;
            case 6:
                result |= (source ^ dest) & ~pattern;
                break;
            case 7:
                result |= ~((source & dest) | pattern);
                break;
            case 8:
                result |= source & ~pattern & dest;
                break;
            case 9:
                result |= ~(source ^ dest | pattern);
                break;
            case 10:
                result |= dest & ~pattern;
                break;
            case 11:
                result |= (dest | ~source) & ~pattern;
                break;
            case 12:
                result |= source & ~pattern;
                break;
            case 13:
                result |= (source | ~dest) & ~pattern;
                break;
            case 14:
                result |= (source | dest) & ~pattern;
                break;
            case 15:
                result |= ~pattern;
                break;
            default:
                break;
            } // switch ROP nibble
            // Inverting the pattern lets the same case formulas serve the high nibble.
            pattern = pattern ^ 0xffffffff;
            // this done, we invert for nibble #2
        } // for/both ROP nibbles
        return (result);
    }

    /**
     * Copies the rectangle's pixels into the buffer as RGB byte triples in
     * scanline order and returns the number of bytes written.
     */
    public int getPixels(int x, int y, int w, int h, byte[] bitmapPixels, int bitmapOffset) {
        int width = getWidth();
        int i = x + (width * y);
        int end = i + h * width, dst = bitmapOffset, end1, value;
        int[] pixels = this.pixels;

        for (; i < end; i += width)
            for (int col = i, rowEnd = end1 = i + w; col < rowEnd; ++col) {
                value = pixels[col];
                // The top byte is dropped, so a 4x2 rectangle writes 24 bytes.
                bitmapPixels[dst++] = (byte) (value >>> 16); // r
                bitmapPixels[dst++] = (byte) (value >>> 8); // g
                bitmapPixels[dst++] = (byte) (value); // b
            }
        return (dst - bitmapOffset);
    }

    /**
     * The inverse of getPixels: it reads three bytes per pixel in r, g, b order and leaves the top
     * byte of each pixel zero.
     */
    public void readRect(int x, int y, int w, int h, byte[] colors, int offset) {
        int width = getWidth();
        int i = x + (width * y);
        int end = i + h * width, bias = offset, end1;
        int[] pixels = this.pixels;

        for (; i < end; i += width)
            for (int col = i, rowEnd = end1 = i + w; col < rowEnd; ++col) {
                pixels[col] = 0
                        | ((colors[bias++] & 0xff) << 16)
                        | ((colors[bias++] & 0xff) << 8)
                        | ((colors[bias++] & 0xff));
            }

        clearRect(x, y, w, h);
    }

    /**
     * Touches no pixels. It only reports the rectangle to the renderer, and does nothing without
     * one.
     */
    public void clearRect(int x0, int y0, int w, int h) {
        if (null != surface)
            surface.markDirty(x0, y0, w, h);
    }

    /**
     * Prints the totals for each opcode that has any, keyed by the opcode in hex.
     */
    public void dump(PrintStream ps) {
        if (null != scratchLongs) {
            for (int i = 0; i < scratchLongs.length; ++i) {
                if (scratchLongs[i] > 0) {
                    ps.print(AppUtil.toHexByte((byte) i) + ": " + scratchLongs[i] + "ms");
                    if (null != scratchInts)
                        ps.print(" (" + scratchInts[i] + " @ " + (1000.0 * scratchLongs[i] / scratchInts[i]) + "\u00B5s)");
                    ps.println();
                }
            }
        } else if (null != scratchInts) {
            for (int i = 0; i < scratchInts.length; ++i) {
                if (scratchInts[i] > 0)
                    ps.print(AppUtil.toHexByte((byte) i) + ": " + scratchInts[i] + " pixels");
            }
        }
    }

    /**
     * Disposes the renderer if the surface is collected while still open.
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
