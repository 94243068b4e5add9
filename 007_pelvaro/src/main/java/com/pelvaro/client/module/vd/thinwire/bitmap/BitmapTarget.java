package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.io.PrintStream;

/**
 * A target bitmap suitable for receiving rendering operations.
 *
 * Specifies an interface and a collection of constant definitions.
 */
public interface BitmapTarget {
    /**
     * Shared byte constants for raster operations and masks. They are cast so that values at or
     * above 0x80 fit a signed byte.
     */
    public static final byte ZERO_BYTE = (byte) 0;
    public static final byte ALL_ONES_BYTE = (byte) 0xff;
    public static final byte MASK_CC = (byte) 0xcc;
    public static final byte MASK_F0 = (byte) 0xf0;
    public static final byte MASK_55 = (byte) 0x55;

    public int getWidth();

    public int getHeight();

    /**
     * Reports whether pixels are stored as direct ints rather than as palette indices.
     */
    public boolean isDirect();

    /**
     * Returns the color model for this bitmap.
     *
     * @return the ColorModel in use by this bitmap.
     */
    public ColorModel getColorModel();

    /**
     * Sets an individual pixel in the bitmap, assuming that it is in-bounds.
     *
     * @param offset
     *            the offset of the pixel to write.
     * @param value
     *            the pixel value to write.
     */
    public void setPixel(int offset, int value);

    /**
     * Returns an individual pixel in the bitmap, assuming that it is in-bounds.
     *
     * @param offset
     *            the index or byte offset of the pixel to read.
     */
    public int getPixel(int offset);

    /**
     * Writes a run of pixels to the bitmap.
     */
    public void fillPixels(int offset, int numPels, int code);

    /**
     * Updates a rectangle within the bitmap with the supplied pixel data.
     */
    public void putPixels(int x, int y, int width, int height,
            byte [] pixelData, int offset);

    /**
     * Updates a rectangle within the bitmap with the supplied pixel data,
     * limited by the supplied clipping rectangle.
     */
    public void putPixelsClipped(int x, int y, int width, int height,
            byte [] pixelData, int offset, Rectangle clip);

    /**
     * Fills a rectangle with a color.
     */
    public void fillRect(byte color, int x, int y, int width, int height);

    /**
     * Similar to fillRect(byte, int, int, int, int) but the fill is masked,
     * with the mask taken from the given mask position.
     */
    public void fillRectMasked(byte color, int x, int y, int width, int height,
            int maskX, int maskY);

    /**
     * Fills a rectangle with a color, using another bitmap as the mask.
     */
    public void fillRectFromBitmap(byte color, int x, int y, int width,
            int height, Bitmap src, int xSrc, int ySrc);

    /**
     * Copy pixels from one position within the bitmap to another.
     */
    public void copyRect(int x, int y, int width, int height, int toX, int toY);

    /**
     * Inverts a rectangular area of the bitmap.
     */
    public void invertRect(int x, int y, int width, int height);

    /**
     * Retrieves pixel data for a rectangular area of the bitmap.
     */
    public int getPixels(int x, int y, int width, int height, byte [] dest,
            int destOffset);

    /**
     * Retrieves pixel data for a rectangular area of the bitmap.
     */
    public void readRect(int x, int y, int width, int height, byte [] dest, int destOffset);

    /**
     * Clears a rectangular area of the bitmap.
     */
    public void clearRect(int x, int y, int width, int height);

    /**
     * Flushes pending changes of the bitmap.
     */
    public void flush();

    /**
     * Cleans up the bitmap as necessary to free resources currently in use.
     */
    public void close();

    /**
     * Prints the in-memory representation of the bitmap to a given stream.
     */
    public void dump(PrintStream out);
}
