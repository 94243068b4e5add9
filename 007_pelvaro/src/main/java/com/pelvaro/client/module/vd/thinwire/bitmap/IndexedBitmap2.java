/*
 * Holds an 8-bit indexed image as a byte array of palette indices, one byte per pixel, in rows of
 * getWidth() bytes, and draws into it with byte-wide raster operations. The constructor builds a
 * fixed 256-entry palette and an IndexColorModel. When a DrawContext is given, it also creates a
 * BitmapRenderer whose buffer becomes the pixel array, so drawing writes straight into what the
 * renderer shows. Fill, copy, 1 bpp and blit methods address pixel (x, y) at y*width+x, take
 * colours from the shared BitmapPainter and combine bytes through applyRop. copyRect, invertRect
 * and readRect report their rectangle through clearRect, and flush then asks the renderer to
 * repaint.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.AppUtil;
import com.pelvaro.client.Ui.DrawContext;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.PrintStream;

/**
 * An in-memory 8 bit per pixel indexed colour bitmap.
 */
final class IndexedBitmap2 extends IndexedBitmap implements BitmapTarget {

	/**
	 * Rebuilt from the three channel arrays by the constructor and by rebuildColorModel; palette
	 * changes made through setPixel only reach it on the next rebuild.
	 */
	private IndexColorModel colorModel;
	private final byte[] redPalette = new byte[256];
	private final byte[] greenPalette = new byte[256];
	private final byte[] bluePalette = new byte[256];
	/**
	 * Null when no DrawContext was given; every renderer call below is guarded, so without it the
	 * bitmap is purely in memory.
	 */
	private BitmapRenderer frameBuffer;
	private BitmapPainter brush;

	private static final boolean debugCounts = false;
	private static final boolean debugTimings = false;
	/**
	 * Indexed by rop & 0xff; with both flags false these arrays are null and the counting and
	 * timing code is skipped.
	 */
	private final int[] pixelCounts = debugCounts ? new int[256]  : null;
	private final long[] timings = debugTimings ? new long[256] : null;

	IndexedBitmap2(int width, int height, int bpp, BitmapPainter brush, DrawContext c) {
	    super(width, height);
	    int colorCount = 1 << bpp;
	    // The int data must exist before initPalette, which reads it back through this.pixelData.
	    setData(new int[colorCount]);  
        initPalette(bpp);
        colorModel = new IndexColorModel(8, 256, redPalette, greenPalette, bluePalette);
        this.brush = brush;
        if (c != null)
            frameBuffer = BitmapRenderer.create(this, colorModel, width, height, c);
        this.pixels = createPixelBuffer(width, height);

	}
	
	protected byte[] createPixelBuffer(int width, int height) {
	    if (frameBuffer != null)
	        return (byte[])frameBuffer.getBuffer();
	    else
	        return super.createPixelBuffer(width, height);
	}

