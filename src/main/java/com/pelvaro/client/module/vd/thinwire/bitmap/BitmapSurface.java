package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.io.PrintStream;

/**
 * Logical drawing surface.
 * The API is close to that of {@link Bitmap}.
 */
public interface BitmapSurface
{
	/**
	 * Raster operation: solid black.
	 */
	byte ROP_BLACKNESS = 0x00;

	/**
	 * Raster operation: solid white.
	 */
	byte ROP_WHITENESS = (byte) 0xff;

	/**
	 * Raster operation 0xCC: copy the source.
	 */
	byte ROP_SRCCOPY = (byte)0xcc;

	/**
	 * Further ROP3 codes for the rop argument of rasterOp, rasterOpPattern and rasterOpBrush.
	 */
	byte ROP_0C = 0x0c;
	byte ROP_F0 = (byte) 0xf0;
	byte ROP_DSTINVERT = 0x55;

	/**
	 * Returns the clip region of this surface.
	 *
	 * @return the clip region
	 */
	Bitmap getClipRegion();

	/**
	 * Set the colour depth for this bitmap.
	 *
	 * @param bpp bits-per-pixel
	 */
	void setBitsPerPixel(int bpp);

	/** Returns the width of the bitmap. */
	int getWidth();

	/** Returns the stride of the bitmap. */
	int getStride();

	/** Returns the height of the bitmap. */
	int getHeight();

	/**
	 * Returns <code>true</code> if this bitmap uses a direct colour model.
	 * 
	 * @return <code>true</code> if this bitmap uses a direct colour model
	 */
	boolean isDirect();

	/** Returns the native colour model of this bitmap. */
	ColorModel getColorModel();

	/**
	 * Marks a range of rows as dirty.
	 */
	void markDirtyRange(int y0, int y1);

	/**
	 * The mask is an int, so at most 32 flags fit per row.
	 */
	int getDirtyMask(int row);

	void fillRowMask(int y, int x0, int x1);

	void putBytes(int x0, int y0, int x1, int y1, byte[] prgb, int nOffs);
	/**
	 * Same arguments as putBytes plus clippingRect.
	 */
	void putBytesClipped(int x0, int y0, int x1, int y1, byte[] prgb, int nOffs, Rectangle clippingRect);


	/**
	 * Perform a raster operation (ROP3).
	 */
	void rasterOp(byte rop, int xLeft, int yTop, int width, int height);

	/**
	 * Perform a raster operation (ROP3) using a pattern.
	 */
	void rasterOpPattern(byte rop, int xDestLeft, int yDestTop, int width, int height, int patternOffsetX, int patternOffsetY);

	/**
	 * Perform a raster operation (ROP3) using a brush.
	 */
	void rasterOpBrush(byte rop, int xDestLeft, int yDestTop, int width, int height, Bitmap brushBitmap, int patternOffsetX, int patternOffsetY);

	/**
	 * Locally copy a rectangle in the bitmap.
	 *
	 * @param x0 source x
	 * @param y0 source y
	 * @param x1 target x
	 * @param y1 target y
	 * @param width number of pixels to copy horizontally
	 * @param height number of pixels to copy vertically
	 */
	void copyRect(int x0, int y0, int x1, int y1, int width, int height);

	/**
	 * Fills a rectangle with the current flat colour.
	 */
	void fillRect(int x0, int y0, int x1, int y1);

	/**
	 * Copies a source area from a source {@link Bitmap}
	 * into a clipped area of this surface.
	 *
	 * @param source source bitmap
	 * @param srcRect source rectangle
	 * @param dstRect destination rectangle
	 * @param clipRect clip area
	 */
	void blitRegion(Bitmap source, Rectangle srcRect, Rectangle dstRect, Rectangle clipRect);

	/**
	 * Copies an area from the bitmap to an array.
	 *
	 * @param prgb destination array
	 * @param nOffs destination array offset
	 */
	int getBytes(int x0, int y0, int x1, int y1, byte[] prgb, int nOffs);

	/**
	 * Copies data from an array into the bitmap.
	 *
	 * @param prgb source array
	 * @param nOffs source array offset
	 */
	void setBytes(int xBitmap, int yBitmap, int w, int h, byte[] prgb, int nOffs);

	/**
	 * Creates a new bitmap that refers to a rectangle of this bitmap.
	 * 
	 * @param r rectangle that defines the view
	 * @return a new bitmap
	 */
	Bitmap subBitmap(Rectangle r);

	/**
	 * Inverts a rectangle in this bitmap.
	 */
	void invertRect(int x, int y, int x1, int y1);

	void flush();
	void finish();

	/**
	 * Output goes to the given stream rather than a fixed one, so callers choose where it appears.
	 */
	void dump(PrintStream printStream);
}
