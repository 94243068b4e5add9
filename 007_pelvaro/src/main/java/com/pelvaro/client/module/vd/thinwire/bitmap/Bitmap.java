package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.ThinwireStreamReader;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Basic class for the bitmap types used in the system - IndexedBitmap (i.e. 1
 * byte per pixel) and IntPixelSource (i.e. one int per pixel). These are
 * distinguished from standard AWT Images (although they may be used to generate
 * them) since they take up different amounts of space and they are used
 * differently.
 *
 */
public abstract class Bitmap {
    /** direct colors, i.e. IntPixelSource format */
    public static final int TYPE_DIRECT = 0;

    /** indexed pixels with palette data held as int[] */
    public static final int TYPE_DEEP_PALETTE = 1;

    /** indexed pixels without palette data */
    public static final int TYPE_INDEXED = 2;

    /** indexed pixels with palette data held as byte[] */
    public static final int TYPE_SHALLOW_PALETTE = 3;

    /**
     * Format codes, kept separate from the TYPE_ codes that describe storage.
     */
    public static final int FORMAT_DEEP = 1;

    public static final int FORMAT_INDEXED = 2;

    /** the width of the bitmap */
    private int width;

    /** the height of the bitmap */
    private int height;

    /**
     * The type of this bitmap. One of the TYPE_xxx constants of this class.
     */
    private int type = -1;

    protected Bitmap(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Returns the width of this bitmap.
     *
     * @return the bitmap's width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of this bitmap.
     *
     * @return the bitmap's height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the type of this bitmap. One of the {@literal TYPE_xxx} constants
     * of this class
     *
     * @return the type of this bitmap.
     */
    public int getType() {
        return type;
    }

    /**
     * Determines whether or not this is a direct color bitmap.
     *
     * @return <code>true</code> if this bitmap contains direct colors.
     *          <code>false</code>if it uses an index model.
     */
    public final boolean isDirect() {
        return (type != TYPE_DIRECT) ? false : true;
    }

    protected void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected void setType(int t) {
        this.type = t;
    }

    /**
     * Assigns a byte data buffer to this bitmap.
     *
     * @param data
     *            the pixel data buffer
     */
    public void setData(byte[] data) {
    }

    /**
     * Assigns an int data buffer to this bitmap.
     *
     * @param data
     *            the pixel data buffer
     */
    public void setData(int[] data) {
    }

    /**
     * Create a Bitmap from the contents of a stream. Performs no argument
     * checking.
     *
     * @param in
     *            the input stream from which to read the bitmap.
     * @param hints
     *            codec type in the high bits, format in the low 4 bits.
     * @param w
     *            image width
     * @param h
     *            image height
     *
     * @return the new Bitmap created from parsing the stream.
     *
     * @exception IOException
     *                thrown on stream I/O error.
     */
    public static Bitmap readBitmap(ThinwireStreamReader in, int hints, int w,
            int h)
            throws IOException {

        // For example, hints 0x12 gives codec 1 and format 2.
        int codec = (hints >>> 4);
        int format = (hints & 0xf);

        /*
         * Formats accepted by the decoder produce an IndexedBitmap; all others
         * produce an IntPixelSource.
         */
        if (BitmapDecoder.isValidFormat(format)) {
            return IndexedBitmap.create(w, h, in, format, codec);
        } else {
            return IntPixelSource.create(w, h, in, format, codec);
        }
    }

    /**
     * Searches a pool for a Bitmap with room for the specified dimensions.
     */
    protected static Bitmap takeFromPool(int width, int height, int depthBits,
            Vector pool) {
        // Bucket index equals pixel count divided by 2^depthBits. For example, 64x64 with 8 bits
        // gives bucket 16.
        int req = (width * height) >> depthBits;
        Bitmap result = null;

        synchronized (pool) {
            // Grows the vector with null buckets so elementAt cannot go out of range.
            if (req >= pool.size()) {
                pool.setSize(req + 1);
            }
            Stack<?> bp = (Stack<?>) pool.elementAt(req);
            boolean empty = (bp == null || bp.empty());
            final int poolSize = pool.size();

            // Falls through to larger buckets when the exact bucket is empty, so the result may
            // have spare capacity.
            while (empty && (++req < poolSize)) {
                bp = (Stack<?>) pool.elementAt(req);
                empty = (bp == null || bp.empty());
            }

            if (!empty) {
                result = (Bitmap) bp.pop();
                result.setDimensions(width, height);
            }
        }
        return result;
    }

    /**
     * Returns this bitmap to a pool for future use. This should be called
     * only by the subclass, and only when disposing of the Bitmap.
     */
    protected void returnToPool(int capacity, int divShift, Vector pool) {
        // Must use the same shift as takeFromPool so that sizes land in matching buckets.
        int idx = capacity >> divShift;

        synchronized (pool) {
            // ensureCapacity does not change the vector size, so elementAt requires that
            // takeFromPool has already grown the pool past idx.
            pool.ensureCapacity(idx + 1);
            Stack<Bitmap> bp = (Stack<Bitmap>) pool.elementAt(idx);
            if (bp == null) {
                bp = new Stack<Bitmap>();
                pool.setElementAt(bp, idx);
            }
            bp.push(this);
        }
    }

    /**
     * Recycles the bitmap, returning it to the pool for future consumption.
     */
    public abstract void recycle();

    /**
     * Returns a human-readable description of the bitmap in the form:
     * <code>Bitmap[width x height] (type)</code>, e.g.
     * <code>Bitmap[24x24] (indexed)</code>
     *
     * @return a human-readable description of the bitmap.
     */
    public String toString() {
        String s = "";
        switch (type) {
            case TYPE_DIRECT:
                s = " (direct)";
                break;
            case TYPE_DEEP_PALETTE:
                s = " (deep palette)";
                break;
            case TYPE_INDEXED:
                s = " (indexed)";
                break;
            case TYPE_SHALLOW_PALETTE:
                s = " (shallow palette)";
                break;
            default:
                s = " (unknown type)";
                break;
        }
        return "Bitmap[" + width + "x" + height + "]" + s;
    }
}