	void initPalette(int bpp) {

        // Fills all 256 entries: 10 fixed, then generated ones up to index 246, then 10 fixed
        // again.
        int[] pixelData = (int[]) this.pixelData;
		int n = 0;

		//First 10 colors
		pixelData[n++] = 0x000000;
		pixelData[n++] = 0x800000;
		pixelData[n++] = 0x008000;
		pixelData[n++] = 0x808000;
		pixelData[n++] = 0x000080;
		pixelData[n++] = 0x800080;
		pixelData[n++] = 0x008080;
		pixelData[n++] = 0xc0c0c0;
		pixelData[n++] = 0xc0dcc0;
		pixelData[n++] = 0xa6caf0;

		// Red advances by 8 per entry and carries into green each time its low six bits wrap to
		// zero, and green carries into blue the same way. For example, the first entries are
		// 0x500800, 0x580800 and 0x600800, and at red 0x80 green steps to 0x10.
		int r = 0x500000;
		int g = 0x000800;
		int b = 0x000000;
		while (n < 246) {
			pixelData[n++] = (r | g | b);
			r = (r + 0x080000);
			if ((r & 0x3f0000) == 0) {
				g = g + 0x0800;
				if ((g & 0x3f00) == 0) {
					b = b + 0x10;
					b = b & 0xff;
				}
				g = g & 0xff00;
			}
			r = r & 0xff0000;
		}

		//Last 10 colors
		pixelData[n++] = 0xfffbf0;
		pixelData[n++] = 0xa0a0a0;
		pixelData[n++] = 0x808080;
		pixelData[n++] = 0xff0000;
		pixelData[n++] = 0x00ff00;
		pixelData[n++] = 0xffff00;
		pixelData[n++] = 0x0000ff;
		pixelData[n++] = 0xff00ff;
		pixelData[n++] = 0x00ffff;
		pixelData[n++] = 0xffffff;

		// RED GREEN BLUE PALETTE
		for (int i = 0; i < 256; i++) {
			// Splits each 0xRRGGBB entry into the channel arrays; the top byte is dropped.
			int rgb = pixelData[i];
			bluePalette[i] = (byte) rgb;
			rgb = rgb >>> 8;
			greenPalette[i] = (byte) rgb;
			rgb = rgb >>> 8;
			redPalette[i] = (byte) rgb;
		}
	}

	public void flush() {
	    if (frameBuffer != null)
	        frameBuffer.repaint();
	}
	
	public void close() {
	    if (frameBuffer != null)
	        frameBuffer.dispose();
	}

	public void recycle() {}
	
	/**
	 * @see com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap#getPixel(int)
	 */
	public int getPixel(int i) {
		return getIntData()[i];
	}

	/**
	 * @see com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap#getColorModel()
	 */
	public ColorModel getColorModel() {
		return colorModel;
	}

	/**
	 * @see com.pelvaro.client.module.vd.thinwire.bitmap.IndexedBitmap#setPixel(int, int)
	 */
	public void setPixel(int i, int p) {
		// Index i is a palette slot, and p is an 0xRRGGBB value written to that slot's channel
		// bytes. Call rebuildColorModel afterwards for the change to show.
		super.setPixel(i, p);
		redPalette[i] = (byte) (p >>> 16);
		greenPalette[i] = (byte) (p >>> 8);
		bluePalette[i] = (byte) (p);
	}

	/**
	 * @see com.pelvaro.client.module.vd.thinwire.bitmap.IndexedBitmap#rebuildColorModel()
	 */
	public void rebuildColorModel() {
	    colorModel = new IndexColorModel(8, 256, redPalette, greenPalette, bluePalette);
	    if (frameBuffer != null)
	        frameBuffer.setColorModel(colorModel);
	}

	/**
	 * Fill run of pixels where x between from and to (exclusive) interval between successive pixels is step.
	 */
	public void fillPixels(int from, int to, int step) {
		// Rops 0 and -1 become a plain fill with byte 0x00 or 0xFF, since applyRop yields exactly
		// those. Rop -16 fills with the text colour, and any other rop combines the text colour as
		// pattern with each destination byte.
		byte rop = brush.brushStyle;
		brush.selectText();
		byte colour = brush.currentIndex;
		
		if (rop != 0 && rop != -1) {
			if (rop != -16) {
				for (int n = from; n < to; n+=step)
					pixels[n] = applyRop(rop, (byte)0, colour, pixels[n]);
				return;
			}
		} else {
			colour = rop;
			rop = -16;
		}
		// A contiguous run is copied from a prebuilt row of the fill colour instead of being
		// written byte by byte.
		if (step == 1) {
			byte[] fill = brush.fillByteBuffer(colour, getWidth());
			System.arraycopy(fill, 0, pixels, from, to - from);
			return;
		}
		for (int n = from; n < to; n+=step)
			pixels[n] = colour;
	}

