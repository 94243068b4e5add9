/*
 * Keeps an 8-bit indexed BufferedImage whose backing byte array is written directly by
 * raster-operation drawing: solid and patterned fills, packed 1-bit masks, and copies from this or
 * other surfaces combined through a rop byte read as a truth table. Colours come from three
 * 256-entry channel arrays seeded by initPalette. setPaletteEntry edits those arrays, and
 * rebuildColorModel must then be called to wrap the same raster in a new IndexColorModel. When a
 * DisplayContext is given, an Accelerator is created and is told about changed regions through
 * markDirty and about colour-model changes; without one, drawing only updates the image. Patterns
 * and colours come from the BrushState, and a lazily built PaletteLookup is handed to pixel
 * surfaces when they are converted to palette form.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.gui.DisplayContext;
import com.pelvaro.client.session.ui.UiCallback;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

final class IndexedBitmapSurface extends PaletteSurface implements Drawable {

    /**
     * Read once at construction; when PlatformInfo.isMacOsEnabled() is true this is false, and
     * copyArea2 then moves rows with System.arraycopy instead of Graphics.copyArea.
     */
    private final boolean useNativeCopyArea = !PlatformInfo.isMacOsEnabled();
    /**
     * Replaced, not changed, by rebuildColorModel, which also switches the image and the
     * accelerator to the new instance.
     */
    private IndexColorModel colorModel;
    /**
     * Channel arrays indexed by palette entry; new IndexColorModel instances and the PaletteLookup
     * both read them, so initPalette and setPaletteEntry keep all three in step.
     */
    private final byte[] redPalette = new byte[256];
    private final byte[] greenPalette = new byte[256];
    private final byte[] bluePalette = new byte[256];
    /**
     * False means the cached PaletteLookup may not match the channel arrays; getPaletteCache then
     * rebuilds it and sets this to true.
     */
    private boolean paletteDirty = false;
    private PaletteLookup paletteCache;
    private final int[] intBuffer = null;
    private final long[] longBuffer = null;
    /**
     * Null when no DisplayContext was given; every use is guarded, so drawing still works without
     * it.
     */
    private Accelerator accelerator;
    private BrushState brush;
    private BufferedImage image;
    /**
     * Obtained lazily from the current image and disposed whenever the image is replaced or the
     * surface is released.
     */
    private Graphics graphics;

    IndexedBitmapSurface(int width, int height, int bpp, BrushState brush,
            DisplayContext context, UiCallback callback) {
        super(width, height);
        // initPalette writes 256 entries, so the table created here must hold at least that many,
        // which needs a bpp of 8 or more.
        setPalette(new int[(1 << bpp)]);
        initPalette(bpp);
        // Built after initPalette so that it picks up the seeded channel arrays.
        colorModel = new IndexColorModel(8, 256, redPalette, greenPalette, bluePalette);
        this.brush = brush;
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);

        // DataBufferByte.getData returns the raster's own array, so every write to pixels changes
        // the image directly; rebuildColorModel keeps this raster, so the reference stays valid.
        pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();

        if (context != null) {
            accelerator = Accelerator.create(this, colorModel, width, height, context, callback, brush.isWideBrush());
            setDepthBits(accelerator.getDepth());
        }
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * Forwards the value to the accelerator's setRefreshRate; without an accelerator the call does
     * nothing.
     */
    @Override
    public void setAcceleratorAlpha(int alpha) {
        if (accelerator != null) {
            accelerator.setRefreshRate(alpha);
        }
    }

    /**
     * Fills the palette as ten fixed entries, 236 generated ones and ten more fixed ones, then
     * splits each 0xRRGGBB value into the three channel arrays.
     */
    void initPalette(int bpp) {
        final int[] table = (int[]) palette;
        int pos = 0;

        table[pos++] = 0;
        table[pos++] = 0x800000;
        table[pos++] = 0x008000;
        table[pos++] = 0x808000;
        table[pos++] = 0x000080;
        table[pos++] = 0x800080;
        table[pos++] = 0x008080;
        table[pos++] = 0xc0c0c0;
        table[pos++] = 0xc0dcc0;
        table[pos++] = 0xa6caf0;

        // The generated run starts at 0x500800; red grows by 0x08 per entry, and each time the low
        // six bits of its byte return to zero, green grows by 0x08, and when green's do the same,
        // blue grows by 0x10.
        int red = 0x500000;
        int green = 0x000800;
        int blue = 0x000000;

        // Runs for indices 10 to 245, leaving exactly ten slots for the closing fixed entries.
        while (pos < 0xf6) {
            table[pos++] = red | green | blue;

            // Example: red goes 0x50, 0x58 up to 0x78, then reaches 0x80 with bits 0x3f clear, so
            // green steps from 0x08 to 0x10 and the next entry is 0x801000.
            if (((red += 0x080000) & 0x3f0000) == 0) {
                if (((green += 0x000800) & 0x003f00) == 0) {
                    blue = (blue + 0x10) & 0x0000ff;
                }
                green &= 0x00ff00;
            }
            // The masks drop any carry out of a channel's byte, so the channel wraps instead of
            // spilling into its neighbour; red 0xf8 plus 0x08 becomes 0x00.
            red &= 0xff0000;
        }

        table[pos++] = 0xfffbf0;
        table[pos++] = 0xa0a0a0;
        table[pos++] = 0x808080;
        table[pos++] = 0xff0000;
        table[pos++] = 0x00ff00;
        table[pos++] = 0xffff00;
        table[pos++] = 0x0000ff;
        table[pos++] = 0xff00ff;
        table[pos++] = 0x00ffff;
        table[pos++] = 0xffffff;

        // The low byte goes to blue, the next byte to green and the third to red.
        for (int i = 0; i < 256; i++) {
            int red8 = table[i];
            bluePalette[i] = (byte) red8;
            red8 >>>= 8;
            greenPalette[i] = (byte) red8;
            red8 >>>= 8;
            redPalette[i] = (byte) red8;
        }

        // Forces getPaletteCache to rebuild its lookup from the freshly written arrays.
        paletteDirty = false;
    }

    public void flush() {
        if (accelerator != null) {
            accelerator.flushOnEventThread();
        }
    }

    /**
     * Stops the accelerator and drops the cached Graphics; image and pixels are left untouched,
     * and getGraphics would obtain a new Graphics on later use.
     */
    public void release() {
        if (accelerator != null) {
            accelerator.stop();
        }
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
    }

    private Graphics getGraphics() {
        if (graphics == null) {
            graphics = image.getGraphics();
        }
        return graphics;
    }

    public void onSync() {
    }

    public Surface asSurface() {
        return this;
    }

    public int mapColor(int index) {
        return getColorTable()[index];
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    /**
     * Updates the channel arrays and invalidates the palette lookup, but the image keeps its
     * current IndexColorModel until rebuildColorModel builds a new one from the arrays.
     */
    @Override
    public void setPaletteEntry(int index, int color) {
        super.setPaletteEntry(index, color);

        redPalette[index] = (byte) (color >>> 16);
        greenPalette[index] = (byte) (color >>> 8);
        bluePalette[index] = (byte) color;
        paletteDirty = false;
    }

    /**
     * Wraps the existing raster in a new image with a fresh IndexColorModel, so pixel indices stay
     * the same but map to the updated colours; the accelerator is told that everything changed,
     * and the old Graphics is disposed because it belongs to the replaced image.
     */
    public void rebuildColorModel() {
        colorModel = new IndexColorModel(8, 256, redPalette, greenPalette, bluePalette);
        if (accelerator != null) {
            accelerator.markAllDirty(colorModel);
        }
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
        image = new BufferedImage(colorModel, image.getRaster(),
                image.getColorModel().isAlphaPremultiplied(), null);
    }

    /**
     * Builds a PaletteLookup only when paletteDirty is false, then reuses it until initPalette or
     * setPaletteEntry clears the flag again.
     */
    private PaletteLookup getPaletteCache() {
        if (!paletteDirty) {
            paletteCache = new PaletteLookup(redPalette, greenPalette, bluePalette);
            paletteDirty = true;
        }
        return paletteCache;
    }

    /**
     * Writes pixels from start (inclusive) to end (exclusive), stepping by stride, so a stride of
     * 1 fills a horizontal run and a stride of getStride() fills a vertical one; the brush style
     * byte is used as the rop.
     */
    public void fillSpan(int start, int end, int stride) {
        // optimizations for common cases
        byte rop = brush.style;

        brush.prepare();
        byte color8 = brush.color;

        // Rops 0 and 0xff give all-zero and all-one results whatever the inputs, so they become a
        // plain fill with that constant byte.
        if (rop == 0 || rop == -1) {
            color8 = rop;
            rop = (byte) 0xf0;
        }

        if (rop != (byte) 0xf0) {
            for (int pos = start; pos < end; pos += stride) {
                // The source operand is fixed at zero, and the brush colour acts as the pattern.
                pixels[pos] = ternaryRop(rop, (byte) 0, color8, pixels[pos]);
            }
        } else {
            final int dstStride = getStride();
            // Stepping by more than one byte, or a row only one byte wide, leaves no contiguous
            // run to copy, so each pixel is written in turn.
            if (stride != 1 || dstStride == 1) {
                for (int pos = start; pos < end; pos += stride) {
                    pixels[pos] = color8;
                }
            } else {
                // A horizontal run is copied from the brush's expanded row in one call; the
                // expanded array must be at least end - start bytes long, or System.arraycopy
                // throws.
                byte[] pattern = brush.expand(color8, dstStride);
                System.arraycopy(pattern, 0, pixels, start, end - start);
            }
        }
    }

    /**
     * Writes fg at pos for each set bit of mask, most significant bit first; the loop ends once
     * the shifted mask is zero, so trailing clear bits cost nothing. Example: 0xa0 writes pos and
     * pos + 2 and stops after three steps.
     */
    private static final void setMaskedBits(byte mask, final byte[] dst, int pos, final byte fg) {
        while (mask != 0) {
            if ((mask & 0x80) != 0) {
                dst[pos] = fg;
            }
            mask <<= 1;
            pos++;
        }
    }

    /**
     * Draws a 1-bit mask in the brush colour, with each row starting on a fresh byte of data, so a
     * row w pixels wide uses (w + 7) / 8 bytes; clear bits leave the destination as it was.
     */
    public void putPackedBits(int x, int y, int w, int h, byte[] data, int offset) {
        int stride = getStride();
        int start = x + y * stride;
        int end = start + h * stride;
        brush.realize();
        byte color = brush.color;

        for (int pos = start; pos < end; pos += stride) {
            final int next = pos + w;
            for (int i = pos; i < next; i += 8) {
                setMaskedBits(data[offset++], pixels, i, color);
            }
        }
    }

    /**
     * Trims the rows above and below clip first; then, only if the columns also cross clip, masks
     * off the columns outside it, and otherwise hands the trimmed rows to putPackedBits.
     */
    public void putPackedBitsClipped(int x, int y, int w, int h, byte[] data, int offset,
            Rectangle clip) {

        int stride = getStride();
        int scan = (w + 7) / 8;
        // Example: y 10 and h 20 with a clip starting at row 15 and 10 rows high give rowDelta 5,
        // so y becomes 15, h becomes 15 and offset skips 5 * scan bytes; the bottom check removes
        // 5 more rows, leaving h 10.
        int rowDelta = clip.y - y;
        if (rowDelta > 0) {
            y += rowDelta;
            h -= rowDelta;
            offset += rowDelta * scan;
        }
        rowDelta = y + h - (clip.y + clip.height);
        if (rowDelta > 0) {
            h -= rowDelta;
        }
        if (h <= 0) {
            return;
        }

        if (x < clip.x || x + w > clip.x + clip.width) {

            // colDelta and colEnd bound the visible columns relative to x; an empty range means
            // nothing is drawn.
            int colDelta = Math.max(0, clip.x - x);
            int colEnd = Math.min(w, clip.x + clip.width - x);

            if (colDelta >= colEnd) {
                return;
            }

            int start = x + y * stride;
            int dataPos = offset;

            brush.realize();
            byte color = brush.color;

            for (int row = h; row > 0; --row) {
                // Starts at colDelta rounded down to a multiple of 8, so each step reads exactly
                // one data byte.
                for (int pos = colDelta & ~7; pos < colEnd; pos += 8) {
                    byte mask = data[dataPos + pos / 8];
                    if (pos < colDelta) {
                        // Bit 7 of each byte is column pos, so 0xff >>> n keeps the columns from
                        // pos + n onward; with colDelta - pos = 3 the mask keeps 0x1f.
                        mask &= 0xff >>> (colDelta - pos);
                    }
                    if (pos > colEnd - 8) {
                        // 0xff00 >> n keeps the top n bits of the low byte; with colEnd - pos = 3
                        // that is 0xe0, columns pos to pos + 2. Only a row's last byte can meet
                        // this test, since earlier bytes end at least 8 columns before colEnd.
                        mask &= 0xff00 >> (colEnd - pos);
                    }
                    setMaskedBits(mask, pixels, start + pos, color);
                }
                start += stride;
                dataPos += scan;
            }
        } else {
            putPackedBits(x, y, w, h, data, offset);
        }
    }

    public void drawSurface(Surface source, Rectangle srcRect, Rectangle dstRect, Rectangle clip) {
    }

    /**
     * Combines a w by h block of srcSurface at (x2, y2) into this surface at (x1, y1) using rop;
     * copies within this surface go to copyAreaRop, which handles overlap.
     */
    public void copySurfaceRop(byte rop, int x1, int y1, int w, int h, Surface srcSurface,
            int x2, int y2) {

        if (srcSurface == this) {
            copyAreaRop(rop, x1, y1, w, h, x2, y2);
            return;
        }

        byte[] srcBytes;
        byte[] colorTable;
        PaletteSurface srcPalette;
        boolean haveMask = false;
        int minMask = -1;

        // Type 1 and unknown types draw nothing; types 0, 2 and 3 all end with srcBytes holding
        // the source's pixel bytes and colorTable holding its index map.
        switch (srcSurface.getSurfaceType()) {
            case 0:
                // pixel surface, converted to palette indices first
                PixelSurface rgbSurface = (PixelSurface) srcSurface;
                srcPalette = rgbSurface.convert(getPaletteCache());
                colorTable = srcPalette.getIndexMap();
                srcBytes = srcPalette.pixels;
                break;
            case 1:
                return;
            case 3:
                // source indices are translated through its index map
                haveMask = true;
                // fall through
            case 2:
                srcPalette = (PaletteSurface) srcSurface;
                colorTable = srcPalette.getIndexMap();
                srcBytes = srcPalette.pixels;
                break;
            default:
                return;
        }

        // Each surface uses its own stride; dstNext is the start of the first row past the block.
        int dstPos = x1 + y1 * getStride();
        int dstNext = dstPos + h * getStride();
        int dstStride = getStride();

        int srcPos = x2 + y2 * srcSurface.getStride();
        int srcStride = srcSurface.getStride();

        // A copy with no index translation moves each row with one System.arraycopy; rop 0xcc
        // takes this path because its truth table yields the source alone.
        if (!haveMask && minMask < 0 && rop == (byte) 0xcc) {
            for (; dstPos < dstNext; dstPos += dstStride, srcPos += srcStride) {
                System.arraycopy(srcBytes, srcPos, pixels, dstPos, w);
            }
            return;
        }

        // The pattern position follows the destination's linear offset modulo brush.stride, so the
        // pattern stays aligned to the surface wherever the copy starts; e.g. dstPos 130 with
        // brush stride 64 starts at 2, and the next row, with stride 100, starts at 38.
        if (BrushState.needsBrush(rop)) {
            byte[] pat = brush.getPattern(dstStride);
            int brushStride = brush.stride;
            int patPos = dstPos % brushStride;
            int dstRowStart = dstPos;
            int srcRowStart = srcPos;
            for (; dstRowStart < dstNext; srcRowStart += srcStride, dstRowStart += dstStride) {
                int tPos = patPos;
                for (dstPos = dstRowStart, srcPos = srcRowStart; dstPos < dstRowStart + w;) {
                    int color = srcBytes[srcPos] & 0xff;
                    if (haveMask) {
                        color = colorTable[color] & 0xff;
                    }
                    // ternaryRop works bit by bit on palette indices, not on colours.
                    pixels[dstPos] = ternaryRop(rop, (byte) color, pat[tPos], pixels[dstPos]);
                    dstPos++;
                    srcPos++;
                    tPos++;
                }
                patPos = (patPos + dstStride) % brushStride;
            }

        } else {
            int dstRowStart = dstPos;
            int srcRowStart = srcPos;
            for (; dstRowStart < dstNext; srcRowStart += srcStride, dstRowStart += dstStride) {
                int dstRowNext = dstRowStart + w;
                int dstPixelColor;

                // binaryRop reads only the low four bits of rop, the half of the truth table where
                // the pattern bit is clear; this branch runs when BrushState.needsBrush is false.
                if (!haveMask) {
                    for (dstPos = dstRowStart, srcPos = srcRowStart; dstPos < dstRowNext;) {
                        pixels[dstPos] = binaryRop(rop, srcBytes[srcPos], pixels[dstPos]);
                        dstPos++;
                        srcPos++;
                    }
                } else {
                    // A low nibble of 12 yields the source alone, so translated indices are stored
                    // directly without calling binaryRop.
                    if ((rop & 15) == 12) {
                        for (dstPos = dstRowStart, srcPos = srcRowStart; dstPos < dstRowNext;) {
                            pixels[dstPos] = colorTable[srcBytes[srcPos] & 0xff];
                            dstPos++;
                            srcPos++;
                        }
                    } else {
                        for (dstPos = dstRowStart, srcPos = srcRowStart; dstPos < dstRowNext;) {
                            dstPixelColor = binaryRop(rop, colorTable[srcBytes[srcPos]
                                    & 0xff], pixels[dstPos]);
                            pixels[dstPos] = (byte) dstPixelColor;
                            dstPos++;
                            srcPos++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies rop to a block moved within this surface, choosing the walk direction so that each
     * source pixel is read before an overlapping destination write; rop 0xcc is a plain copy and
     * goes to copyArea2.
     */
    public void copyAreaRop(byte rop, int dstX, int dstY, int w, int h, int srcX, int srcY) {

        int i, j;

        if (rop == (byte) 0xcc) {
            copyArea2(dstX, dstY, w, h, srcX, srcY);
            return;
        }

        int stride = getStride();
        // When the destination is above the source, rows go top to bottom; otherwise they start
        // from the last row and move upward.
        boolean down = dstY < srcY;
        int delta = (down ? stride : -stride);
        int y1 = down ? dstY : dstY + (h - 1);
        int y2 = down ? srcY : srcY + (h - 1);

        int dstStart = dstX + y1 * stride;

        int srcStart = srcX + y2 * stride;

        // on the same row with the destination to the right, copy backwards
        boolean ascending = true;
        // When the rows differ, or the destination lies left of the source on the same row, a
        // left-to-right walk reads each source pixel before it is overwritten.
        if (y1 != y2 || dstX < srcX) {
            ascending = true;
        } else {
            ascending = false;
            // Moving both starts back by one lets the descending loops run from start + w down to
            // the real start, with an exclusive lower bound.
            --dstStart;
            --srcStart;
        }

        if (BrushState.needsBrush(rop)) {
            byte[] pat = brush.getPattern(stride);
            int brushStride = brush.stride;
            for (int row = 0; row < h; row++, srcStart += delta, dstStart += delta) {
                int patPos = dstStart % brushStride;
                if (ascending) {
                    int destNext = dstStart + w;
                    for (i = dstStart, j = srcStart; i < destNext; i++) {
                        pixels[i] = ternaryRop(rop, pixels[j], pat[patPos++], pixels[i]);
                        j++;
                    }
                } else {
                    int destNext = dstStart + w;
                    // Pattern index of the row's last pixel: dstStart + 1 is the row's real start,
                    // and w - 1 steps past it.
                    patPos = (dstStart + 1) % brushStride + w - 1;
                    for (i = destNext, j = srcStart + w; i > dstStart;) {
                        // Java evaluates the index of pixels[i] on the left before the right-hand
                        // side, so the result lands at the old i, and the post-decrements then
                        // move all three positions one pixel left.
                        pixels[i] = ternaryRop(rop, pixels[j--], pat[patPos--], pixels[i--]);
                    }
                }
            }
        } else {
            for (int row = 0; row < h; row++, srcStart += delta, dstStart += delta) {
                if (ascending) {
                    int destNext = dstStart + w;
                    for (i = dstStart, j = srcStart; i < destNext;) {
                        pixels[i] = binaryRop(rop, pixels[j], pixels[i]);
                        i++;
                        j++;
                    }
                } else {
                    int destNext = dstStart + w;
                    for (i = destNext, j = srcStart + w; i > dstStart;) {
                        pixels[i] = binaryRop(rop, pixels[j--], pixels[i--]);
                    }
                }
            }
        }
    }

    /**
     * Fills a width by height block with the brush pattern, combined into the destination by rop
     * with no source operand; 0x55, 0, 0xff and 0xf0 have direct paths.
     */
    public void fillRop(byte rop, int x, int y, int width, int height) {

        int stride = getStride();
        int pos = x + stride * y;
        int end = pos + height * stride;

        byte[] pat;
        int brushStride = 0;
        switch (rop) {
            // 0x55 yields the inverse of the destination, so each byte is flipped.
            case (byte) 0x55:
                for (int dstPos = pos; dstPos < end; dstPos += stride) {
                    int dstPosEnd = dstPos + width;
                    for (int i = dstPos; i < dstPosEnd;) {
                        pixels[i] = (byte) ~pixels[i];
                        i++;
                    }
                }
                return;

            case 0:
            case (byte) 0xff:
                pat = brush.expand((byte) rop, stride);
                for (int dstPos = pos; dstPos < end; dstPos += stride) {
                    System.arraycopy(pat, 0, pixels, dstPos, width);
                }
                return;

            // 0xf0 yields the pattern alone, copied row by row from the offset that keeps it
            // aligned to the surface.
            case (byte) 0xf0:
                pat = brush.getPattern(stride);
                brushStride = brush.stride;
                for (int dstPos = pos; dstPos < end; dstPos += stride) {
                    System.arraycopy(pat, dstPos % brushStride, pixels, dstPos, width);
                }
                return;
        }

        pat = brush.getPattern(stride);
        brushStride = brush.stride;

        // Bits 2 to 5 of the truth table form a binary table with the pattern in the source role;
        // for a rop that ignores the source this is exact, e.g. 0x5a gives 6, an XOR of pattern
        // and destination.
        byte binaryRop = (byte) ((rop >> 2) & 0x0f);
        for (int dstPos = pos; dstPos < end; dstPos += stride) {
            int patPos = dstPos % brushStride;
            int dstPosEnd = dstPos + width;
            for (int i = dstPos; i < dstPosEnd;) {
                pixels[i] = binaryRop(binaryRop, pat[patPos], pixels[i]);
                i++;
                patPos++;
            }
        }
    }

    /**
     * Copies a w by h block from (x2, y2) to (x1, y1) within this surface, then reports the
     * destination as dirty.
     */
    public void copyArea2(int x1, int y1, int w, int h, int x2, int y2) {
        if (!useNativeCopyArea) {
            int stride = getStride();
            // Rows go top to bottom when the destination is not below the source, and bottom up
            // otherwise, so no source row is overwritten before it is read; System.arraycopy
            // already handles overlap within a row.
            boolean down = y1 <= y2;
            int delta = (down ? stride : -stride);
            int dstRow = down ? y1 : y1 + (h - 1);
            int srcRow = down ? y2 : y2 + (h - 1);

            int dstStart = x1 + dstRow * stride;

            int srcStart = x2 + srcRow * stride;
            for (int row = 0; row < h; row++) {
                System.arraycopy(pixels, srcStart, pixels, dstStart, w);
                dstStart += delta;
                srcStart += delta;
            }
        } else {
            // Graphics.copyArea takes the source corner and the offset to the destination, and
            // draws into the same raster that pixels backs.
            getGraphics().copyArea(x2, y2, w, h, x1 - x2, y1 - y2);
        }
        markDirty(x1, y1, w, h);
    }

    /**
     * Copies the first width bytes of the brush colour, expanded to the surface stride, into each
     * row, then reports the block dirty.
     */
    public void fillRect(int x, int y, int width, int height) {
        int stride = getStride();
        int pos = x + stride * y;
        int end = pos + height * stride;

        byte[] pat = brush.expand(brush.color, stride);
        for (int dstPos = pos; dstPos < end; dstPos += stride) {
            System.arraycopy(pat, 0, pixels, dstPos, width);
        }
        markDirty(x, y, width, height);
    }

    /**
     * Evaluates an 8-entry truth table bit by bit: bit P*4 + S*2 + D of rop gives the result for
     * those input bits, so the low nibble covers pattern bits of 0 and the high nibble pattern
     * bits of 1. Example: 0xcc has bits 2, 3, 6 and 7 set, so the result is S.
     */
    private static byte ternaryRop(byte rop, byte source, byte pattern, byte destination) {
        byte S = source;
        byte P = pattern;
        byte D = destination;

        int register1 = 0;
        int register2 = 0;
        switch (rop & 0x0f) {
            case 1:
                register1 = ~(S | P | D);
                break;
            case 2:
                register1 = (~(S | P) & D);
                break;
            case 3:
                register1 = ~(S | P);
                break;
            case 4:
                register1 = (~(D | P) & S);
                break;
            case 5:
                register1 = ~(D | P);
                break;
            case 6:
                register1 = ((S ^ D) & ~P);
                break;
            case 7:
                register1 = ~((S & D) | P);
                break;
            case 8:
                register1 = (S & ~P & D);
                break;
            case 9:
                register1 = ~((S ^ D) | P);
                break;
            case 10:
                register1 = (D & ~P);
                break;
            case 11:
                register1 = ((D | ~S) & ~P);
                break;
            case 12:
                register1 = (S & ~P);
                break;
            case 13:
                register1 = ((S | ~D) & ~P);
                break;
            case 14:
                register1 = ((S | D) & ~P);
                break;
            case 15:
                register1 = ~P;
                break;
            case 0:
                register1 = 0;
                break;
        }

        // Adds the terms where the pattern bit is 1 to those already computed.
        switch ((rop >> 4) & 0x0f) {
            case 1:
                register2 = (register1 | (~S & P & ~D));
                break;
            case 2:
                register2 = (register1 | (~S & P & D));
                break;
            case 3:
                register2 = (register1 | (~S & P));
                break;
            case 4:
                register2 = (register1 | (~D & P & S));
                break;
            case 5:
                register2 = (register1 | (~D & P));
                break;
            case 6:
                register2 = (register1 | ((S ^ D) & P));
                break;
            case 7:
                register2 = (register1 | (~(S & D) & P));
                break;
            case 8:
                register2 = (register1 | (S & P & D));
                break;
            case 9:
                register2 = (register1 | (~(S ^ D) & P));
                break;
            case 10:
                register2 = (register1 | (D & P));
                break;
            case 11:
                register2 = (register1 | ((D | ~S) & P));
                break;
            case 12:
                register2 = (register1 | (S & P));
                break;
            case 13:
                register2 = (register1 | ((S | ~D) & P));
                break;
            case 14:
                register2 = (register1 | ((S | D) & P));
                break;
            case 15:
                register2 = (register1 | P);
                break;
            case 0:
                register2 = (register1 | 0);
                break;
        }
        return (byte) register2;
    }

    /**
     * Uses the low nibble as a 4-entry truth table indexed by S*2 + D, so 6 (bits 1 and 2) is S
     * XOR D and 12 returns S; every nibble value has a case.
     */
    private static byte binaryRop(byte rop, byte source, byte destination) {
        byte S = source;
        byte D = destination;
        switch (rop & 0x0f) {
            case 1:
                return (byte) ~(S | D);
            case 2:
                return (byte) (~S & D);
            case 3:
                return (byte) ~S;
            case 4:
                return (byte) (~D & S);
            case 5:
                return (byte) ~D;
            case 6:
                return (byte) (S ^ D);
            case 7:
                return (byte) ~(S & D);
            case 8:
                return (byte) (S & D);
            case 9:
                return (byte) ~(S ^ D);
            case 10:
                return D;
            case 11:
                return (byte) (D | ~S);
            case 12:
                return S;
            case 13:
                return (byte) (S | ~D);
            case 14:
                return (byte) (S | D);
            case 15:
                return -1;
            case 0:
                return 0;
        }

        return 0;
    }

    /**
     * Forwards the changed rectangle to the accelerator when there is one.
     */
    public void markDirty(int x, int y, int width, int height) {
        if (accelerator != null) {
            accelerator.markDirty(x, y, width, height);
        }
    }

}
