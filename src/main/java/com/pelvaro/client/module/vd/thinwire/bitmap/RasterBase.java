/*
 * RasterBase holds direct-type int pixels, filled by decoding a stream per codec type or by
 * wrapping a caller's array. obtain takes a raster from a static pool bucketed by pixel count
 * shifted right by 8, or allocates a new one. recycle files the raster back under its array
 * length. enterPool and exitPool move a static depth that caps each bucket at twice that depth.
 * toIndexed keeps one dithered indexed copy, which recycle drops.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.OrderReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

/**
 * RasterBase represents a basic two dimensional raster.
 *
 * Bitmaps can be decoded into a RasterBase, also a RasterBase can
 * be converted to an IndexedRaster.
 */
public class RasterBase extends Bitmap {
    private static final Vector pool = new Vector();
    private static final int POOL_SHIFT = 8;
    private static int poolDepth = 0;

    // Drawing buffer
    protected int[] pixels;

    // Cached indexed bitmap
    private IndexedRaster indexedCache = null;
    private PaletteDitherer cachedConverter = null;

    protected RasterBase(int width, int height) {
        super(width, height);
        setType(TYPE_DIRECT);
    }

    /**
     * Grows the array only when it is too small; a larger array is kept, and because stride equals
     * width the rows pack from its start.
     */
    protected void setDimensions(int width, int height) {
        super.setDimensions(width, height);
        if (pixels.length < width * height) {
            pixels = null;
            pixels = allocatePixels(width, height);
        }
    }

    protected int[] allocatePixels(int width, int height) {
        return new int[width * height];
    }

    public static RasterBase obtain(int width, int height) {
        // The search starts at bucket (width*height)>>8 and moves upward. For 100x100 that is
        // 10000>>8 = 39. Bucket 39 also holds arrays as short as 9984, which setDimensions then
        // replaces.
        RasterBase bitmap = (RasterBase)acquireFromPool(width, height, POOL_SHIFT, pool);

        if (bitmap == null) {
            bitmap = new RasterBase(width, height);
            bitmap.pixels = bitmap.allocatePixels(width, height);
        }

        return bitmap;
    }

    static final RasterBase decode(int width, int height, OrderReader reader, int bpp, int codecType) throws IOException {
        RasterBase bitmap;

        // The codec type is the upper four bits of the bitmap header, as split in Bitmap.read.
        switch (codecType) {
        case 0:
            bitmap = RasterBase.obtain(width, height);
            BitmapDecoder.decodeRawInts(bpp, width, height, reader, bitmap.pixels);
            break;

        case 1:
            bitmap = RasterBase.obtain(width, height);
            BitmapDecoder.decodeInts(bpp, width, height, reader, bitmap.pixels);
            break;

        case 2:
            bitmap = RasterBase.obtain(width, height);
            BitmapDecoder.decodeIntsInverted(bpp, width, height, reader, bitmap.pixels);
            break;

        case 3:
            // JPEG data yields a bitmap built by the decoder rather than one from obtain.
            bitmap = (RasterBase) BitmapDecoder.decompressJpeg(bpp, reader);
            break;

        default:
            throw new ProtocolException("TW2 protocol error - invalid codec type");
        }

        return bitmap;
    }

    private static void hint(RasterBase bitmap, int hint) {
    }

    /**
     * Wrap the supplied pixel buffer and allocate a new RasterBase. Assumes
     * that the width and height correctly correspond to the size of 'array'.
     *
     * Typically these Bitmaps are not freed, failing that recycle() can be
     * called.
     */
    public static final RasterBase wrap(int width, int height, int[] pixels) {
        RasterBase bitmap = new RasterBase(width, height);
        bitmap.pixels     = pixels;
        return bitmap;
    }

    public void recycle() {
        indexedCache = null;
        cachedConverter = null;

        // The raster is filed by array capacity, not its current size, and is pushed only while
        // its bucket holds fewer than 2*poolDepth entries, so at depth 0 nothing is kept.
        releaseToPool(pixels.length, POOL_SHIFT, pool, poolDepth);
    }

    public static void enterPool() {
        ++poolDepth;
    }

    public static void exitPool() {
        --poolDepth;
        // After the decrement, each bucket is popped down to twice the new depth.
        trimPool(pool, poolDepth);
    }

    public Bitmap subBitmap(Rectangle bounds) {
        if (bounds.x < 0 || bounds.y < 0
                || bounds.x + bounds.width > getWidth() || bounds.y + bounds.height > getHeight()) {
            throw new IllegalArgumentException();
        }

        RasterBase subBitmap = RasterBase.obtain(bounds.width, bounds.height);

        // Source rows step by this raster's stride, while destination rows are packed at
        // bounds.width.
        int stride = getStride();
        int offset = bounds.x + stride * bounds.y;
        for (int i = 0; i < bounds.height; ++i) {
            System.arraycopy(pixels, offset, subBitmap.pixels, i * bounds.width, bounds.width);
            offset += stride;
        }

        return subBitmap;
    }

    public IndexedRaster toIndexed(PaletteDitherer converter) {
        // The cache is reused only for the same converter instance; later changes to pixels do not
        // invalidate it.
        if (indexedCache == null || cachedConverter != converter) {
            indexedCache = IndexedRaster.acquire(getWidth(), getHeight());
            cachedConverter = converter;
            converter.dither(pixels, indexedCache.pixels, getWidth(), getHeight());
        }

        return indexedCache;
    }

}