	/**
	 * Write the specified colour for each of the eight bits set in 'bits', starting at the specified index.
	 */
	private final static void putBitsAt(byte bits, byte[] target, int index, byte colour) {
		// Reads the byte most significant bit first; clear bits leave the target byte untouched,
		// so zero bits act as transparent.
		for (int i = 0x80; i != 0; i = i >> 1) {
			if ((bits & i) != 0)
				target[index] = colour;
			index++;
		}
	}

	/**
	 * Write the specified array of source 1 bpp pixels to the destination.
	 */
	public void putPixels(int dx, int dy, int dw, int dh, byte[] data, int srcOffset) {
		int scanlineSpan = getWidth();
		int from = scanlineSpan * dy + dx;
		int to = from + (scanlineSpan * dh);
		brush.selectForeground();
		byte colour = brush.currentIndex;
		// Each row consumes one source byte per 8 columns, i.e. (dw+7)/8 bytes; for example, dw =
		// 10 reads two bytes per row.
		for (int offset = from; offset < to; offset += scanlineSpan) {
			int limit = offset + dw;
			for (int n = offset; n < limit; n += 8)
				// Write eight pixels in one call
				putBitsAt(data[srcOffset++], pixels, n, colour);
		}
	}

	/**
	 * Write the specified array of source 1 bpp pixels to the destination.
	 */
	public void putPixelsClipped(int dx, int dy, int dw, int dh, byte[] data, int srcOffset, Rectangle clip) {
		int scanlineSpan = getWidth();
		//Calculate the number of bytes across the scanline of the data array
        int srcStride = (dw+7) / 8;
		//Truncate at the top
		int y = clip.y - dy;
		if (y > 0) {
			dy += y;   //Move destination position down
			srcOffset += y * srcStride;  //Move data array position down
			dh -= y;                     //Reduce the height of the rectangle
		}
		//Truncate at the bottom
		y = dy + dh  - (clip.y + clip.height);  
		if (y > 0) 
			dh -= y;

		if (dh <= 0)
			return;

		if (dx >= clip.x && (dx + dw) <= (clip.x + clip.width)) {
			//Bounded only top and/or bottom
			putPixels(dx, dy, dw, dh, data, srcOffset);
			return;
		}
		//Clipped on the left and/or right
		int xmin = Math.max(0, clip.x-dx);
		int xmax = Math.min(dw, clip.x + clip.width - dx);
		if (xmin >= xmax)
			return;

		int offset = scanlineSpan * dy + dx;
		int srcPos = srcOffset;
		int colour; 
		brush.selectForeground();
		colour = brush.currentIndex;
		while (dh-- > 0) {
		    // Starts at xmin rounded down to a byte boundary so that n/8 addresses whole source
		    // bytes.
		    for (int n = xmin & ~7; n < xmax; n+=8) {
		    	byte bits = data[srcPos + n / 8];
		    	if (n < xmin)
		    		bits = (byte)(bits & (0xff >>> (xmin-n)));
		    	if (n > xmax - 8)
		    		bits = (byte)(bits & (0xffffff00 >> (xmax-n)));
		    	putBitsAt(bits, pixels, offset + n, (byte)colour);
		    }
			offset += scanlineSpan;
			srcPos += srcStride;
		}
	}

	public void fillRectFromBitmap(byte rop, int dx, int dy, int width, int height, Bitmap bitmap, int sx, int sy) {
		// A self-blit goes to fillRectMasked, which orders rows and columns so that overlapping
		// areas are read before they are overwritten.
		if (bitmap == this) {
			fillRectMasked(rop, dx, dy, width, height, sx, sy);
			return;
		}

		if (pixelCounts != null) {
			pixelCounts[rop & 0xff] += width * height;
		}
		long t = 0;
		if (debugTimings) {
			t = System.currentTimeMillis();
		}

		int scanlineSpan = getWidth();
		int bitmapScanlineSpan = bitmap.getWidth();
		int bmpType = bitmap.getType();
		byte[] data = null;
		boolean byteBased = false;
		// The local brush here is the source bitmap's pixel array, not the painter field;
		// this.brush still names the painter.
		byte[] brush = null;
		byte colour = -1;
		// Only types 2 and 3 are drawn; type 3 source pixels go through the lookup table
		switch (bmpType) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			break;
		case 3:
			byteBased = true;
			break;
		default:
			return;
		}
		IndexedBitmap ib = (IndexedBitmap)bitmap;
		data = ib.getByteData();
		brush = ib.pixels;

