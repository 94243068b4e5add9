/*
 * A software raster surface that keeps its pixels in a 32-bit RGB int array shared with a
 * BufferedImage, and draws straight into that array: solid and pattern fills, monochrome bitmap
 * expansion, raster-operation blits from RGB or 8-bit palette surfaces, stretched copies and
 * overlapping rectangle moves. Each operation turns (x, y) into the offset x + y * stride. Raster
 * operations are 8-bit codes that combine source, pattern (taken from the shared BrushState) and
 * destination bit by bit through ropTernary or ropBinary. Palette sources are read through a
 * 256-entry lookup table that is rebuilt from the palette model, with any override or transparent
 * index applied, before each such blit. When a display context is given, an Accelerator is
 * created, and setAlphaLevel, flush, release and markDirty are forwarded to it.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.gui.DisplayContext;
import com.pelvaro.client.session.ui.UiCallback;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;

final class BitmapSurface extends PixelSurface implements Drawable {

    /**
     * Chooses the copyRect path once per instance: true on any platform where the flag is false,
     * and then copyRect goes through Graphics.copyArea instead of moving rows in the array itself.
     */
    private final boolean useSoftCopy = !PlatformInfo.isMacOsFlag();
    
    /**
     * A 32-bit layout with red, green and blue masks and no alpha mask, matching the TYPE_INT_RGB
     * pixels handed to the Accelerator.
     */
    private static final DirectColorModel rgbColorModel = new DirectColorModel(32,
                                                        0x00FF0000, // Red
                                                        0x0000FF00, // Green
                                                        0x000000FF);// Blue

    private BrushState brush;
    private Accelerator accelerator;
    /**
     * Base 256-entry palette, addressed directly by an 8-bit index; an index outside 0..255 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final int[] palette = new int[256];
    private final PaletteModel paletteModel = new PaletteModel(palette);
    private final int[] intBuffer = null;
    private final long[] longBuffer = null;
    private long cacheKey = 0; 

    private BufferedImage image;

    private Graphics graphics;

    /**
     * The BrushState is held by reference, so its rop, foreground and pattern are read at the
     * moment each draw call runs, not copied here.
     */
    BitmapSurface(int width, int height, BrushState brush, DisplayContext displayContext, UiCallback ui) {

        super(width, height);

        this.brush = brush;

        this.image = new BufferedImage(width, height,  BufferedImage.TYPE_INT_RGB);
        // Aliases the image's backing array, so every write to pixels below shows up in image with
        // no separate copy step.
        this.pixels = ((DataBufferInt)this.image.getRaster().getDataBuffer()).getData();

        // With no display context there is no accelerator, and each forwarding method below then
        // does nothing.
        if (displayContext != null) {
            accelerator = Accelerator.create(this, rgbColorModel, width, height, displayContext, ui, brush.getAcceleratorConfig());
            setAcceleratorHandle(accelerator.getHandle());
        }
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setAlphaLevel(int alpha) {
        if (accelerator != null) {
            accelerator.setAlphaLevel(alpha);
        }
    }

    public void flush() {
        if (accelerator != null) {
            accelerator.flush();
        }
    }

    /**
     * Disposing the Graphics and nulling it lets ensureGraphics build a fresh one if the surface
     * is drawn to again.
     */
    public void release() {

        if (accelerator != null) {
            accelerator.release();
        }
        
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
    }

    
    /**
     * Scratch table reused by every palette blit and stretch; setupPaletteLut overwrites all 256
     * entries before each use, so values left over from an earlier call never leak through.
     */
    private int[] paletteLut = new int [256];
    
    
    /**
     * If we haven't created the graphics that can draw on the cache image then we create it
     * now. This is needed when we do soft copy.
     */
    private Graphics ensureGraphics() {

        if (graphics == null) {
            graphics = image.getGraphics();
        }

        return graphics;
    }

    public void endFrame() {
        
        // do nothing
    }
    
    public Surface getSurface() {

        return this;
    }
    
    public int getPaletteEntry(int idx) {

        return palette[idx];
    }
    

    /**
     * Returns the palette model, not the RGB model, so callers see the indexed palette as it
     * stands at that moment.
     */
    public ColorModel getColorModel() {

        return paletteModel;
    }

    public void setPaletteEntry(int idx, int rgb) {

        palette[idx] = rgb;
    }
    
    /**
     * Writes the brush foreground at offsets start, start+step, ... below stop. Rops 0x00 and 0xFF
     * do not depend on the destination, so they become plain copies (rop 0xF0) of 0 or all-ones;
     * any other code goes through ropTernary with source 0, the colour as pattern and the existing
     * pixel.
     */
    public void fillRun(int start, int stop, int step) {

        byte rop = brush.rop;

        brush.resolveForeground();

        int fgc = brush.foreground;

        if (rop == (byte)0x00) {
            fgc = 0;
            rop = (byte) 0xf0;
        } else if (rop == (byte)0xff) {
            fgc = 0xffffffff;
            rop = (byte) 0xf0;
        }

        if (rop != (byte)0xf0) {

            // For these ROPs, we read the destination.
            for (int i = start; i < stop; i += step) {
                this.pixels[i] = ropTernary(rop, 0, fgc, this.pixels[i]);
            }

        } else {

            int bd = getStride();

            // A contiguous run (step 1) is filled with one arraycopy from a solid line of the
            // colour, taking stop - start entries from it.
            if (step == 1 && bd != 1) {
                System.arraycopy(BrushState.solidLine(fgc, bd), 0, this.pixels, start, stop - start);
            } else {
                for (int i = start; i < stop; i += step) {
                    this.pixels[i] = fgc;
                }
            }
        }
    }

    /**
     * Walks the byte from its top bit down: each set bit writes fgc at the matching offset, and a
     * clear bit leaves the pixel untouched, so zero bits act as transparent. The loop stops as
     * soon as the remaining bits are all zero. For 0xA0 it writes idxOff+0 and idxOff+2, and after
     * the next shift the byte is 0x00, so it ends.
     */
    private static final void setupPaletteMap(byte ind, int[] idx, int idxOff, int fgc) {

        // The compound shift narrows the result back to a byte, which is why the top bit falls off
        // and the value reaches zero.
        for (byte idx2 = ind; idx2 != 0; idx2 <<= 1, idxOff++) {
            if ((idx2 & 0x80) != 0) idx[idxOff] = fgc;
        }
    }

    /**
     * The bitmap packs one bit per pixel, most significant bit leftmost, and each row takes
     * ceil(width/8) consecutive bytes; idx moves forward through them across all rows, so the rows
     * must be stored back to back with no padding.
     */
    public void drawMonoBits(int dx, int dy, int width, int height, byte[] ind, int idx) {

        int lineStride = getStride();

        int topOffset = dy * lineStride + dx; 
        int endOffset = topOffset + height*lineStride;

        brush.resolveMonoForeground();
        int fgc = brush.foreground;

        for (int y0 = topOffset; y0 < endOffset; y0 += lineStride) {

            // Whole bytes are expanded, so in the last byte of a row any set bit past width is
            // also drawn.
            for (int x0 = y0, x1 = y0 + width; x0 < x1; x0 += 8) {

                setupPaletteMap(ind[idx++], pixels, x0, fgc);
            }
        }
    }

    /**
     * Trims the bitmap to the clip rectangle c before expanding it. For example, with y = 10 and
     * c.y = 13, three rows are skipped, idx moves ahead by 3 * stride bytes, and h shrinks by 3.
     */
    public void drawMonoBitsClipped(int x, int y, int w, int h, byte[] ind, int idx, Rectangle c) {

        int topY = y;
        int endY = topY + h;

        int lineStride = getStride();
        // Bytes per bitmap row: a width of 13 needs (13+7)/8 = 2.
        int stride = (w + 7)/8;

        if (c.y - topY > 0) {
            // skip off the beginning.
            int offscreen = c.y - topY;
            topY += offscreen;
            idx += offscreen*stride;
            h -= offscreen;
        }

        // After the top trim topY + h still equals the original bottom edge, so this is how far
        // the bitmap runs below the clip.
        if (topY + h - (c.y + c.height) > 0) {
            // skip off the end.
            endY -= topY + h - (c.y + c.height);
            h = endY - topY;
        }

        if (h <= 0) {
            return;
        }
        
        // Fully inside horizontally: no per-byte masking is needed, so the cheaper unclipped loop
        // does the work.
        if (x >= c.x && x + w <= c.x + c.width) {

            drawMonoBits(x, topY, w, h, ind, idx);
            return;
        }

        int topX = x;

        // startX and stopX are columns relative to x that bound the visible part, for example c.x
        // = x + 3 gives startX = 3.
        int startX = Math.max(0, c.x - topX);
        int stopX = Math.min(w, c.x + c.width - topX); 

        if (startX >= stopX) {
            return;
        }

        int topOffset = topY * lineStride + topX;
        int endOffset = topOffset + h*lineStride;

        brush.resolveMonoForeground();
        int fgc = brush.foreground;

        for (int y0 = topOffset, i0 = idx; y0 < endOffset; y0 += lineStride, i0 += stride) {

            // Begins at the byte boundary at or before startX, so the byte holding startX is read
            // whole and then masked.
            for (int x0 = startX & ~7, tinycoord; x0 < stopX; x0 += 8) {

                byte bi = ind[i0 + x0/8];

                if ((tinycoord = x0 - startX) < 0) {
                    // Clears the bits left of startX: with startX = 3 and x0 = 0 the mask is 0xff
                    // >>> 3 = 0x1F, which drops pixels 0 to 2.
                    bi &= 0xff >>> -tinycoord;
                }

                if ((tinycoord = stopX - x0) < 8) {
                    // Keeps only the first stopX - x0 bits: with stopX = 13 and x0 = 8, 0xffffff00
                    // >> 5 is 0xfffffff8, whose low byte 0xF8 keeps pixels 8 to 12. The arithmetic
                    // shift brings in ones because the constant is negative.
                    bi &= 0xffffff00 >> tinycoord;
                }

                setupPaletteMap(bi, pixels, x0 + y0, fgc);
            }
        }

    }

    /**
     * A blit from this same surface goes to ropCopyRect, which orders rows and columns so
     * overlapping areas are read before they are overwritten. Other sources are chosen by type
     * code: 0 is an RGB pixel surface, and 1, 2 and 3 are palette surfaces drawn with the primary
     * override, with only a transparent index, or with the alternate override.
     */
    public void blitRop(byte rop, int dx, int dy, int w, int h, Surface src, int sx, int sy) {

        if (src == this) {
            ropCopyRect(rop, dx, dy, w, h, sx, sy);
            return;
        }
        
        int dH = getHeight();
        final int dB = getStride(); 
        final int sB = src.getStride();

        final int sT = src.getType();
        
        PixelSurface ps = null;
        PaletteSurface pls = null;
        switch (sT) {

            default:
                // other surface types are not blitted.
                return;

            case 0:
                ps = (PixelSurface) src;
                blitRopFromRgb(rop, dx, dy, w, h, ps, sx, sy, dH, dB, sB);
                return;

            case 1:
                pls = (PaletteSurface)src;
                final int isN = pls.transparentIndex;
                // The model change is made before the lookup table is built, because
                // setupPaletteLut reads its colours from the model, and it is undone with restore
                // once the blit is done.
                paletteModel.applyOverride(pls.getPaletteOverride(), isN);

                setupPaletteLut(paletteModel, isN);
                blitRopFromPalette(rop, dx, dy, w, h, pls, sx, sy, dH, dB, sB);

                paletteModel.restore();
                return;

            case 2:
                pls = (PaletteSurface)src;
                final int spN = pls.transparentIndex;

                // Same pattern as above but only the transparent index changes, and it is cleared
                // again afterwards.
                paletteModel.setTransparentIndex(spN);
                
                setupPaletteLut(paletteModel, spN);
                blitRopFromPalette(rop, dx, dy, w, h, pls, sx, sy, dH, dB, sB);

                paletteModel.clearTransparentIndex();
                return;

            case 3:
                pls = (PaletteSurface)src;
                final int itN = pls.transparentIndex;
                paletteModel.applyOverride(pls.getAlternatePaletteOverride(), itN);

                setupPaletteLut(paletteModel, itN);
                blitRopFromPalette(rop, dx, dy, w, h, pls, sx, sy, dH, dB, sB);

                paletteModel.restore();
                return;
        }
    }

    /**
     * A negative transparentIndex means none; otherwise that entry is forced to 0, so those source
     * pixels are drawn as black (or, in the 0xB8 blit, let the pattern through).
     */
    private void setupPaletteLut(PaletteModel plm, int transparentIndex) {
        plm.copyColorsTo(paletteLut);
        if (transparentIndex >= 0) {
            paletteLut[transparentIndex] = 0;
        }
    }

    /**
     * Source and destination each have their own stride, so their offsets move forward separately,
     * row by row. 0xCC is a straight copy done as one arraycopy per row; other codes go through
     * ropTernary if they use the pattern, and through ropBinary if not.
     */
    private void blitRopFromRgb(byte rop, int dx, int dy, int w, int h, PixelSurface src, int sx, int sy, final int dH, final int dB, final int sB) {
        final int[] sd = src.pixels;
        int da = dx + dB*dy;
        int sa = sx + sB*sy;
        int dEnd = da + dB*h;

        if (rop == (byte)0xCC) {
            int src0 = sa;

            for (int a1 = da; a1 < dEnd; a1 += dB, src0 += sB) {
                System.arraycopy(sd, src0, pixels, a1, w);
            }

            return;
        }

        if (BrushState.usesPattern(rop)) {
            int pat1[] = brush.getPattern(dB);
            int patCount = brush.patternLength;
            // The pattern is indexed by destination offset modulo patternLength. For example, with
            // dB = 100, patCount = 8 and da = 205, the first row starts at 5 and the next at
            // (5+100)%8 = 1.
            int patX = da % patCount;

            for (int dStart = da, sStart0 = sa; dStart < dEnd; dStart += dB, sStart0 += sB) {
                int dY = dStart, sY = sStart0, pX = patX;
                // pX is not wrapped inside the row, so it runs up to patX + w - 1 and pat1 must
                // have at least that many entries.
                for (int dEnd2 = dStart + w; dY < dEnd2; ++pX, ++sY) {
                    pixels[dY] = ropTernary(rop, sd[sY], pat1[pX], pixels[dY]); ++dY;
                }
                patX += dB; patX %= patCount;
            }

            return;

        } else {

            for (int dStart = da, sStart0 = sa; dStart < dEnd; dStart += dB, sStart0 += sB) {
                int dY = dStart, sY = sStart0;
                for (int dEnd2 = dStart + w; dY < dEnd2; ++sY) {
                    pixels[dY] = ropBinary(rop, sd[sY], pixels[dY]); ++dY;
                }
            }
        }
    }

    /**
     * Each source byte is masked with 255 so indices 128 to 255 are not negative, then mapped to
     * RGB through paletteLut. Codes that use no pattern are handled with ropBinary in the default
     * branch; 0xCC and 0xB8 have direct loops; every other pattern code falls out of the switch to
     * the ropTernary loop at the end.
     */
    private void blitRopFromPalette(byte rop, int dx, int dy, int w, int h, PaletteSurface pls, int sx, int sy, final int dH, final int dB, final int sB) {

        final byte[] pls2 = pls.indices;
        int dY, sY, da = dx + dB*dy;
        int sa = sx + sB*sy;
        int dEnd = da + dB*h;

        switch (rop) { 

        default:

            // rops that use a pattern are handled after the switch.
            if (BrushState.usesPattern(rop)) {
                break;
            }

            for (int dStart = da, sStart0 = sa; dStart < dEnd; dStart += dB, sStart0 += sB) {
                dY = dStart; sY = sStart0; 
                for (int dEnd2 = dStart + w; dY < dEnd2; ++sY) {
                    pixels[dY] = ropBinary(rop, paletteLut[pls2[sY] & 255], pixels[dY]); ++dY;
                }
            }

            return;

        case (byte)0xCC:

            for (int dStart = da, sStart0 = sa; dStart < dEnd; dStart += dB, sStart0 += sB) {
                dY = dStart; sY = sStart0;
                for (int dEnd2 = dStart + w; dY < dEnd2; ++dY, ++sY) {
                    pixels[dY] = paletteLut[pls2[sY] & 255];
                }
            }
            return;

        case (byte)0xB8:

            // keeps the destination where the source is set and takes the pattern elsewhere.

            int[] pat2 = brush.getPattern(dB);
            int patCount2 = brush.patternLength;
            int pat2X = da % patCount2;

            for (int dStart = da, sStart0 = sa; dStart < dEnd; dStart += dB, sStart0 += sB) {
                int pX = pat2X;
                dY = dStart; sY = sStart0;
                for (int dEnd2 = dStart + w; dY < dEnd2; ++dY, ++sY, ++pX) {
                    int pat2Elt;
                    // Computes ((P ^ D) & S) ^ P: where a source bit is 1 this gives D, and where
                    // it is 0 it gives P. A source entry of 0, such as the transparent index,
                    // therefore shows the pattern in full.
                    pixels[dY] = ((pat2Elt = pat2[pX]) ^ pixels[dY]) & paletteLut[pls2[sY] & 255] ^ pat2Elt;
                }
                pat2X += dB; pat2X %= patCount2;
            }

            return;
        }

        int pat1[] = brush.getPattern(dB);
        int patCount1 = brush.patternLength;
        int pat1X = da % patCount1;

        for (int dStart = da, sStart0 = sa; dStart < dEnd; dStart += dB, sStart0 += sB) {
            int pX = pat1X;
            dY = dStart; sY = sStart0;
            for (int dEnd2 = dStart + w; dY < dEnd2; ++dY, ++sY, ++pX) {
                pixels[dY] = ropTernary(rop, paletteLut[pls2[sY] & 255], pat1[pX], pixels[dY]);
            }
            pat1X += dB; pat1X %= patCount1;
        }
    }


    /**
     * Moves a rectangle within this surface through a raster operation. Rows run top-down when the
     * destination is above the source and bottom-up otherwise, so source rows are read before they
     * are overwritten. Within a shared row where the source is not to the right of the
     * destination, columns run right to left for the same reason.
     */
    public void ropCopyRect(byte rop, int dx, int dy, int w, int h, int sx, int sy) {

        // A plain copy goes to copyRect, which also marks the area dirty.
        if (rop == (byte)(0xCC)) {
            copyRect(dx, dy, w, h, sx, sy);
            return;
        }

        final int dB = getStride();

        int sAdd, dAdd;
        boolean forward = dy < sy;

        sAdd = forward ? dB : -dB;
        dAdd = sAdd;

        int cY = h - 1;
        int dY = dB*(forward ? dy : dy + cY) + dx;
        int sY = dB*(forward ? sy : sy + cY) + sx;

        // copy right to left when source and destination share a row and the source is not to the right.
        forward = !(dy == sy && dx >= sx);

        // Moves both bases one to the left, so the backward loops below, which run from base + w
        // down to base + 1, cover the original columns w-1 down to 0.
        if (!forward) { --dY; --sY; }

        int dX, sX;

        if (BrushState.usesPattern(rop)) {

            // op uses a pattern. Rare case.
            
            int pat1[] = brush.getPattern(dB);
            int patCount = brush.patternLength, patX;

            while (cY-- >= 0) {
                patX = dY % patCount;
                if (forward) {
                    for (dX = dY, sX = sY; dX < dY + w; ++dX, ++sX, ++patX) {
                        pixels[dX] = ropTernary(rop, pixels[sX], pat1[patX], pixels[dX]);
                    }
                } else {
                    // The pattern index is taken from the rightmost destination offset and counts
                    // down with the pixels, so each pixel still meets the pattern entry for its
                    // own offset.
                    for (dX = dY + w, sX = sY + w, patX = (dY + w) % patCount; dX > dY; --dX, --sX, --patX) {
                        pixels[dX] = ropTernary(rop, pixels[sX], pat1[patX], pixels[dX]);
                    }
                }

                sY += sAdd; dY += dAdd;
            }

            return;

        } else {

            while (cY-- >= 0) {
                if (forward) {
                    for (dX = dY, sX = sY; dX < dY + w; ++dX, ++sX) {
                        pixels[dX] = ropBinary(rop,  pixels[sX], pixels[dX]);
                    }
                } else {
                    for (dX = dY + w, sX = sY + w; dX > dY; --dX, --sX) {
                        pixels[dX] = ropBinary(rop,  pixels[sX], pixels[dX]);
                    }
                }

                sY += sAdd; dY += dAdd;
            }
            return;
        }

    }

    /**
     * Fills a rectangle through a rop that reads no source. 0x00 and 0xFF become solid lines, 0x55
     * inverts, 0xF0 copies the pattern, and every other code is applied through ropTernary with
     * source 0.
     */
    public void fillRectRop(byte rop, int dx, int dy, int w, int h) {

        int dst, dstEnd, dstStart, dstX, dstXEnd, patCount, patX;

        final int dB = getStride();

        dst = dstStart = dx + dB*dy;
        dstEnd = dst + dB*h;

        switch (rop) {

            case (byte)0x00:
            case (byte)0xFF:

                // The byte is widened with sign extension, so 0x00 gives the int 0 and 0xFF gives
                // -1, which has all bits set.
                int[] dstArr = BrushState.solidLine(rop, dB);

                for (dstStart = dst, dstEnd = dst +  + dB*h;
                        dstStart < dstEnd;
                        dstStart += dB) {

                    System.arraycopy(dstArr, 0, pixels, dstStart, w);
                }

                return;

            case (byte)0x55:

                // inverts the destination.

                for (dstStart = dst, dstEnd = dst + dB*h;
                     dstStart < dstEnd;
                     dstStart += dB) {
                
                    for (dstX = dstStart, dstXEnd = dstX + w; dstX < dstXEnd; dstX++) {
                        pixels[dstX] = ~pixels[dstX];
                    }
                }

                return;

            case (byte)0xF0:
              
                int[] pat = brush.getPattern(dB);
                patCount = brush.patternLength;

                for (dst = dstStart; dst < dstEnd; dst += dB) {

                    // Starts the copy at dst % patCount, so the pattern lines up with the absolute
                    // offset and not with the rectangle's corner.
                    System.arraycopy(pat, dst % patCount, pixels, dst, w);
                }

                return;
                
            default:

                pat = brush.getPattern(dB);
                patCount = brush.patternLength;

                for (dst = dstStart; dst < dstEnd; dst += dB) {

                    patX = dst % patCount;
                    for (dstX = dst, dstXEnd = dstX + w; dstX < dstXEnd; dstX++,patX++) {
                        pixels[dstX] = ropTernary(rop, 0, pat[patX], pixels[dstX]);
                    }
                }

                return;
        }
    }

    /**
     * Scales rS of the source to rD here by nearest-neighbour sampling with 16.16 fixed-point
     * steps, then trims to clip by moving the source start forward by one step per skipped
     * destination pixel. Type 0 reads RGB pixels directly, and types 1, 2 and 3 go through
     * paletteLut built as in blitRop.
     */
    public void stretchBlit(Surface s, Rectangle rD, Rectangle rS, Rectangle clip) {

        final int stoSC, stoSR;

        int w = rD.width, h = rD.height;
        int dX = rD.x, dY = rD.y;

        final int dB = getStride();

        // The step maps the last destination column to the last source column. For example, with
        // rS.width = 4 and w = 8, the step is (262144-1)/7 = 37449, and column 7 samples 7*37449 =
        // 262143 >>> 16 = 3. The -1 keeps that within width-1. A width of 1 gives step 0, so only
        // the first source column is read.
        stoSC = w > 1 ? ((rS.width << 16) - 1) / (w - 1) : 0;
        stoSR = h > 1 ? ((rS.height << 16) - 1) / (h - 1) : 0;

        int sa, da;
        int sAdd, dAdd;

        // Both start positions move into 16.16 form; sa is the source column and da the source
        // row, not a destination offset.
        sa = rS.x << 16; da = rS.y << 16;
        sAdd = stoSC; dAdd = stoSR;

        if (clip != null) {

            int skip = clip.x - dX;
            if (skip > 0) {
                w -= skip;
                dX += skip;
                sa += skip*sAdd;
            }

            skip = clip.y - dY;
            if (skip > 0) {
                h -= skip;
                dY += skip;
                da += skip*dAdd;
            }

            if (dX + w - (clip.x + clip.width) > 0) {
                w -= (dX + w) - (clip.x + clip.width);
            }

            if (dY + h - (clip.y + clip.height) > 0) {
                h -= (dY + h) - (clip.y + clip.height);
            }
        }

        final int sB = s.getStride();

        int dStart = dY*dB + dX;

        switch (s.getType()) {

        default:
            // other surface types are not stretched.
            return;

        case 0:

            stretchRgb(((PixelSurface)s).pixels, sa, da, sB, sAdd, dAdd, w, h, dStart, dB);

            return;

        case 2:

            setupPaletteLut(paletteModel, ((PaletteSurface)s).transparentIndex);

            stretchPalette(((PaletteSurface)s).indices, sa, da, sB, sAdd, dAdd, w, h, dStart, dB);

            paletteModel.restore();
            return;

        case 1:

            paletteModel.applyOverride(((PaletteSurface)s).getPaletteOverride(), ((PaletteSurface)s).transparentIndex);
            setupPaletteLut(paletteModel, ((PaletteSurface)s).transparentIndex);
            stretchPalette(((PaletteSurface)s).indices, sa, da, sB, sAdd, dAdd, w, h, dStart, dB);
            paletteModel.restore();
            return;

        case 3:

            paletteModel.applyOverride(((PaletteSurface)s).getAlternatePaletteOverride(), ((PaletteSurface)s).transparentIndex);
            setupPaletteLut(paletteModel, ((PaletteSurface)s).transparentIndex);
            stretchPalette(((PaletteSurface)s).indices, sa, da, sB, sAdd, dAdd, w, h, dStart, dB);
            paletteModel.restore();
            return;
        }
    }
    
    // sa and da are the 16.16 fixed point source column and row; sAdd and dAdd their steps.
    private void stretchRgb(int[] sd, int sa, int da, final int sB, int sAdd, int dAdd, int w, int h, int dY, final int dB) {

        int rsR, dY2, dX, dXEnd, row, sx;

        rsR = da; dY2 = dY;

        for (int y = 0; y < h; y++) {
            dX = dY2; dXEnd = dX + w;
            // The integer part of the row position picks the source row; the unsigned shift
            // assumes the position is not negative.
            row = (rsR >>> 16)*sB;

            sx = sa;
            for ( ; dX < dXEnd; sx += sAdd) {
                pixels[dX++] = sd[row + (sx >>> 16)];
            }

            rsR += dAdd; dY2 += dB;
        }
    }

    private void stretchPalette(byte[] sd, int sa, int da, final int sB, int sAdd, int dAdd, int w, int h, int dY, final int dB) {

        int rsR, dY2, dX, dXEnd, row, sx;

        rsR = da; dY2 = dY;

        for (int y = 0; y < h; y++) {
            dX = dY2; dXEnd = dX + w;
            row = (rsR >>> 16)*sB;

            sx = sa;
            for ( ; dX < dXEnd; sx += sAdd) {
                // Same sampling as stretchRgb, with each index byte masked to 0..255 and mapped
                // through paletteLut.
                pixels[dX++] = paletteLut[sd[row + (sx >>> 16)] & 255];
            }

            rsR += dAdd; dY2 += dB;
        }
    }

    /**
     * Moves a rectangle within this surface by plain copy and then marks the destination dirty so
     * the accelerator, if any, picks it up.
     */
    public void copyRect(int dx, int dy, int w, int h, int sx, int sy) {

        if (!useSoftCopy) {

            final int dB = getStride();

            int sa, da;
            int sAdd, dAdd;
            // System.arraycopy copes with overlap inside one row, so only the order of rows
            // matters: top-down when the destination is at or above the source, bottom-up
            // otherwise.
            boolean forward = dy <= sy;

            sAdd = forward ? dB : -dB;
            dAdd = sAdd;

            int cY = h - 1;
            da = dB*(forward ? dy : dy + cY) + dx;
            sa = dB*(forward ? sy : sy + cY) + sx;

            while (cY-- >= 0) {
                System.arraycopy(pixels, sa, pixels, da, w);
                da += dAdd; sa += sAdd;
            }
        } else {

            Graphics g = ensureGraphics();

            // copyArea takes the source rectangle plus a displacement, so the offset from source
            // to destination is passed and not the destination itself.
            g.copyArea(sx, sy, w, h, dx - sx, dy - sy);
        }

        markDirty(dx, dy, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {

        final int dB = getStride();

        final int topOffset = x + dB*y;
        final int endOffset = topOffset + dB*h;

        // Uses the brush foreground as it stands; fillRect applies no rop and does not resolve the
        // foreground first the way fillRun does.
        int[] pat = BrushState.solidLine(brush.foreground, dB);
              
        for (int a = topOffset; a < endOffset;) {

            System.arraycopy(pat, 0, pixels, a,  w);
            a += dB;
        }

        markDirty(x, y, w, h);             
    }


    /**
     * The code bit at position P*4 + S*2 + D gives the result for pattern bit P (src2), source bit
     * S (src1) and destination bit D. The low nibble is applied where the pattern bit is 0 and the
     * high nibble where it is 1; each term in the two switches is masked by ~src2 or src2, so
     * their OR never mixes the two. For example, 0xF0 yields src2 and 0xCC yields src1.
     */
    private static int ropTernary(byte rop, int src1, int src2, int dest) {

        int a, b;

        switch (rop & 15) {

            default:
            case 0: a = 0; break;
            case 1: a = ~(src1 | src2 | dest); break;
            case 2: a = ~(src1 | src2) & dest; break;
            case 3: a = ~(src1 | src2); break;                                  
            case 4: a = ~(dest | src2) & src1; break;
            case 5: a = ~(dest | src2); break;
            case 6: a = (src1 ^ dest) & ~src2; break;
            case 7: a = ~(src1 & dest | src2); break;
            case 8: a = src1 & ~src2 & dest; break;
            case 9: a = ~(src1 ^ dest | src2); break;
            case 10: a = dest & ~src2; break;
            case 11: a = (dest | ~src1) & ~src2; break;
            case 12: a = src1 & ~src2; break;
            case 13: a = (src1 | ~dest) & ~src2; break;
            case 14: a = (src1 | dest) & ~src2; break;
            case 15: a = ~src2; break;
        }


        switch (rop >> 4 & 15) {

            case 1: b = ~src1 & src2 & ~dest; break;
            case 2: b = ~src1 & src2 & dest; break;
            case 3: b = ~src1 & src2; break;
            case 4: b = ~dest & src2 & src1; break;
            case 5: b = ~dest & src2; break;
            case 6: b = (src1 ^ dest) & src2; break;
            case 7: b = ~(src1 & dest) & src2; break;
            case 8: b = src1 & src2 & dest; break;
            case 9: b = ~(src1 ^ dest) & src2; break;
            case 10: b = dest & src2; break;
            case 11: b = (dest | ~src1) & src2; break;
            case 12: b = src1 & src2; break;
            case 13: b = (src1 | ~dest) & src2; break;
            case 14: b = (src1 | dest) & src2; break;
            case 15: b = src2; break;
            default: b = 0; break;
        }

        return a | b;
    }

    /**
     * Reads only the low nibble, with the same S*2 + D bit layout as ropTernary and no pattern.
     * For a code whose two nibbles match, such as 0x66 (XOR) or 0xCC (source copy), this gives the
     * same result as ropTernary.
     */
    private static int ropBinary(byte rop, int src, int dest) {

        switch (rop & 15) {

            case 0: return 0;
            case 1: return ~(src | dest);
            case 2: return ~src & dest;
            case 3: return ~src;
            case 4: return ~dest & src;
            case 5: return ~dest;
            case 6: return src ^ dest;
            case 7: return ~(src & dest);
            case 8: return src & dest;
            case 9: return ~(src ^ dest);
            case 10: return dest;
            case 11: return dest | ~src;
            case 12: return src;
            case 13: return src | ~dest;
            case 14: return src | dest;
            case 15: return 0xffffffff;
        }

        return 0;
    }
    
    /**
     * Without an accelerator nothing tracks changed areas, because the image already shares the
     * pixel array.
     */
    public void markDirty(int x, int y, int w, int h) {

        if (accelerator != null) {
            accelerator.markDirty(x, y, w, h);
        }
    } 
}
