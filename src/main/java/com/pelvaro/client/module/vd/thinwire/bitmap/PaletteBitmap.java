/*
 * Implements a drawing surface that keeps its pixels as 32-bit RGB ints in one array, which is
 * either allocated by the base class or borrowed from an accelerator that repaints a display
 * canvas. Fills, mask expansions, rectangle copies, raster-operation blits from int or indexed
 * byte sources and scaled blits all turn (x, y) into offsets with the stride, write into pixels,
 * and several then pass the touched rectangle to invertRect so the accelerator can mark it dirty.
 * Indexed sources are mapped through the shared lookup table, which rasterOpBrush and blitRegion
 * rebuild from the palette model before each blit and reset afterwards. Pen colours, fill rows and
 * brush patterns come from the BitmapContext given at construction.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.session.ui.Surface;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.io.PrintStream;

//###############################################################################
final class PaletteBitmap extends RasterBase implements BitmapSurface {
  /**
   * Red, green and blue masks for bits 16-23, 8-15 and 0-7; the top byte of a pixel is not part of
   * any channel, matching the 3-byte layout used by getBytes and setBytes.
   */
  static private final DirectColorModel RGB_COLOR_MODEL = new DirectColorModel(32,0xFF0000,0xFF00,0xFF);
  static private final int SOLID_BLACK = 0x00000000;
  static private final int SOLID_WHITE = 0xFFFFFFFF;

  /**
   * Both flags are compile-time false, so the scanline and longBuffer fields below are initialised
   * to null.
   */
  static private final boolean clipEnabled  = false;
  static private final boolean alphaEnabled = false;

  /**
   * Sixteen fractional bits, the same shift used for the fixed-point source coordinates in
   * blitRegion.
   */
  static private final int FIXED_SHIFT = 16;

  /**
   * 256 entries, one for each value an unsigned byte index can take; getDirtyMask and
   * markDirtyRange read and write it directly, and paletteModel is built over this same array.
   */
  private final int[] palette  = new int[256];
  private final PaletteColorModel paletteModel = new PaletteColorModel(palette);

  private final int[] scanline =   clipEnabled ? new int[2048]  : null;
  private final long[] longBuffer = alphaEnabled ? new long[2048] : null;

  private       long timestamp = 0;
  private       BitmapContext surface;
  private       Accelerator   accelerator;
  /**
   * Indexed-colour table filled by applyPalette just before an indexed blit; the blit loops index
   * it with (byte & 0xFF), so every entry 0..255 must be present.
   */
  private       int [] lookup = new int[256];

  //-----------------------------------------------------------------------------
  PaletteBitmap(int width, int height, BitmapContext session, DisplayCanvas canvas, Surface target) {
    // With no canvas there is no accelerator, and the stride and pixel array come from the base
    // class defaults.
    super(width, height);
    surface = session;
    if (canvas != null) {
      // The accelerator must exist before allocatePixels runs, because the override below returns
      // the accelerator's buffer whenever one is present.
      accelerator = Accelerator.create(this, RGB_COLOR_MODEL, width, height, canvas, target, session.isFlipped());
      // Rows in the accelerator buffer may be wider than the bitmap, so every offset in this class
      // uses getStride rather than the width.
      setStride(accelerator.getPitch()); //pitch in integers
    }
    pixels = allocatePixels(width, height);
  }

  //-----------------------------------------------------------------------------
  protected int[] allocatePixels(int width, int height) {
    // The cast assumes the accelerator exposes an int[] buffer; drawing then writes straight into
    // the memory it repaints from.
    return accelerator != null ? (int[]) accelerator.getBuffer() : super.allocatePixels(width, height);
  }

  //-----------------------------------------------------------------------------
  public void setBitsPerPixel(int level) {
    if (accelerator != null) {
      // Forwards the level unchanged as the accelerator's repaint rate; without an accelerator the
      // call does nothing.
      accelerator.setRepaintRate(level);
    }
  }

  //-----------------------------------------------------------------------------
  public void refresh() {
    if (accelerator != null) {
      // Blocks until the accelerator has repainted; a no-op when drawing into a plain array.
      accelerator.awaitRepaint();
    }
  }

  //-----------------------------------------------------------------------------
  public void finish() {
    if (accelerator != null) {
      accelerator.release();
    }
  }

  //-----------------------------------------------------------------------------
  public void flush() {}

  //-----------------------------------------------------------------------------
  public Bitmap getClipRegion() {
    return this;
  }

  //-----------------------------------------------------------------------------
  public int getDirtyMask(int index) {
    return palette[index];
  }

  //-----------------------------------------------------------------------------
  public ColorModel getColorModel() {
    return paletteModel;
  }

  //-----------------------------------------------------------------------------
  public void markDirtyRange(int index, int color) {
    // Writes the palette entry directly; index must be 0..255 or the array access throws.
    palette[index] = color;
  }

  //-----------------------------------------------------------------------------
  public void fillRowMask(int start, int end, int bytes) {
    // The context's colorValue byte is treated as the raster op; values 0x00 and 0xFF are turned
    // into plain 0xF0 fills with colour 0 and -1 (all bits set).
    byte rop = surface.colorValue;
    surface.usePenAlt();
    int color = surface.penIndex;
    if (rop == 0x00) {color = 0; rop = (byte)0xF0;} else
    if (rop == (byte)0xFF) {color = -1; rop = (byte)0xF0;}

    // Any other op is applied pixel by pixel, with the pen colour as the stencil argument and the
    // existing pixel as the canvas argument.
    if (rop != (byte)0xF0) {
      // bytes is the step between written entries, so a step of 1 touches every int from start up
      // to but not including end.
      for (int index = start; index < end; index += bytes) {
        pixels[index] = applyRop4(rop, 0, color, pixels[index]);
      }
      return;
    }

    int width = getStride();
    // A spaced-out step or a one-int stride cannot use a bulk copy, so each selected entry is set
    // individually.
    if (bytes != 1 || width == 1) {
      for (int index = start; index < end; index += bytes) {
        pixels[index] = color;
      }
      return;
    }

    int length = end - start;
    // For contiguous runs a row filled with the pen colour is copied in one call; length = end -
    // start ints are taken from a row that is stride ints long.
    System.arraycopy(surface.createFilledInts(color, width), 0, pixels, start, length);
  } 

  //-----------------------------------------------------------------------------
  static private final void setMaskedPixels(byte mask, int[] pixels, int index, int color) {
    // Bits are consumed from the most significant end; shifting the byte left drops the top bit,
    // so the loop ends as soon as no set bits remain. Example: 0xA0 sets index and index+2 and
    // stops after three steps.
    for (; mask != 0; mask <<= 1, index += 1) {
      if ((mask & 0x80) != 0) {
        pixels[index] = color;
      }
    }
  }

  //-----------------------------------------------------------------------------
  public void putBytes(int x, int y, int width, int height, byte[] mask, int offset) {
    int verge = getStride();
    // Each mask byte covers 8 pixels, so a row of width w reads (w + 7) / 8 bytes, consumed
    // sequentially from offset across all rows.
    int start = y * verge + x;
    int limit = start + height * verge;
    surface.usePenForeground();
    int color = surface.penIndex;

    for (int top = start; top < limit; top += verge) {
      int end = top + width;
      for (int index = top; index < end; index += 8) {
        byte maskLine = mask[offset++];
        setMaskedPixels(maskLine, pixels, index, color);
      }
    }
  }

  //-----------------------------------------------------------------------------
  public void putBytesClipped(int x, int y, int width, int height, byte[] mask, int offset, Rectangle clip) {
    int verge = getStride();
    // Bytes per mask row: a width of 10 needs two bytes, since (10 + 7) / 8 = 2.
    int pitch =(width + 0x07) / 8;

    // Rows above the clip are skipped by moving y down and advancing offset by whole mask rows.
    // Example: y = 5, clip.y = 8 gives shift 3, so 3 * pitch mask bytes and 3 rows are dropped.
    int shift = clip.y - y;
    if (shift > 0) {
      y += shift;
      offset += shift * pitch;
      height -= shift;
    }

    // Rows that extend past the bottom of the clip are cut from the height.
    shift = y + height - (clip.y + clip.height);
    if (shift > 0) {
      height -= shift;
    }

    if (height <= 0) {
      return;
    }

    // Only a horizontal overrun needs the bit-trimming loop; a fully contained row span falls
    // through to putBytes.
    if (x < clip.x || x + width > clip.x + clip.width) {
      // start and limit are column offsets relative to x; an empty intersection leaves nothing to
      // draw.
      int start = Math.max(0, clip.x - x);
      int limit = Math.min(width, clip.x + clip.width - x);   
      if (start >= limit) {
        return;
      }
    
      int top = y * verge + x;
      int ofs = offset;
      surface.usePenForeground();
      int color = surface.penIndex;

      for (int line = height; line > 0; line--) {
        // Iteration begins on the 8-aligned column at or below start so that mask bytes line up
        // with their pixel groups. Example: start = 3 begins at column 0.
        for (int index = start & ~0x07; index < limit; index += 8) {
          byte maskLine = mask[ofs + index / 8];
          // Clears the bits for columns before start. Example: start - index = 3 gives 0xFF >>> 3
          // = 0x1F, keeping columns 3..7 of this group.
          if (index < start) maskLine &= 0xFF >>>   start - index;
          // Clears the bits for columns at or after limit. Example: limit - index = 3 gives 0xFF00
          // >> 3 = 0x1FE0, whose low byte 0xE0 keeps only the first three columns.
          if (index > limit - 8) maskLine &= 0xFF00 >> limit - index;
          setMaskedPixels(maskLine, pixels, top + index, color);
        }
        top += verge;
        ofs += pitch;
      }
    } else {
      putBytes(x, y, width, height, mask, offset);
    }
  }

  //-----------------------------------------------------------------------------
  public void copyRect(int x, int y, int width, int height, int seqx, int seqy) {
    int pitch = getStride();
    // Both source and destination must lie wholly inside the array, with the stride as row length;
    // otherwise the call does nothing.
    if (!inBounds(x, y, width, height, pitch, pixels.length) || !inBounds(seqx, seqy, width, height, pitch, pixels.length)) {
      return;
    }
    // When the destination is at or above the source, rows are copied top-down, otherwise
    // bottom-up, so overlapping rows are read before they are overwritten. Overlap within one row
    // is handled by System.arraycopy.
    boolean descent = y <= seqy;
    int yincr = descent ? pitch : -pitch;
    int incr = height - 1;
    // For a bottom-up copy both offsets start on the last row, (height - 1) rows further down.
    int index = y * pitch + pitch * (descent ? 0 : incr) + x;
    int seqi  = seqy * pitch + pitch * (descent ? 0 : incr) + seqx;

    while (incr-- >= 0) {
     System.arraycopy(pixels, seqi, pixels, index, width);
      index += yincr;
      seqi  += yincr;
    }
    // invertRect only reports the destination rectangle to the accelerator as dirty; no pixels are
    // inverted.
    invertRect(x, y, width, height);
  }

  //-----------------------------------------------------------------------------
  public void fillRect(int x, int y, int width, int height) {
    int stride = getWidth();
    int verge = getStride();
    int start = x + verge * y;
    int limit = start + height * verge;
    // One row filled with the pen colour is built once and copied into each destination row; no
    // bounds check is made here.
    int[] line = surface.createFilledInts(surface.penIndex, verge);
    for (int top = start; top < limit; top += verge) {
      System.arraycopy(line, 0, pixels, top, width);
    }
    invertRect(x, y, width, height);
  }

  //-----------------------------------------------------------------------------
  private static boolean inBounds(int x, int y, int width, int height, int pitch, int length) {
    // Rejects negative coordinates or sizes and rows that would run past the stride; long
    // arithmetic keeps x + width from wrapping.
    if (x < 0 || y < 0 || width < 0 || height < 0 || pitch <= 0 || (long) x + width > pitch) {
      return false;
    }
    // Checks the last pixel of the last row against the array length; an empty height always
    // passes. Example: pitch 100, y = 2, height 3, x = 10, width 20 needs 4 * 100 + 30 = 430 ints.
    return height == 0 || ((long) y + height - 1) * pitch + x + width <= length;
  }

  //-----------------------------------------------------------------------------
  private static int pixelCount(Bitmap source, int type) {
    // Type 0 sources hold int pixels and types 1 to 3 hold byte pixels; other types report 0,
    // which fails any non-empty bounds check in rasterOpBrush.
    switch (type) {
    case 0 :
      return ((RasterBase) source).pixels.length;
    case 1 :
    case 2 :
    case 3 :
      return ((IndexedRaster) source).pixels.length;
    default :
      return 0;
    }
  }

  //-----------------------------------------------------------------------------
  private static int applyRop4(byte raster, int color, int stencil, int canvas) {
    int rop2;
    // The low nibble gives the result for bits where stencil is 0 (every case there is masked by
    // ~stencil or is 0), and the high nibble below adds the bits where stencil is 1.
    switch (raster & 0xF) {
    case  0 : rop2 = 0; break;
    case  1 : rop2 = ~(color | stencil | canvas); break;
    case  2 : rop2 = ~(color | stencil) & canvas; break;
    case  3 : rop2 = ~(color | stencil); break;
    case  4 : rop2 = color & ~(stencil | canvas); break;
    case  5 : rop2 = ~(stencil | canvas); break;
    case  6 : rop2 = ~stencil & (color ^ canvas); break;
    case  7 : rop2 = ~(color & canvas | stencil); break;
    case  8 : rop2 = color & ~stencil & canvas ; break;
    case  9 : rop2 = ~(color ^ canvas | stencil); break;
    case 10 : rop2 = canvas & ~stencil; break;
    case 11 : rop2 = (canvas | ~color) & ~stencil; break;
    case 12 : rop2 = color & ~stencil; break;
    case 13 : rop2 = (color | ~canvas) & ~stencil; break;
    case 14 : rop2 = (color | canvas) & ~stencil; break;
    case 15 : rop2 = ~stencil; break;
    default : rop2 = 0; break;
    }

    int result;
    // Masking with 0xF after the shift removes the sign bits of a negative byte, so raster 0xF0
    // selects case 15 here and case 0 above, giving exactly stencil.
    switch (raster >> 4 & 0xF) {
    case  0 : result = rop2; break;
    case  1 : result = rop2 | ~color & stencil & ~canvas; break;
    case  2 : result = rop2 | ~color & stencil & canvas; break;
    case  3 : result = rop2 | ~color & stencil ; break;
    case  4 : result = rop2 | ~canvas & stencil & color; break;
    case  5 : result = rop2 | ~canvas & stencil; break;
    case  6 : result = rop2 | (color ^ canvas) & stencil; break;
    case  7 : result = rop2 | ~(color & canvas) & stencil; break;
    case  8 : result = rop2 | color & stencil & canvas; break;
    case  9 : result = rop2 | ~(color ^ canvas) & stencil; break;
    case 10 : result = rop2 | canvas & stencil; break;
    case 11 : result = rop2 | (canvas | ~color) & stencil; break;
    case 12 : result = rop2 | color & stencil; break;
    case 13 : result = rop2 | (color | ~canvas) & stencil; break;
    case 14 : result = rop2 | (color | canvas) & stencil; break;
    case 15 : result = rop2 | stencil; break;
    default : result = 0; break;
    }
    return result;
  }

  //-----------------------------------------------------------------------------
  private static int applyRop2(byte raster, int color, int canvas) {
    int result;
    // Each low-nibble value is a two-input truth table of color and canvas. Example: 12 returns
    // color, 10 returns canvas, 6 returns their XOR.
    switch (raster & 0xF) {
    case  0 : result = 0; break;
    case  1 : result = ~(color | canvas); break;
    case  2 : result = ~color & canvas; break;
    case  3 : result = ~color; break;
    case  4 : result = ~canvas & color; break;
    case  5 : result = ~canvas; break;
    case  6 : result = color ^ canvas; break;
    case  7 : result = ~(color & canvas); break;
    case  8 : result = color & canvas; break;
    case  9 : result = ~(color ^ canvas); break;
    case 10 : result = canvas; break;
    case 11 : result = canvas | ~color; break;
    case 12 : result = color; break;
    case 13 : result = color | ~canvas; break;
    case 14 : result = color | canvas; break;
    case 15 : result = -1; break;
    default : result = 0; break;
    }
    return result;
  } 

  //-----------------------------------------------------------------------------
  public int getBytes(int x, int y, int width, int height, byte[] buffer, int offset) {
    int bytes = offset;
    int verge = getStride();
    // Reads the rectangle row by row and writes three bytes per pixel, high channel first; the top
    // byte of each int is dropped.
    int start = y * verge + x;
    int limit = start + height * verge;

    for (int top = start; top < limit; top += verge) {
      int end = top + width;
      for (int index = top; index < end; index++) {
        int color = pixels[index];
        buffer[bytes++] = (byte) (color >>> 16);
        buffer[bytes++] = (byte) (color >>> 8);
        buffer[bytes++] = (byte) (color);
      }
    }
    // Returns the number of bytes written, width * height * 3 for a non-empty rectangle.
    return bytes - offset;
  }

  //-----------------------------------------------------------------------------
  public void setBytes(int x, int y, int width, int height, byte[] buffer, int offset) {
    int bytes = offset;
    int verge = getStride();
    int start = y * verge + x;
    int limit = start + height * verge;

    for (int top = start; top < limit; top += verge) {
      int end = top + width;
      for (int index = top; index < end; index++) {
        // Rebuilds each pixel from three bytes, high channel first, leaving the top byte zero;
        // buffer must hold width * height * 3 bytes from offset.
        int color = (buffer[bytes++] & 0xFF) << 16 | (buffer[bytes++] & 0xFF) << 8 | (buffer[bytes++] & 0xFF);
        pixels[index] = color;
      }
    }
    invertRect(x, y, width, height);
  }


  //-----------------------------------------------------------------------------
  public void invertRect(int x, int y, int width, int height) {
    if (accelerator != null) {
      // Without an accelerator no dirty tracking is done.
      accelerator.markDirty(x, y, width, height);
    }
  }

  //-----------------------------------------------------------------------------
  public void dump(PrintStream ps) {
  }

  //-----------------------------------------------------------------------------
  public void rasterOpBrush(byte rop, int x, int y, int width, int height, Bitmap source, int seqx, int seqy) {
    // A blit from this bitmap onto itself needs overlap handling, so it is passed to
    // rasterOpPattern.
    if (source == this) {
      rasterOpPattern(rop, x, y, width, height, seqx, seqy);
      return;
    }

    int pitch       = getWidth();
    int verge       = getStride();
    int seqa        = source.getStride();
    int type        = source.getType();

    // Source bounds use the source's own stride and array length; a failing check aborts the whole
    // operation.
    if (!inBounds(x, y, width, height, verge, pixels.length) || !inBounds(seqx, seqy, width, height, seqa, pixelCount(source, type))) {
      return;
    }

    switch (type) {
    case 0 :
      blitFromRaster(rop, x, y, width, height, (RasterBase) source, seqx, seqy, pitch, verge, seqa);
      break;
    case 1 :
      IndexedRaster raster = (IndexedRaster) source;
      int slot  = raster.transparentIndex;
      // Each indexed case first prepares the palette model, then copies it into lookup, blits
      // through lookup, and finally restores the model, so the order of these calls must be kept.
      paletteModel.setPaletteWithTransparency(raster.getInts(), slot);
      applyPalette(paletteModel, slot);
      blitFromIndexed(rop, x, y, width, height, raster, seqx, seqy, pitch, verge, seqa);
      paletteModel.resetPalette();
      break;
    case 2 :
      raster = (IndexedRaster) source;
      slot  = raster.transparentIndex;
      paletteModel.setTransparentIndex(slot);
      applyPalette(paletteModel, slot);
      blitFromIndexed(rop, x, y, width, height, raster, seqx, seqy, pitch, verge, seqa);
      paletteModel.clearTransparency();
      break;
    case 3 :
      raster = (IndexedRaster) source;
      slot  = raster.transparentIndex;
      paletteModel.applyIndexMapWithTransparency(raster.getBytes(), slot);
      applyPalette(paletteModel, slot);
      blitFromIndexed(rop, x, y, width, height, raster, seqx, seqy, pitch, verge, seqa);
      paletteModel.resetPalette();
      break;
    }
  } 

  //-----------------------------------------------------------------------------
  private void applyPalette(PaletteColorModel paletteModel, int transparent) {
    // Copies the model's current colours into lookup and zeroes the transparent slot; a negative
    // slot means no entry is zeroed.
    paletteModel.copyPalette(lookup);
    if (transparent >= 0) {
      lookup[transparent] = 0;
    }
  }

  //-----------------------------------------------------------------------------
  private void blitFromRaster(byte rop, int x, int y, int width, int height, RasterBase source, int seqx, int seqy, int pitch, int verge, int seqa) {
    int[] seqp = source.pixels;

    int index = y * verge + x;
    int limit = index + height * verge;
    int seqi = seqy * seqa + seqx;
    int incr;

    // The 0xCC op copies source rows directly, with no per-pixel work.
    if (rop == (byte)0xCC) {
      for (; index < limit; index += verge, seqi += seqa) {
        System.arraycopy(seqp, seqi, pixels, index, width);
      }
      return;
    } else

    if (BitmapContext.isNibbleMixed(rop)) {
      int[] brush = surface.getPatternInts(verge);
      int pattlen = surface.cachedLength;
      int irop = rop;
      // The brush phase follows the absolute destination offset. Example: pattlen 64, verge 100,
      // index 30 gives phase 30; the next row's phase is (30 + 100) % 64 = 2, which equals 130 %
      // 64.
      incr = index % pattlen;

      for (; index < limit; index += verge, seqi += seqa) {
        int end =index + width;
        for (int scan = index, test = seqi, pattern = incr; scan < end; scan++, test++, pattern++) {
          int color = pixels[scan];
          int stencil = seqp[test];
          int canvas = brush[pattern]; 
          pixels[scan] = applyRop4((byte)irop, stencil, canvas, color);
        }
        incr = (incr + verge) % pattlen;
      }
      return;
    }

    // Any remaining op combines each source pixel with the existing pixel through applyRop2, with
    // no brush.
    for (; index < limit; index += verge, seqi += seqa) {
      for (int scan = index, test = seqi; scan < index + width; scan++, test++) {
        pixels[scan] = applyRop2(rop, seqp[test], pixels[scan]);
      }
    }
  } 

  //-----------------------------------------------------------------------------
  private void blitFromIndexed(byte rop, int x, int y, int width, int height, IndexedRaster source, int seqx, int seqy, int pitch, int verge, int seqa) {
    byte[] seqp = source.pixels;

    int index = y * verge + x;
    int limit = index + height * verge;
    int seqi = seqy * seqa + seqx;
    int incr;

    if (rop == (byte)0xCC) {
      for (; index < limit; index += verge, seqi += seqa) {
        int end = index + width;
        for (int scan = index, test = seqi; scan < end; scan++, test++) {
          // Byte indices are widened with & 0xFF so values 128..255 map to lookup entries rather
          // than negative indices.
          int stencil = lookup[seqp[test] & 0xFF];
          pixels[scan] = stencil;
        }
      }
      return;
    } else

    if (rop == (byte)0xB8) {
      int[] brush = surface.getPatternInts(verge);
      int pattlen = surface.cachedLength;
      incr = index % pattlen;

      for (; index < limit; index += verge, seqi += seqa) {
        int end = index + width;
        for (int scan = index, test = seqi, pattern = incr; scan < end; scan++, test++, pattern++) {
          int color = pixels[scan];
          int stencil = lookup[seqp[test] & 0xFF];
          int canvas = brush[pattern];
          // Per bit, a set stencil keeps the existing pixel and a clear stencil takes the brush:
          // (color ^ canvas) & stencil ^ canvas reduces to color where stencil is 1 and canvas
          // where it is 0.
          pixels[scan] = (color ^ canvas) & stencil ^ canvas;
        }
        incr = (incr + verge) % pattlen;
      }
      return;
    } else

    if (BitmapContext.isNibbleMixed(rop)) {
      int[] brush = surface.getPatternInts(verge);
      int pattlen = surface.cachedLength;
      int irop = rop;
      incr = index % pattlen;

      for (; index < limit; index += verge, seqi += seqa) {
        int end = index + width;
        for (int scan = index, test = seqi, pattern = incr; scan < end; scan++, test++, pattern++) {
          int color = pixels[scan];
          int stencil = lookup[seqp[test] & 0xFF];
          int canvas = brush[pattern];
          pixels[scan] = applyRop4((byte)irop, stencil, canvas, color); 
        }
        incr = (incr + verge) % pattlen;
      }
      return;
    }

    // The remaining ops use applyRop2 with the looked-up colour as source and the existing pixel
    // as destination.
    for (; index < limit; index += verge, seqi += seqa) {
      int end = index + width;
      for (int scan = index, test = seqi; scan < end; scan++, test++) {
        int color = pixels[scan];
        int stencil = lookup[seqp[test] & 0xFF];
        pixels[scan] = applyRop2(rop, stencil, color);
      }
    }
  } 

  //-----------------------------------------------------------------------------
  public void rasterOpPattern(byte rop, int x, int y, int width, int height, int seqx, int seqy) {
    if (rop == (byte)0xCC) {
      copyRect(x, y, width, height, seqx, seqy);
      return;
    }

    int pitch       = getStride();
    int verge       = getWidth();

    // Source and destination are both areas of this bitmap, so both are checked against the same
    // stride and array.
    if (!inBounds(x, y, width, height, pitch, pixels.length) || !inBounds(seqx, seqy, width, height, pitch, pixels.length)) {
      return;
    }

    // Rows are walked top-down only when the destination is strictly above the source; equal rows
    // go bottom-up, which for one row is the same.
    boolean descent = y < seqy;
    int yincr = descent ? pitch : -pitch;
    int yscan = height - 1;
    int index = pitch * (descent ? y : y + yscan) + x;
    int seqi  = pitch * (descent ? seqy : seqy + yscan) + seqx;
    // on the same rows with the source at or left of the target, walk right to left
    boolean forward = !(y == seqy && x >= seqx);

    if (!forward) {
      // Moving both offsets back by one lets the backward loops run from index + width down to
      // index + 1, which after the shift covers the original columns index .. index + width - 1.
      index--;
      seqi--;
    }

    if (BitmapContext.isNibbleMixed(rop)) {
      int[] brush = surface.getPatternInts(pitch);
      int pattlen = surface.cachedLength;
      while (yscan-- >= 0) {
        // The brush phase is the absolute offset of the first pixel visited, so a backward walk
        // starts at the phase of the rightmost column and counts down.
        int pattern = (forward ? index : index + width) % pattlen;
        if (forward) {
          for (int scan = index, test = seqi; scan < index + width; scan++, test++, pattern++) {
            pixels[scan] = applyRop4(rop, pixels[test], brush[pattern], pixels[scan]);
          }
        } else {
          for (int scan = index + width, test = seqi + width; scan > index; scan--, test--, pattern--) {
            pixels[scan] = applyRop4(rop, pixels[test], brush[pattern], pixels[scan]);
          }
        }
        index += yincr;
        seqi  += yincr;
      }
    } else {
      while (yscan-- >= 0) {
        if (forward) {
          for (int scan = index, test = seqi; scan < index + width; scan++, test++) {
            pixels[scan] = applyRop2(rop, pixels[test], pixels[scan]);
          }
        } else {
          for (int scan = index + width, test = seqi + width; scan > index; scan--, test--) {
            pixels[scan] = applyRop2(rop, pixels[test], pixels[scan]);
          }
        }
        index += yincr;
        seqi  += yincr;
      }
    } 
  } 

  //-----------------------------------------------------------------------------
  public void rasterOp(byte rop, int x, int y, int width, int height) {
   int stride = getWidth();
   int pitch = getStride();

   int start = x + pitch * y;
   int limit = start + height * pitch;

   // The op byte is compared as a signed value, which is why 0xFF and 0xF0 need the (byte) casts.
   switch (rop) {
   case 0x00 :
     // The op byte itself is passed as the fill value; widened to int it becomes 0 here and -1
     // (all bits set) in the 0xFF case.
     int[] linei  = surface.createFilledInts(rop, pitch);
     for (int i = start; i < limit; i += pitch) {
       System.arraycopy(linei, 0, pixels, i, width);
     }
     break;
   case (byte)0xFF :
     linei  = surface.createFilledInts(rop, pitch);
     for (int i = start; i < limit; i += pitch) {
       System.arraycopy(linei, 0, pixels, i, width);
     }
     break;
   case 0x55 :
     for (int i = start; i < limit; i += pitch) {
       for (int index = i; index < i + width; index++) {
         // Every bit of each pixel is flipped, with no brush or source.
         pixels[index] = ~pixels[index];
       }
     }
     break;
   case (byte)0xF0 :
     int[] brush = surface.getPatternInts(pitch);
     int pattlen = surface.cachedLength;
     for (int i = start; i < limit; i += pitch) {
       // Each row is a straight copy from the brush starting at that row's absolute phase i %
       // pattlen.
       System.arraycopy(brush, i % pattlen, pixels, i, width);
     }
     break;
   default :
     brush = surface.getPatternInts(pitch);
     pattlen = surface.cachedLength;
     for (int i = start; i < limit; i += pitch) {
       int incr = i % pattlen;
       for (int index = i, pattern = incr; index < i + width; index++, pattern++) {
         int canvas = brush[pattern];         
         // Other ops pass the brush value as the stencil argument and 0 as the colour argument.
         pixels[index] = applyRop4(rop, 0, canvas, pixels[index]);
       }
     }
     break;
   }
  } 

  //-----------------------------------------------------------------------------
  public void blitRegion(Bitmap source, Rectangle dest, Rectangle seq, Rectangle clip) {
    int dstWidth  = dest.width;
    int dstHeight = dest.height;
    int x         = dest.x;
    int y         = dest.y;
    int pitch     = getStride();

    int ixincr = 0;
    if (dstWidth > 1) {
      // Step per destination pixel in 16.16 fixed point, chosen so the last destination column
      // lands on the last source column. Example: seq.width 4, dstWidth 8 gives 262143 / 7 =
      // 37449, and 7 * 37449 >> 16 = 3.
      ixincr = ((seq.width << 16) - 1) / (dstWidth - 1);
    }
    int iyincr = 0;
    if (dstHeight > 1) {
      iyincr = ((seq.height << 16) - 1) / (dstHeight - 1);
    }

    // Source origin in 16.16 fixed point; a single-pixel destination keeps a step of 0 and samples
    // only this origin.
    int ix     = seq.x << 16;
    int iy     = seq.y << 16;

    if (clip != null) {
      // Clipping the left and top edges also advances the source position by the same number of
      // steps. Example: a shift of 2 with ixincr 37449 moves ix forward by 74898.
      int shift = clip.x - x;
      if (shift > 0) {
        dstWidth -= shift;
        x  += shift;
        ix += shift * ixincr;
      }

      shift = clip.y - y;
      if (shift > 0) {
        dstHeight -= shift;
        y  += shift;
        iy += shift * iyincr;
      }

      // Right and bottom overruns only shorten the span; a non-positive width or height makes the
      // scaling loops below draw nothing.
      shift = x + dstWidth - (clip.x + clip.width);
      if (shift > 0) {
        dstWidth -= shift;
      }

      shift = y + dstHeight - (clip.y + clip.height);
      if (shift > 0) {
        dstHeight -= shift;
      }    
    }

    int seqa = source.getStride();

    int index = y * pitch + x;
    int type = source.getType();

    switch (type) {
    case 0 :
      int[] seqp = ((RasterBase) source).pixels;
      scaleFromInts(seqp, ix, iy, seqa, ixincr, iyincr, dstWidth, dstHeight, index, pitch);
      break;
    case 1 :
      byte[] seqb = ((IndexedRaster)source).pixels;
      IndexedRaster raster = (IndexedRaster) source;
      paletteModel.setPaletteWithTransparency(raster.getInts(), raster.transparentIndex);
      applyPalette(paletteModel, raster.transparentIndex);
      scaleFromBytes(seqb, ix, iy, seqa, ixincr, iyincr, dstWidth, dstHeight, index, pitch);
      paletteModel.resetPalette();
      break;
    case 2 :
      seqb = ((IndexedRaster)source).pixels;
      raster = (IndexedRaster) source;
      // This case uses the palette model as it stands, copying it into lookup without setting a
      // source palette first.
      applyPalette(paletteModel, raster.transparentIndex);
      scaleFromBytes(seqb, ix, iy, seqa, ixincr, iyincr, dstWidth, dstHeight, index, pitch);
      paletteModel.resetPalette();
      break;
    case 3 :
      seqb = ((IndexedRaster)source).pixels;
      raster = (IndexedRaster) source;
      paletteModel.applyIndexMapWithTransparency(raster.getBytes(), raster.transparentIndex);
      applyPalette(paletteModel, raster.transparentIndex);
      // Reads the same source pixel array as seqb.
      scaleFromBytes(((IndexedRaster)source).pixels, ix, iy, seqa, ixincr, iyincr, dstWidth, dstHeight, index, pitch);
      paletteModel.resetPalette();
      break;
    }
  }

  //-----------------------------------------------------------------------------
  private void scaleFromInts(int[] seqp, int ix, int iy, int seqa, int ixincr, int iyincr, int dstWidth, int dstHeight, int index, int pitch) {
    for (int i = 0, iyseq = iy; i < dstHeight; i++, index += pitch, iyseq += iyincr) {
      // The integer part of the fixed-point position picks the source row, and below the source
      // column; each destination pixel takes the nearest lower source sample, with no blending.
      int seqy = iyseq >>> 16;
      int limit = index + dstWidth; 
      for (int scan = index, ixseq = ix; scan < limit; scan++, ixseq += ixincr) {
        int seqx = ixseq >>> 16;
        int seqi = seqy * seqa + seqx;
        int stencil = seqp[seqi];
        pixels[scan] = stencil;
      }
    }
  }

  //-----------------------------------------------------------------------------
  private void scaleFromBytes(byte[] seqp, int ix, int iy, int seqa, int ixincr, int iyincr, int dstWidth, int dstHeight, int index, int pitch) {
    for (int i = 0, iyseq = iy; i < dstHeight; i++, index += pitch, iyseq += iyincr) {
      int seqy = iyseq >>> 16;
      int limit = index + dstWidth; 
      for (int scan = index, ixseq = ix; scan < limit; scan++, ixseq += ixincr) {
        int seqx = ixseq >>> 16;
        int seqi = seqy * seqa + seqx;
        // Indexed samples are converted to colours through lookup, which blitRegion has just
        // rebuilt for this source.
        int stencil = lookup[seqp[seqi] & 0xFF];
        pixels[scan] = stencil;
      }
    }
  } 
}