		int n1 = scanlineSpan * dy + dx;
		int limit = n1 + ((scanlineSpan * height));
		int n2 = bitmapScanlineSpan * sy + sx;
		byte p0 = (byte)0;
		// Rop -52 reduces to the source byte in applyRop, so a type 2 source is copied row by row
		// without per-pixel work.
		if (!byteBased && colour < 0 && rop == -52) {
			//Simple straight copy
			int n = n1;
			int m = n2;
			int bytesToCopy = width;
			while (n < limit) {
				System.arraycopy(brush, m, pixels, n, bytesToCopy);
				n += scanlineSpan;
				m += bitmapScanlineSpan;
			}
		} else if (BitmapPainter.hasNibbleDiff(rop)) {
			byte[] fill = this.brush.getRowBytes(scanlineSpan);
			int dregStart = this.brush.rowStride;
			// The pattern phase follows the absolute destination offset modulo rowStride, so the
			// pattern lines up with other fills on the same bitmap.
			int fillScanOffset = n1 % dregStart;
			int destScanlineStartOffset = n1;
			int srcScanlineStartOffset = n2;
			while (destScanlineStartOffset < limit) {
				int fillScanIndex = fillScanOffset;
				int srcScanlineIndex = srcScanlineStartOffset;
				for (int n = destScanlineStartOffset; n < destScanlineStartOffset + width; n++) {
					int p1 = brush[srcScanlineIndex] & 0xff;
					if (byteBased)
						p1 = data[p1] & 0xff;
					p0 = fill[fillScanIndex];
					pixels[n] = applyRop(rop, (byte)p1, p0, pixels[n]);
					fillScanIndex++;
					srcScanlineIndex++;
				}
				fillScanOffset = (fillScanOffset + scanlineSpan) % dregStart;
				destScanlineStartOffset += scanlineSpan;
				srcScanlineStartOffset += bitmapScanlineSpan;
			}
		} else {
			int destScanlineStartOffset = n1;
			int srcScanlineStartOffset = n2;
			while (destScanlineStartOffset < limit) {
				int srcScanlineIndex = srcScanlineStartOffset;
				for (int n = destScanlineStartOffset; n < destScanlineStartOffset + width; n++) {
					int p1 = brush[srcScanlineIndex] & 0xff;
					if (byteBased)
						p1 = data[p1] & 0xff;
					p0 = 0;
					pixels[n] = applyRop(rop, (byte)p1, p0, pixels[n]);
					srcScanlineIndex++;
				}
				destScanlineStartOffset += scanlineSpan;
				srcScanlineStartOffset += bitmapScanlineSpan;
			}
		}
		if (timings != null) {
			timings[rop & 0xff] += System.currentTimeMillis() - t;
		}
	}

	public void fillRectMasked(byte rop, int dx, int dy, int width, int height, int sx, int sy) {
		if (pixelCounts != null) {
			pixelCounts[rop & 0xff] += width * height;
		}
		long t = 0;
		if (debugTimings) {
			t = System.currentTimeMillis();
		}
		// Rop -52 is a pure source copy, handled by copyRect.
		if (rop == -52) {
			copyRect(dx, dy, width, height, sx, sy);
			return;
		}

		int scanlineSpan = getWidth();
		int bitmapScanlineSpan = scanlineSpan;

		int bytesToCopy = width;
		// Rows go top-down when the destination is above the source and bottom-up otherwise, so
		// overlapping source rows are read before they are overwritten.
		int scanlineIncrement = dy < sy ? 0 : 1;
		int scanlineAdjustment = scanlineIncrement == 0 ? scanlineSpan : -scanlineSpan;
		int numberOfScanlinesInRect = height - 1;
		int n1 = scanlineSpan * (scanlineIncrement == 0 ? dy : dy + numberOfScanlinesInRect) + dx;
		int n2 = bitmapScanlineSpan * (scanlineIncrement == 0 ? sy : sy + numberOfScanlinesInRect) + sx;
		int p0 = 0;
		int p1 = 0;

		// On the same row with the destination at or right of the source, columns are walked right
		// to left. n1 and n2 are moved back by one so that n1 + bytesToCopy is the last column and
		// the loop stops after width bytes.
		boolean leftToRight = !(dy == sy && dx >= sx);
		if (!leftToRight) {
			n1 -= 1;
			n2 -= 1;
		}

		if (BitmapPainter.hasNibbleDiff(rop)) {
			byte[] brush = this.brush.getRowBytes(scanlineSpan);
			int brushWidth = this.brush.rowStride;
			int brushPos = 0;
			while (numberOfScanlinesInRect-- >= 0) {
				brushPos = (leftToRight ? n1 : n1 + bytesToCopy) % brushWidth;
				if (leftToRight) {
					int n = n1;
					int m = n2;
					for (int k = n; k < n1 + bytesToCopy; k++) {
						p1 = pixels[m];
						p0 = pixels[n];
						pixels[n] = applyRop(rop, (byte)p1, brush[brushPos], (byte)p0);
						n = n + 1;
						brushPos++;
						m = m + 1;
					}
				} else {
					int n = n1 + bytesToCopy;
					int m = n2 + bytesToCopy;
					for (int k = n; k > n1; k--) {
						p1 = pixels[m];
						p0 = pixels[n];
						pixels[n] = applyRop(rop, (byte)p1, brush[brushPos], (byte)p0);
						n = n - 1;
						brushPos--;
						m = m - 1;
					}
				}
				n2 = n2 + scanlineAdjustment;
				n1 = n1 + scanlineAdjustment;
			}
		} else {
			while (numberOfScanlinesInRect-- >= 0) {
				if (leftToRight) {
					int n = n1;
					int m = n2;
					for (int k = n; k < n1 + bytesToCopy; k++) {
						p1 = pixels[m];
						p0 = pixels[n];
						pixels[n] = applyRop(rop, (byte)p1, (byte)0, (byte)p0);
						n = n + 1;
						m = m + 1;
					}
				} else {
					int n = n1 + bytesToCopy;
					int m = n2 + bytesToCopy;
					for (int k = n; k > n1; k--) {
						p1 = pixels[m];
						p0 = pixels[n];
						pixels[n] = applyRop(rop, (byte)p1, (byte)0, (byte)p0);
						n = n - 1;
						m = m - 1;
					}
				}
				n2 = n2 + scanlineAdjustment;
				n1 = n1 + scanlineAdjustment;
			}
		}
		if (timings != null) {
			timings[rop & 0xff] += System.currentTimeMillis() - t;
		}
	}

	public void fillRect(byte rop, int dx, int dy, int width, int height) {
		if (debugCounts) {
			pixelCounts[rop & 0xff] += width * height;
		}
		long t = 0;
		if (debugTimings) {
			t = System.currentTimeMillis();
		}

		int destWidth = getWidth();
		int n1 = dx + (destWidth * dy);
		int limit = n1 + (destWidth * height);

		// Each case matches what applyRop would give for that rop: -16 copies the pattern, 0 and
		// -1 fill with 0x00 and 0xFF, and 0x55 inverts every destination bit.
		switch (rop) {
		case -16: {
			// Pattern copy
			int n = n1;
			byte[] fill = this.brush.getRowBytes(destWidth);
			int brushWidth = this.brush.rowStride;
			while (n < limit) {
				System.arraycopy(fill, n % brushWidth, pixels, n, width);
				n += destWidth;
			}
		}
			break;
		case -1:
		case 0: {
			// Fills with index 0 or index 255, which initPalette sets to 0x000000 and 0xffffff
			// unless setPixel changed them.
			byte[] fill = brush.fillByteBuffer(rop, destWidth);
			int bytesToCopy = width;
			int n = n1;
			while (n < limit) {
				System.arraycopy(fill, 0, pixels, n, bytesToCopy);
				n += destWidth;
			}
		}
			break;
		case 0x55: {
			// Invert destination
			int n = n1;
			while (n < limit) {
				int maxColumnIndex = n + width;
				for (int n2 = n; n2 < maxColumnIndex; n2++)
					pixels[n2] = (byte)(~pixels[n2]); //0x55 = (byte)~pixels[n2] 
				n += destWidth;
			}
		}
			break;
		default: {
			// Other raster operations combining pattern and destination
			byte[] fill = brush.getRowBytes(destWidth);
			int brushWidth = brush.rowStride;
			int n = n1;
			byte[] p0 = pixels;
			int k;
			while (n < limit) {
				k = n % brushWidth;
				for (int n2 = n; n2 < (n + width); n2++) {
					p0[n2] = applyRop(rop, (byte)0, fill[k], p0[n2]);
					k++;
				}
				n += destWidth;
			}
		}
			break;
		}

		if (timings != null) {
			timings[rop & 0xff] += System.currentTimeMillis() - t;
		}
	}

	public void copyRect(int dx, int dy, int width, int height, int sx, int sy) {
		int scanlineSpan = getWidth();
		// Copies bottom-up when the destination is below the source so overlapping rows are not
		// overwritten before they are read; System.arraycopy handles overlap within a row.
		int increment = dy > sy ? 0 : 1;
		int bytesPerLine = (increment == 1 ? 1 : -1) * scanlineSpan;
		byte[] buffer = pixels;
		int numberOfScanlines = height - 1;
		int startDestScanline = dy + (increment == 0 ? numberOfScanlines : 0);
		int startSourceScanline = sy + (increment == 0 ? numberOfScanlines : 0);
		int startDestIndex = dx + (startDestScanline * scanlineSpan);
		int startSourceScanlineIndex = sx + (startSourceScanline * scanlineSpan);
		while (numberOfScanlines-- >= 0) {
			System.arraycopy(buffer, startSourceScanlineIndex, buffer, startDestIndex, width);
			startDestIndex += bytesPerLine;
			startSourceScanlineIndex += bytesPerLine;
		}
		// Marks the destination rectangle dirty for the renderer; pixels are not cleared.
		clearRect(dx, dy, width, height);
	}

	public void invertRect(int dx, int dy, int width, int height) {
		int scanlineSpan = getWidth();

		int n1 = dx + (scanlineSpan * dy);
		int limit = n1 + (scanlineSpan * height);

		// Fills every pixel of the rectangle with the painter's current index rather than changing
		// the existing bytes.
		byte[] fill = brush.fillByteBuffer(brush.currentIndex, scanlineSpan);
		
		int n2 = n1;
		while (n2 < limit) {
			System.arraycopy(fill, 0, pixels, n2, width);
			n2 += scanlineSpan;
		}

        clearRect(dx, dy, width, height);
	}

	private static byte applyRop(byte rop, byte p1, byte p0, byte dest) {
		// Example: rop -52 (0xCC) gives p1 & ~pattern from the low nibble and p1 & pattern from
		// the high nibble, so the result is p1. Rop -16 (0xF0) gives the pattern byte p0.
		int windowsRop = rop;
		int pattern = p0;
		int result = 0;

		// The low nibble applies where pattern bits are clear, the high nibble where they are set
		for (int operation = 0; operation < 2; operation++) {
			switch (windowsRop & 0xf) {
			case 0x1:
				result = result | ~(p1 | pattern | dest);
				break;
			case 0x2:
				result = result | (~(p1 | pattern) & dest);
				break;
			case 0x3:
				result = result | ~(p1 | pattern);
				break;
			case 0x4:
				result = result | (~(pattern | dest) & p1);
				break;
			case 0x5:
				result = result | ~(pattern | dest);
				break;
			case 0x6:
				result = result | ((p1 ^ dest) & ~pattern);
				break;
			case 0x7:
				result = result | ~(p1 & dest | pattern);
				break;
			case 0x8:
				result = result | (p1 & ~pattern & dest);
				break;
			case 0x9:
				result = result | ~((p1 ^ dest) | pattern);
				break;
			case 0xa:
				result = result | (dest & ~pattern);
				break;
			case 0xb:
				result = result | ((dest | ~p1) & ~pattern);
				break;
			case 0xc:
				result = result | (p1 & ~pattern);
				break;
			case 0xd:
				result = result | ((p1 | ~dest) & ~pattern);
				break;
			case 0xe:
				result = result | ((p1 | dest) & ~pattern);
				break;
			case 0xf:
				result = result | ~pattern;
				break;
			}
			pattern = (pattern ^ (-1));
			// Arithmetic shift, so a negative rop still brings its high nibble into the low four
			// bits.
			windowsRop = windowsRop >> 4;
		}

		return (byte)result;
	}

	/**
	 * Retrieves pixels from a rectangle.
	 * 
	 * @param dst The pixel buffer.
	 * @param offset The starting offset.
	 * @return The number of pixels retrieved.
	 */
	public int getPixels(int x, int y, int width, int height, byte[] dst, int offset) {
		int scanlineSpan = getWidth();

		// Rows are packed tightly into dst at width bytes each, with no padding.
		int from = (scanlineSpan * y) + x;
		int to = from + (scanlineSpan * height);
        int destPos = offset;
		for (int srcOffset = from; srcOffset < to; srcOffset += scanlineSpan) {
		    System.arraycopy(pixels, srcOffset, dst, destPos, width);
		    destPos += width;
		}
		return width * height;
	}


	public void readRect(int dx, int dy, int width, int height, byte[] data, int srcOffset) {
	    //Copy the 8 bpp pixels stored in data into the rectangle, then mark it dirty.
		int scanlineSpan = getWidth();
		int from = (scanlineSpan * dy) + dx;
		int to = from + (scanlineSpan * height);
        int destPos = srcOffset;
        // Source rows in data are width bytes apart.
        for (int offset = from; offset < to; offset += scanlineSpan) {
            System.arraycopy(data, destPos, pixels, offset, width);
            destPos += width;
        }
        clearRect(dx, dy, width, height);
	}
	
	public void clearRect(int dx, int dy, int width, int height) {
        // Only records the rectangle for the renderer to repaint; without a renderer this does
        // nothing.
        if (frameBuffer != null)
            frameBuffer.markDirty(dx, dy, width, height);
	}
	
	/**
	 * Dumps timings and pixel counts to PrintStream.
	 */
	public void dump(PrintStream out) {
		// Timings, when present, are printed with their pixel counts, and the method returns
		// without the counts-only listing. Per-pixel time is 1000 * ms / pixels, in microseconds.
		if (timings != null) {
			for (int n = 0; n < timings.length; n++) {
				if (timings[n] > 0) {
					out.print(AppUtil.getRopName(((byte)n)) + ": " + timings[n] + "ms");
					if (pixelCounts != null) {
						out.print(" (" + pixelCounts[n] + " @ " + ((1000*(double)timings[n]) / pixelCounts[n]) + "\u00B5s)");
					}
					out.println();					
				}				
			}
			return;
		}
		if (pixelCounts != null) {
			for (int n = 0; n < pixelCounts.length; n++) {
				if (pixelCounts[n] > 0) 
					out.print(AppUtil.getRopName(((byte)n)) + ": " + pixelCounts[n] + " pixels");					
			}
			return;
		}
	}

    protected void finalize() throws Throwable {
        // Disposes the renderer if the bitmap is reclaimed without an explicit close.
        close();
        super.finalize();
    }

    
}
