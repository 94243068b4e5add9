package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.ThinwireStreamReader;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

/**
 * An indexed bitmap. By default this is backed by a {@code byte[]}. Can be
 * subclassed to use a different buffer.
 */
public class IndexedBitmap extends Bitmap {
    // pool of recycled bitmaps, bucketed by pixel count
    private static final Vector pool = new Vector();

    /**
     * Used as a right shift, so the pool is bucketed by pixel count divided by 256.
     */
    private static final int DEPTH_BITS = 8;

    /** The buffer of pixel data for this bitmap */
    protected byte[] pixels;

    /** The maximum number of pixels the bitmap can contain */
    private int pixelCapacity;

    /**
     * Holds the palette as a byte[] or an int[], or null. The current type says which cast is
     * valid.
     */
    protected Object pixelData;

    /** The color key of the bitmap, -1 if none */
    protected int colorKey = -1;

    /**
     * Constructs a new IndexedBitmap with the specified dimensions and no
     * palette data.
     */
    protected IndexedBitmap(int width, int height) {
        super(width, height);
        // The capacity is recorded before any buffer exists; create() or setDimensions supply the
        // buffer.
        pixelCapacity = width * height;
        setType(TYPE_INDEXED);
    }

    /**
     * Allocates a pixel buffer of the specified size - subclasses may override
     * to implement alternative allocation strategies.
     *
     * @param width
     *            the bitmap's width
     * @param height
     *            the bitmap's height
     */
    protected byte[] allocate(int width, int height) {
        return (new byte[width * height]);
    }

    /**
     * Constructs a new IndexedBitmap with the specified dimensions and color
     * data.
     *
     * @param width
     *            the bitmap's width
     * @param height
     *            the bitmap's height
     * @param pixels
     *            the bitmap's palette data.
     */
    protected IndexedBitmap(int width, int height, byte[] pixels) {
        this(width, height);
        if (pixels != null) {
            setData(pixels);
        }
    }

    /**
     * Constructs a new IndexedBitmap with the specified dimensions and color
     * data.
     */
    protected IndexedBitmap(int width, int height, int[] pixels) {
        this(width, height);
        if (pixels != null) {
            setData(pixels);
        }
    }

    /**
     * Creates and returns a new IndexedBitmap with the specified dimensions,
     * reusing a pooled bitmap if one is available.
     */
    public static IndexedBitmap create(int width, int height) {
        // A pooled bitmap may be larger than requested. setDimensions resizes it, and the old
        // pixel contents remain.
        IndexedBitmap bitmap = (IndexedBitmap) Bitmap.takeFromPool(width,
                height, DEPTH_BITS, pool);

        if (bitmap == null) {
            bitmap = new IndexedBitmap(width, height);
            // Reached only when the pool had nothing suitable, so a fresh buffer is allocated.
            bitmap.pixels = bitmap.allocate(width, height);
        }
        return bitmap;
    }

    /**
     * Creates and returns a new IndexedBitmap with the specified data.
     */
    public static IndexedBitmap create(int width, int height, byte[] pixels) {
        IndexedBitmap bmp = create(width, height);
        bmp.setData(pixels);
        return bmp;
    }

    /**
     * Creates and returns a new IndexedBitmap with int-mapped data.
     */
    public static IndexedBitmap create(int width, int height, int[] pixels) {
        IndexedBitmap bmp = create(width, height);
        bmp.setData(pixels);
        return bmp;
    }

    /**
     * Creates and returns a new IndexedBitmap with the specified data in the
     * the given array starting from off.
     */
    public static IndexedBitmap create(int width, int height, byte[] data,
            int off) {
        IndexedBitmap bmp = create(width, height);
        // data must hold at least off + width*height bytes, or arraycopy throws.
        System.arraycopy(data, off, bmp.pixels, 0, width * height);
        return bmp;
    }

    /**
     * Creates and returns a new IndexedBitmap with the specified data in the
     * the given array starting from off.
     */
    public static IndexedBitmap create(int width, int height, byte[] data,
            int off, byte[] cmap) {
        IndexedBitmap bmp = create(width, height, data, off);
        // cmap is set as palette data, which makes this a shallow-palette bitmap.
        bmp.setData(cmap);
        return bmp;
    }

    /**
     * Creates and returns a new IndexedBitmap with the given width and height.
     * The bitmap data is read from the given input stream according to the
     * given format and codec types.
     */
    final static IndexedBitmap create(int width, int height,
            ThinwireStreamReader in, int format, int codec) throws IOException {
        IndexedBitmap bmp = create(width, height);
        switch (codec) {
            // Codec 1 is the only one accepted; any other value is a protocol error.
            case 1:
                BitmapDecoder.decodeByteBitmap(format, width, height, in,
                        bmp.pixels);
                break;
            default:
                throw new ProtocolException(
                        "TW2 protocol error - invalid codec type");
        }
        return bmp;
    }

    /**
     * Recycles this bitmap into an internal pool for future use.
     */
    public void recycle() {
        // Pooled by the real buffer length, not by the current size, so reuse matches actual
        // capacity.
        returnToPool(pixels.length, DEPTH_BITS, pool);
        // Drops the palette so the next user starts as a plain indexed bitmap.
        pixelData = null;
        setType(TYPE_INDEXED);
    }

    /**
     * Sets the pixel buffer containing this bitmap's palette data.
     */
    public void setData(byte[] pixels) {
        pixelData = pixels;
        // A null palette reverts to the indexed type; a byte palette makes the bitmap shallow.
        setType(pixels == null ? TYPE_INDEXED : TYPE_SHALLOW_PALETTE);
    }

    /**
     * Sets the pixel buffer containing this bitmap's palette data.
     */
    public void setData(int[] pixels) {
        pixelData = pixels;
        setType(pixels == null ? TYPE_INDEXED : TYPE_DEEP_PALETTE);
    }

    /**
     * Sets the byte value at the given index into the palette buffer.
     *
     * @param index
     *            the index at which to set the byte
     * @param value
     *            the byte value to set
     */
    protected void setByteAt(int index, byte value) {
        // Silently does nothing unless the palette is held as bytes.
        if (getType() == TYPE_SHALLOW_PALETTE)
            ((byte[]) pixelData)[index] = value;
    }

    /**
     * Writes into the palette data, not the pixel buffer. For the indexed type the write is
     * ignored.
     */
    protected void setPixel(int byteOffset, int value) {
        switch (getType()) {
            case TYPE_DEEP_PALETTE:
                ((int[]) pixelData)[byteOffset] = value;
                break;
            case TYPE_SHALLOW_PALETTE:
                ((byte[]) pixelData)[byteOffset] = (byte) value;
                break;
        }
    }

    /**
     * Sets the bitmap's color key.
     */
    public void setColorKey(int ck) {
        colorKey = ck;
    }

    protected void setDimensions(int w, int h) {
        super.setDimensions(w, h);
        int needs = w * h;

        // Grows the buffer only when needed. A smaller size keeps the larger buffer, whose stale
        // pixels are left in place.
        if (pixelCapacity < needs) {
            pixels = null;
            pixels = allocate(w, h);
            pixelCapacity = needs;
        }
    }

    /**
     * Retrieves the byte palette data of this bitmap, if any.
     */
    protected byte[] getByteData() {
        if (getType() == TYPE_SHALLOW_PALETTE)
            return ((byte[]) pixelData);
        return null;
    }

    /**
     * Returns the int palette data of this bitmap, if any.
     */
    protected int[] getIntData() {
        if (getType() == TYPE_DEEP_PALETTE)
            return ((int[]) pixelData);
        return null;
    }
}
