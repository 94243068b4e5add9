/*
 * Keeps an 8-bit indexed drawing surface: one byte per pixel plus a 256-entry palette, held both
 * as packed 0xRRGGBB ints and as separate red, green and blue byte arrays. When a DisplayCanvas is
 * given, an Accelerator supplies the pixel buffer and row pitch and is told about dirty
 * rectangles, palette changes, repaint waits and release; without one, pixels come from
 * IndexedRaster.allocPixels and no renderer calls are made. Drawing calls apply raster operations
 * byte by byte, combining a source, a brush pattern from BitmapContext and the destination.
 * Palette edits go through markDirtyRange and reach the color model and renderer only when
 * rebuildColorModel is called.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.session.ui.Surface;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.PrintStream;

final class IndexedBitmap extends IndexedRaster implements BitmapSurface {
	private static final boolean flagOne = false;
	private static final boolean flagTwo = false;
	private static final boolean flagThree = false;
	/**
	 * IndexColorModel copies the channel values when it is built, so later writes to reds, greens
	 * and blues do not reach it until rebuildColorModel replaces it.
	 */
	private IndexColorModel colorModel;
	private final int[] intScratch;
	private final byte[] reds;
	private final byte[] greens;
	private final byte[] blues;
	private final long[] longScratch;
	private BitmapContext context;
	private Accelerator renderer;
	/**
	 * False means cachedPalette must be rebuilt: getPalette rebuilds it and sets this true, and
	 * initPalette and markDirtyRange set it back to false after changing the channel arrays.
	 */
	private boolean paletteStale;
	private PaletteDitherer cachedPalette;

	IndexedBitmap(
		int w,
		int h,
		int bitsPerPixel,
		BitmapContext context,
		DisplayCanvas ui,
		Surface window
	) {
		super(w, h);

		this.reds = new byte[256];
		this.greens = new byte[256];
		this.blues = new byte[256];
		this.intScratch = null;
		this.longScratch = null;
		this.paletteStale = false;
		// bitsPerPixel must be at least 8, since initPalette writes entries 0 to 255 into this
		// array of 1 << bitsPerPixel ints.
		this.setIntData(new int[1 << bitsPerPixel]);
		this.initPalette(bitsPerPixel);
		this.colorModel = new IndexColorModel(
			8,
			256,
			this.reds,
			this.greens,
			this.blues
		);
		this.context = context;

		if ( null != ui ) {
			this.renderer = Accelerator.create(
				this,
				this.colorModel,
				w,
				h,
				ui,
				window,
				context.isFlipped()
			);

			this.setStride(this.renderer.getPitch());
		}

		// This must come after the renderer setup: the overridden allocPixels returns the
		// renderer's buffer only once renderer is set, and the superclass constructor allocates no
		// pixels.
		this.pixels = this.allocPixels(w, h);
	}

	/**
	 * With a renderer, drawing writes into the renderer's own buffer, cast to byte[]; otherwise a
	 * plain width * height array is used.
	 */
	protected byte[] allocPixels(int width, int height) {
		return (renderer != null) ? (byte[])renderer.getBuffer() : super.allocPixels(width, height);
	}

	public void setBitsPerPixel(int hz) {
		if (renderer != null) {
			renderer.setRepaintRate(hz);
		}
	}

	/**
	 * initPalette -- sets up the default 256-entry palette: ten fixed colors,
	 * a generated color cube for entries 10 through 245, and ten more fixed
	 * colors at the end.
	 *
	 * @param bitDepth int
	 */
	void initPalette(int bitDepth) {
		int p = 0;
		int[] colorMap = (int[])pixelData;
		colorMap[p++] = 0x000000;
		colorMap[p++] = 0x800000;
		colorMap[p++] = 0x008000;
		colorMap[p++] = 0x808000;
		colorMap[p++] = 0x000080;
		colorMap[p++] = 0x800080;
		colorMap[p++] = 0x008080;
		colorMap[p++] = 0xc0c0c0;
		colorMap[p++] = 0xc0dcc0;
		colorMap[p++] = 0xa6caf0;

		int red, green, blue;
		red = 0x500000;
		green = 0x000800;
		blue = 0x000000;

		// Red steps by 0x08 in its byte and wraps past 0xff. Whenever it lands on a multiple of
		// 0x40, green steps by 0x08, and whenever green lands on a multiple of 0x40, blue steps by
		// 0x10. Trace: entries 10 to 15 run 0x500800 to 0x780800, red then reaches 0x80, so entry
		// 16 is 0x801000, and after that green steps every eight entries.
		for (; p < 246; ) {
			colorMap[p++] = red | green | blue;
			red += 0x080000;
			if ((red & 0x3f0000) == 0) {
				green += 0x000800;
				if ((green & 0x003f00) == 0) {
					blue += 0x000010;
					blue &= 0x0000ff;
				}
				green &= 0x00ff00;
			}
			red &= 0xff0000;
		}

		colorMap[p++] = 0xfff0f0;
		colorMap[p++] = 0xa0a0a0;
		colorMap[p++] = 0x808080;
		colorMap[p++] = 0xff0000;
		colorMap[p++] = 0x00ff00;
		colorMap[p++] = 0xffff00;
		colorMap[p++] = 0x0000ff;
		colorMap[p++] = 0xff00ff;
		colorMap[p++] = 0x00ffff;
		colorMap[p++] = 0xffffff;

		// The byte casts keep the low eight bits after each shift, e.g. 0xa6caf0 gives red 0xa6,
		// green 0xca, blue 0xf0.
		for (p = 0; p < 256; p++) {
			int c = colorMap[p];
			blues[p] = (byte)c;
			c = c >>> 8;
			greens[p] = (byte)c;
			c = c >>> 8;
			reds[p] = (byte)c;
		}
		paletteStale = false;
	}

	public void flush() {
		if (renderer != null) {
			renderer.awaitRepaint();
		}
	}

	public void finish() {
		if (renderer != null) {
			renderer.release();
		}
	}

	/**
	 * Overrides IndexedRaster.recycle with nothing, so this bitmap is not released to the shared
	 * pool.
	 */
	public void recycle() {
	}

	public Bitmap getClipRegion() {
		return this;
	}

	/**
	 * getInts returns null unless the type is still the int-palette type set by the constructor.
	 */
	public int getDirtyMask(int p) {
		return this.getInts()[p];
	}

	public ColorModel getColorModel() {
		return colorModel;
	}

	/**
	 * The superclass stores the packed value in the int palette, and the channel arrays get its
	 * bytes, e.g. 0x336699 gives red 0x33, green 0x66, blue 0x99. The ditherer is marked for
	 * rebuild, but colorModel and the renderer keep the old colors until rebuildColorModel runs.
	 */
	public void markDirtyRange(int addr, int bits) {
		super.markDirtyRange(addr, bits);
		reds[addr] = (byte)(bits >>> 16);
		greens[addr] = (byte)(bits >>> 8);
		blues[addr] = (byte)(bits);
		paletteStale = false;
	}

	public void rebuildColorModel() {
		colorModel = new IndexColorModel(
			8,
			256,
			reds,
			greens,
			blues
		);
		if (renderer != null) {
			renderer.onPaletteChanged(colorModel);
		}
	}

	private PaletteDitherer getPalette() {
		if (!paletteStale) {
			cachedPalette = new PaletteDitherer(reds, greens, blues);
			paletteStale = true;
		}
		return cachedPalette;
	}

	/**
	 * Paints the bytes at left, left + hStep and so on, stopping below right. A colorValue of 0x00
	 * or 0xff becomes a plain fill with that byte. Any other value acts as a ternary op with
	 * source 0, the alternate pen as brush and the existing pixel as destination, and 0xf0 itself
	 * fills with the pen.
	 */
	public void fillRowMask(int left, int right, int hStep) {
		byte pad = context.colorValue;
		context.usePenAlt();

		byte penAlt = context.penColor;
		byte rop = pad;

		if ((pad == (byte)0x00) || (pad == (byte)0xff)) {
			penAlt = pad;
			rop = (byte)0xf0;
		}

		if (rop != (byte)0xf0) {
			for (int c = left; c < right; c += hStep) {
				byte d = pixels[c];
				pixels[c] = ternaryRop4(rop, (byte)0x00, penAlt, d);
			}
		} else {
			int stride = this.getStride();

			if ((hStep == 1) && (stride != 1)) {
				byte[] color = context.createFilledBytes(penAlt, stride);
				System.arraycopy(color, 0, pixels, left, right - left);
			} else {
				for (int c = left; c < right; c += hStep) {
					pixels[c] = penAlt;
				}
			}
		}
	}

	/**
	 * Treats mask as eight pixels, most significant bit first: a set bit writes FgColor and a
	 * clear bit leaves the pixel alone. The loop ends once the shifted mask is zero, e.g. 0xa0
	 * writes pixelAddr and pixelAddr + 2.
	 */
	private static final void setMaskedBits(
		byte mask,
		byte[] dest,
		int pixelAddr,
		byte FgColor
	) {
		while (mask != 0) {
			if ((mask & 0x80) != 0) {
				dest[pixelAddr] = FgColor;
			}

			mask <<= 1;
			pixelAddr++;
		}
	}

	/**
	 * Draws a 1-bit mask at (x, y) in the foreground pen color. Each row reads (w + 7) / 8 bytes
	 * packed back to back in src, e.g. two bytes when w is 10, while destination rows advance by
	 * the stride.
	 */
	public void putBytes(int x, int y, int w, int h, byte[] src, int pos) {
		int stride = this.getStride();
		int pixelAddr = (y * stride) + x;
		int end = pixelAddr + h * stride;

		context.usePenForeground();

		byte FgColor = context.penColor;

		while (pixelAddr < end) {
			int rowEnd = pixelAddr + w;

			for (int i = pixelAddr; i < rowEnd; i += 8) {
				setMaskedBits(src[pos++], pixels, i, FgColor);
			}

			pixelAddr += stride;
		}
	}

	/**
	 * Rows above c are skipped by moving y and pos forward by whole mask rows, and rows below c
	 * are dropped from h. A mask lying fully inside c horizontally goes straight to putBytes.
	 */
	public void putBytesClipped(int x, int y, int w, int h, byte[] src, int pos, Rectangle c) {
		int stride = this.getStride();
		int bytesPerRow = (w + 7) / 8;
		int offsetTop = c.y - y;

		if (offsetTop > 0) {
			y += offsetTop;
			pos += offsetTop * bytesPerRow;
			h -= offsetTop;
		}

		int offsetBottom = (y + h) - (c.y + c.height);
	
		if (offsetBottom > 0) {
			h -= offsetBottom;
		}

		if (h <= 0) {
			return;
		} else if ((x >= c.x) && ((x + w) <= (c.x + c.width))) {
			this.putBytes(x, y, w, h, src, pos);

			return;
		}

		int firstBit = Math.max(0, c.x - x);
		int lastBit = Math.min(w, (c.x + c.width) - x);

		if (firstBit >= lastBit) {
			return;
		}

		int pixelAddr = (y * stride) + x;
		int srcPos = pos;
		context.usePenForeground();

		byte FgColor = context.penColor;

		for (int rowsLeft = h; rowsLeft > 0; rowsLeft--) {
			int start = firstBit;
			int end = lastBit;
			byte bits;

			// Starts at start rounded down to a byte and masks off columns outside the range. E.g.
			// with start 3 and i 0, 255 >>> 3 = 0x1f keeps columns 3 to 7; with end 13 and i 8,
			// -256 >> 5 ends in 0xf8 and keeps columns 8 to 12.
			for (int i = start & (~7); i < end; i += 8) {
				bits = src[srcPos + (i / 8)];

				if (i < start) {
					int mask = 255 >>> (start - i);
					bits &= mask;
				}

				if (i > (end - 8)) {
					int mask = -256 >> (end - i);
					bits &= mask;
				}

				setMaskedBits(bits, pixels, pixelAddr + i, FgColor);
			}

			srcPos += bytesPerRow;
			pixelAddr += stride;
		}
	}

	/**
	 * A source that is this bitmap goes to rasterOpPattern. Type 0 sources are first converted to
	 * indexes through this bitmap's palette. Types 2 and 3 use their index bytes directly, with
	 * type 3 also mapping each index through its byte palette. Type 1 and unknown types draw
	 * nothing.
	 */
	public void rasterOpBrush(
		byte rop,
		int x,
		int y,
		int w,
		int h,
		Bitmap s,
		int sx,
		int sy
	) {
		if (s == (Bitmap)this) {
			this.rasterOpPattern(rop, x, y, w, h, sx, sy);

			return;
		}

		long colorData = 0;
		boolean useColorMap = false;
		byte[] colorMap = null;
		byte[] sourcePixels = null;
		byte[] patternData = null;
		boolean isNibbleMixed = BitmapContext.isNibbleMixed(rop);
		int stride = this.getStride();
		int sourceStride = s.getStride();
		int transparentIndex = -1;
		int sType = s.getType();

		switch (sType) {
			case 0 :
				// convert the source through this bitmap's palette
				IndexedRaster raw = ((RasterBase)s).toIndexed(this.getPalette());
				colorMap = raw.getBytes();
				sourcePixels = raw.pixels;

				break;

			case 3 :
				useColorMap = true;

			case 2 :
				IndexedRaster r = (IndexedRaster)s;
				colorMap = r.getBytes();
				sourcePixels = r.pixels;

				break;

			case 1 :
				return;

			default :
				return;
		}

		// byte offsets of the first destination and source pixels
		int destAddr = y * stride + x;
		int end = destAddr + h * stride;
		int sourceAddr = sx + sy * sourceStride;

		// Plain source copy, op 0xcc, without a palette map is done row by row with arraycopy,
		// each address advancing by its own bitmap's stride.
		if ((useColorMap == false) && (transparentIndex < 0)) {
			if (rop == (byte)0xcc) {
				for (int d = destAddr, sourceRow = sourceAddr; d < end; d += stride, sourceRow += sourceStride) {
					System.arraycopy(sourcePixels, sourceRow, pixels, d, w);
				}

				return;
			}
		}

		// The pattern index starts at destAddr modulo the pattern length and moves on by one
		// stride per row, which keeps the pattern aligned to destination addresses.
		if (isNibbleMixed) {
			patternData = context.getPatternBytes(stride);
			int patternLen = context.cachedLength;
			int brushPos = destAddr % patternLen;

			for (int d = destAddr, sourceRow = sourceAddr;
					d < end;
					d += stride, sourceRow += sourceStride
			) {
				for (int p = brushPos, pd = d, sourcePos = sourceRow; pd < (d + w); 
						pd++, p++, sourcePos++
				) {
					int colorVal = (0xff & sourcePixels[sourcePos]);

					if (useColorMap) {
						colorVal = (0xff & colorMap[colorVal]);
					}

 					pixels[pd] = ternaryRop4(
						rop,
						(byte)colorVal,
						patternData[p],
						pixels[pd]
					);
				}

				brushPos = (brushPos + stride) % patternLen;
			}

			return;
		}

		for (int dy = destAddr, sy1 = sourceAddr; dy < end; dy += stride, sy1 += sourceStride) {
			int endX = dy + w;
			int dx, sx1;

			if (useColorMap) {
				if ((rop & 0x0f) == 0xc) {
					for (dx = dy, sx1 = sy1; dx < endX; dx++, sx1++) {
						pixels[dx] = colorMap[0xff & sourcePixels[sx1]];
					}
				} else {
					for (dx = dy, sx1 = sy1; dx < endX; dx++, sx1++) {
						pixels[dx] = binaryRop(
							rop,
							colorMap[0xff & sourcePixels[sx1]],
							pixels[dx]
						);
					}
				}
			} else {
				for (dx = dy, sx1 = sy1; dx < endX; dx++, sx1++) {
					pixels[dx] = binaryRop(rop, sourcePixels[sx1], pixels[dx]);
				}
			}
		}
	}

	/**
	 * Both blocks lie in this bitmap and may overlap; for ops other than 0xcc, the scan order is
	 * chosen so that each source pixel is read before it can be overwritten.
	 */
	public void rasterOpPattern(
		byte rop,
		int x,
		int y,
		int w,
		int h,
		int sx,
		int sy
	) {
		long colorData = 0;
		byte[] brushData = null;

		if (rop == (byte)0xcc) {
			copyRect(x, y, w, h, sx, sy);

			return;
		}

		boolean isNibbleMixed = BitmapContext.isNibbleMixed(rop);
		int stride = this.getStride();

		// copy overlapping rectangle, handling overlap if any...
		boolean scanUp = y < sy;
		int ymod = scanUp ? stride : -stride;
		int max = h - 1;
		int destAddr = ((scanUp) ? y : y + max) * stride + x;
		int sourceAddr = ((scanUp) ? sy : sy + max) * stride + sx;
		// Right-to-left scanning is used only when both blocks share rows and the destination is
		// at or to the right of the source.
		boolean scanLeft = y != sy || x < sx;

		// The reverse loops run from destAddr + w down to just above destAddr. E.g. with x 5 and w
		// 3, destAddr becomes row + 4, and d takes row + 7, row + 6 and row + 5.
		if (!scanLeft) {
			destAddr--;
			sourceAddr--;
		}

		if (isNibbleMixed) {
			brushData = context.getPatternBytes(stride);
			int patternLen = context.cachedLength;

			while (max-- >= 0) {
				int brushPos = (scanLeft ? destAddr : destAddr + w) % patternLen;

				if (scanLeft) {
					int end = destAddr + w;
					for (int d = destAddr, s = sourceAddr;
							d < end;
							d++, s++, brushPos++
					) {
						pixels[d] = ternaryRop4(
							rop,
							pixels[s],
							brushData[brushPos],
							pixels[d]
						);
					}
				} else {
					int end = destAddr + w;
					for (int d = end, s = sourceAddr + w;
							d > destAddr;
							d--, s--, brushPos--
					) {
						pixels[d] = ternaryRop4(
							rop,
							pixels[s],
							brushData[brushPos],
							pixels[d]
						);
					}
				}

				sourceAddr += ymod;
				destAddr += ymod;
			}

			return;
		}

		while (max-- >= 0) {
			if (scanLeft) {
				int end = destAddr + w;
				for (int d = destAddr, s = sourceAddr; d < end; d++, s++) {
					pixels[d] = binaryRop(rop, pixels[s], pixels[d]);
				}
			} else {
				int end = destAddr + w;
				for (int d = end, s = sourceAddr + w; d > destAddr; d--, s--) {
					pixels[d] = binaryRop(rop, pixels[s], pixels[d]);
				}
			}

			sourceAddr += ymod;
			destAddr += ymod;
		}
	}

	/**
	 * Ops that use only brush and destination: 0x00 and 0xff fill with that byte, 0x55 complements
	 * each index, 0xf0 copies the pattern, and any other op takes a binaryRop code from bits 2 to
	 * 5. E.g. 0x5a gives (0x5a >> 2) & 0xf = 0x6, the XOR of pattern and destination.
	 */
	public void rasterOp(byte rop, int x, int y, int w, int h) {
		long colorData = 0;
		this.getStride();
		int stride = this.getStride();
		int destAddr = y * stride + x;
		int end = destAddr + h * stride;

		switch (rop) {
			case (byte)0x00 : // black
			case (byte)0xff : { // white
				byte[] bb = context.createFilledBytes(rop, stride);

				for (int p = destAddr; p < end; p += stride) {
					System.arraycopy(bb, 0, pixels, p, w);
				}

				return;
			}

			case (byte)0x55 : // invert
				for (int p = destAddr; p < end; p += stride) {
					int endX = p + w;

					for (int i = p; i < endX; i++) {
						byte val = pixels[i];
						pixels[i] = (byte)(~val);
					}
				}

				return;

			case (byte)0xf0 : { // brush fill
				byte[] patternData = context.getPatternBytes(stride);
				int patternLen = context.cachedLength;

				for (int p = destAddr; p < end; p += stride) {
					int brushPos = p % patternLen;
					System.arraycopy(patternData, brushPos, pixels, p, w);
				}

				return;
			}

			default : { // binaryRop ...
				byte[] patternData = context.getPatternBytes(stride);
				int patternLen = context.cachedLength;
				byte subRop = (byte)((rop >> 2) & 0xf);

				for (int p = destAddr; p < end; p += stride) {
					int brushPos = p % patternLen;
					int endX = p + w;

					for (int i = p, l = brushPos; i < endX; i++, l++) {
						byte val = pixels[i];
						pixels[i] = binaryRop(subRop, patternData[l], val);
					}
				}

				return;
			}
		}
	}

	public void blitRegion(
		Bitmap srcBitmap,
		Rectangle src,
		Rectangle target,
		Rectangle clip
	) {
	}

	/**
	 * Rows run top down when the destination is at or above the source and bottom up otherwise, so
	 * overlapping rows are read before they are overwritten; within a row, System.arraycopy
	 * already handles overlap.
	 */
	public void copyRect(int x, int y, int w, int h, int sx, int sy) {
		int stride = this.getStride();
		int step = stride;

		boolean goesForward = y <= sy;

		if (!goesForward) {
			step = -step;
		}

		int max = h - 1;
		int destAddr = ((goesForward) ? y : y + max) * stride + x;
    	int sourceAddr = ((goesForward) ? sy : sy + max) * stride + sx;

		for (; max >= 0; max--) {
			System.arraycopy(pixels, sourceAddr, pixels, destAddr, w);
			destAddr += step;
			sourceAddr += step;
		}

		invertRect(x, y, w, h);
	}

	public void fillRect(int x, int y, int w, int h) {
		int stride = this.getStride();
		int destAddr = y * stride + x;
		int end = destAddr + h * stride;
		byte[] brush = context.createFilledBytes(
			context.penColor,
			stride
		);

		for (int p = destAddr; p < end; p += stride) {
			System.arraycopy(brush, 0, pixels, p, w);
		}

		invertRect(x, y, w, h);
	}
	
	// Ternary raster op: the low nibble of op gives the result where the brush
	// bit is clear, the high nibble where it is set.
	private static byte ternaryRop4(byte op, byte s, byte b, byte d) {
		int source = s;
		int brush = b;
		int dest = d;
		int temp = 0;

		// Both nibbles use binaryRop's sixteen codes as functions of source and destination. E.g.
		// op 0xca keeps dest where the brush is clear (0xa) and takes source where it is set
		// (0xc), giving (s & b) | (d & ~b).
		switch (op & 0xf) { // binary half
			case (byte)0x1 :
				temp = (byte)~(source | brush | dest);
				break;

			case (byte)0x2 :
				temp = (byte)(~(source | brush) & dest);
				break;

			case (byte)0x3 :
				temp = (byte)~(source | brush);
				break;

			case (byte)0x4 :
				temp = (byte)(~(dest | brush) & source);
				break;

			case (byte)0x5 :
				temp = (byte)~(dest | brush);
				break;

			case (byte)0x6 :
				temp = (byte)((source ^ dest) & ~brush);
				break;

			case (byte)0x7 :
				temp = (byte)~((source & dest) | brush);
				break;

			case (byte)0x8 :
				temp = (byte)(source & ~brush & dest);
				break;

			case (byte)0x9 :
				temp = (byte)~((source ^ dest) | brush);
				break;

			case (byte)0xa :
				temp = (byte)(dest & ~brush);
				break;

			case (byte)0xb :
				temp = (byte)((dest | ~source) & ~brush);
				break;

			case (byte)0xc :
				temp = (byte)(source & ~brush);
				break;

			case (byte)0xd :
				temp = (byte)((source | ~dest) & ~brush);
				break;

			case (byte)0xe :
				temp = (byte)((source | dest) & ~brush);
				break;

			case (byte)0xf :
				temp = (byte)~brush;
				break;
		}

		switch ((op >> 4) & 0xf) {
			case (byte)0x1 :
				return (byte)(temp | (~source & brush & ~dest));

			case (byte)0x2 :
				return (byte)(temp | (~source & brush & dest ));

			case (byte)0x3 :
				return (byte)(temp | (~source & brush));

			case (byte)0x4 :
				return (byte)(temp | (~dest & brush & source));

			case (byte)0x5 :
				return (byte)(temp | (~dest & brush));

			case (byte)0x6 :
				return (byte)(temp | ((source ^ dest) & brush));

			case (byte)0x7 :
				return (byte)(temp | (~(source & dest) & brush));

			case (byte)0x8 :
				return (byte)(temp | (source & brush & dest));

			case (byte)0x9 :
				return (byte)(temp | (~(source ^ dest) & brush));

			case (byte)0xa :
				return (byte)(temp | (dest & brush));

			case (byte)0xb :
				return (byte)(temp | ((dest | ~source) & brush));

			case (byte)0xc :
				return (byte)(temp | (source & brush));

			case (byte)0xd :
				return (byte)(temp | ((source | ~dest) & brush));

			case (byte)0xe :
				return (byte)(temp | ((source | dest) & brush));

			case (byte)0xf :
				return (byte)(temp | brush);
		}

		return (byte)temp;
	}

	/**
	 * Only the low nibble of op counts: 0xc yields the source, 0xa the destination, 0x6 their XOR,
	 * and 0 yields zero.
	 */
	private static byte binaryRop(byte op, byte s, byte d) {
		switch (op & 0xf) {
			case (byte)0x1 :
				return (byte)~(s | d);

			case (byte)0x2 :
				return (byte)((~s) & d);

			case (byte)0x3 :
				return (byte)(~s);

			case (byte)0x4 :
				return (byte)((~d) & s);

			case (byte)0x5 :
				return (byte)(~d);

			case (byte)0x6 :
				return (byte)(s ^ d);

			case (byte)0x7 :
				return (byte)~(s & d);

			case (byte)0x8 :
				return (byte)(s & d);

			case (byte)0x9 :
				return (byte)~(s ^ d);

			case (byte)0xa :
				return d;

			case (byte)0xb :
				return (byte)(d | ~s);

			case (byte)0xc :
				return s;

			case (byte)0xd :
				return (byte)((s | ~d));

			case (byte)0xe :
				return (byte)((s | d));

			case (byte)0xf :
				return (byte)0xff;
		}

		return (byte)0;
	}

    /**
     * Rows land in dest w bytes apart rather than a stride apart; the return value is the byte
     * count w * h.
     */
    public int getBytes(
   		int x,
   		int y,
   		int w,
   		int h,
   		byte[] dest,
   		int pos
   	) {
        int stride = this.getStride();
  		int destAddr = y * stride + x;
  		int end = destAddr + h * stride;
  		int destPos = pos;

		for (int p = destAddr; p < end; p += stride) {
			System.arraycopy(pixels, p, dest, destPos, w);
			destPos += w;
		}

		return w * h;
	}

	public void setBytes(int x, int y, int w, int h, byte[] src, int pos) {
		int stride = this.getStride();
		int destAddr = y * stride + x;
  		int end = destAddr + h * stride;
  		int srcPos = pos;

		for (int p = destAddr; p < end; p += stride) {
			System.arraycopy(src, srcPos, pixels, p, w);
			srcPos += w;
		}

		invertRect(x, y, w, h);
	}

	/**
	 * Changes no pixels; it passes the rectangle to the renderer's markDirty, and copyRect,
	 * fillRect and setBytes call it after writing.
	 */
	public void invertRect(int x, int y, int w, int h) {
		if (renderer != null) {
			renderer.markDirty(x, y, w, h);
		}
	}

	public void dump(PrintStream out) {
	}
}
