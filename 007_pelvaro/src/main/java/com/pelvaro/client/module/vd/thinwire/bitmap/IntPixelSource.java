/*
 * Stores a bitmap as one int per pixel, row after row, as bitmap type 0. Instances come from
 * obtain, which reuses one from a static pool through the Bitmap pool helpers or allocates a fresh
 * array. decode fills one from the stream, and recycle hands it back. Subclasses may override
 * allocPixels to supply their own array.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.ThinwireStreamReader;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

public class IntPixelSource extends Bitmap {
    private static final Vector pool = new Vector();
    private static final int POOL_DEPTH = 8;

    protected int[] pixels;

    protected IntPixelSource(int width, int height) {
        super(width, height);
        setType(0);
    }

    protected void setDimensions(int width, int height) {
        super.setDimensions(width, height);
        // Reallocates only when the new size does not fit, so a larger array is kept.
        if (pixels.length < (width * height))
            pixels = allocPixels(width, height);
    }

    protected int[] allocPixels(int width, int height) {
        return new int[width * height];
    }

    public static IntPixelSource obtain(int width, int height) {
        // Only a fresh instance gets an array here. A pooled one keeps the array it had.
        IntPixelSource bmp = (IntPixelSource) takeFromPool(width, height, POOL_DEPTH, pool);
        if (null == bmp) {
            bmp = new IntPixelSource(width, height);
            bmp.pixels = bmp.allocPixels(width, height);
        }
        return bmp;
    }

    /**
     * Decodes an RGB int bitmap; any other codec type is a protocol error.
     */
    static final IntPixelSource decode(int width, int height, ThinwireStreamReader reader,
            int decompressedLength,
            int codecHeader) throws IOException {
        IntPixelSource bmp = obtain(width, height);

        // Only codec 1 is accepted.
        switch (codecHeader) {
        case 1:
            BitmapDecoder.decodeIntBitmap(decompressedLength, width, height, reader, bmp.pixels);
            break;
        default:
            throw new ProtocolException("TW2 protocol error - invalid codec type");
        }

        return bmp;
    }

    public void recycle() {
        // The pool is keyed by array length, not by width and height.
        returnToPool(pixels.length, POOL_DEPTH, pool);
    }
}
