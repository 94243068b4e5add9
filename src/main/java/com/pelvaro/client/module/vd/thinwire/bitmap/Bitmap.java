package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.OrderReader;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Abstraction of a bitmap.
 *
 * A Bitmap represents a blittable 2D image.
 */
public abstract class Bitmap {

    /** RGB data */
    public static final int TYPE_DIRECT         = 0;

    /** Deep indexed data with palette */
    public static final int TYPE_DEEP_PALETTE   = 1;

    /** Shallow indexed data with palette */
    public static final int TYPE_INDEXED        = 2;

    /** Shallow and disjoint indexed data with palette */
    public static final int TYPE_SHALLOW_PALETTE = 3;

    private int width, height;
    private int stride;
    /**
     * Stays -1 until a subclass calls setType; toString reports it as unknown.
     */
    private int type = -1;

    /**
     * Construct a new Bitmap with the specified pixel dimensions.
     */
    protected Bitmap(int width, int height) {
        this.width  = width;
        // Rows start tightly packed, so stride equals width until setStride changes it.
        this.stride = width;
        this.height = height;
    }

    /**
     * Get the width of this Bitmap in integer pixel units.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height of this Bitmap in integer pixel units.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the stride of this Bitmap in integer units.
     */
    public int getStride() {
        return stride;
    }

    /**
     * Get the type of this Bitmap.
     */
    public int getType() {
        return type;
    }

    /**
     * Conveneince function to determine whether this Bitmap is Direct data.
     */
    public final boolean isDirect() {
        return type == TYPE_DIRECT;
    }

    /**
     * Set the dimensions of this Bitmap. Implementations may choose to
     * not reallocate memory if the new dimensions fit within existing
     * memory bounds, care must be taken that no accesses exceed the
     * original memory.
     */
    protected void setDimensions(int width, int height) {
        this.width  = width;
        this.stride = width;
        this.height = height;
    }

    /**
     * Set the pitch of this Bitmap. This is the pitch in integer indexing
     * units, e.g. (x,y+1) = (x,y+stride)
     */
    protected void setStride(int stride) {
        this.stride = stride;
    }

    /**
     * Sets the type of this Bitmap. Does not affect the
     * underlying data.
     */
    protected void setType(int type) {
        this.type = type;
    }

    /**
     * Set the underlying byte data. Does nothing by default.
     */
    public void setByteData(byte[] data) {
    }

    /**
     * Set the underlying int data. Does nothing by default.
     */
    public void setIntData(int[] data) {
    }

    /**
     * Get a sub bitmap of this Bitmap.
     */
    public abstract Bitmap subBitmap(Rectangle bounds);

    public static final int FLAG_ONE    = 1;
    public static final int FLAG_TWO    = 2;
    public static final int FLAG_FOUR   = 4;
    private static final int DEFAULT_SHIFT = 2;

    /**
     * Read a Bitmap from the supplied OrderReader 'reader'.
     */
    public static Bitmap read(OrderReader reader, int bitmapHeader, int width, int height) throws IOException {

        // The codec type takes every bit above the low four, and bpp is the low nibble; a header
        // of 0x38 gives codec 3 and bpp 8.
        int codecType = bitmapHeader >>> 4;
        int bpp       = bitmapHeader & 0xF;

        // Small bpp formats decode to an IndexedRaster and all others to a direct RasterBase; the
        // caller gets back whichever subclass the format selects.
        if (BitmapDecoder.isSmallFormat(bpp)) {
            return IndexedRaster.decode(width, height, reader, bpp, codecType);
        } else {
            return RasterBase.decode(width, height, reader, bpp, codecType);
        }

    }

    /**
     * Pools are a Vector of Stacks indexed by allocation size, with null elements allowed.
     */
    protected static Bitmap acquireFromPool(int width, int height, int shift, Vector pool) {
        Stack<Bitmap> levelPool;
        Bitmap bitmap = null;

        // Levels group allocations by pixel count; with shift 8, a 100x50 request is 5000 >> 8 =
        // 19, so each level covers 256 pixels.
        int level = (width * height) >> shift;
        boolean cached = false;

        synchronized (pool) {
            // Grow the Vector so elementAt(level) stays in range; the new slots are null until
            // something is released at that level.
            if (level >= pool.size()) {
                pool.setSize(level + 1);
            }

            levelPool = (Stack<Bitmap>) pool.elementAt(level);

            if (levelPool != null && !levelPool.empty()) {
                cached = true;
            }

            int poolSize = pool.size();
            // If the exact level is empty, search upward only. Lower levels hold arrays too small
            // for the request, while higher levels always have enough room.
            while (!cached && ++level < poolSize) {
                levelPool = (Stack<Bitmap>) pool.elementAt(level);
                if (levelPool != null && !levelPool.empty()) {
                    cached = true;
                }
            }

            // Returns null when no pooled Bitmap is found, and the caller must then allocate one
            // itself.
            if (cached) {
                bitmap = levelPool.pop();
                // The pooled Bitmap takes on the requested size and its stride is reset to the new
                // width. A Bitmap from the same level may still be smaller, so subclasses must
                // check their storage here.
                bitmap.setDimensions(width, height);
            }
        }

        return bitmap;
    }

    protected void releaseToPool(int allocationSize, int shift, Vector pool, int poolDepth) {
        Stack<Bitmap> levelPool;
        int level = allocationSize >> shift;
        synchronized (pool) {
            if (level >= pool.size()) {
                pool.setSize(level + 1);
            }

            levelPool = (Stack<Bitmap>) pool.elementAt(level);

            if (levelPool == null) {
                levelPool = new Stack<Bitmap>();
                pool.setElementAt(levelPool, level);
            }

            // Each level keeps at most twice the current pool depth. At depth 0 nothing is kept
            // and the released Bitmap is simply dropped.
            if (levelPool.size() < poolDepth * 2) {
                levelPool.push(this);
            }
        }
    }

    protected static void trimPool(Vector pool, int poolDepth) {
        synchronized (pool) {
            Stack levelPool;
            // Use the same two-per-depth cap as releaseToPool, so trimming after a depth drop
            // removes only the excess.
            poolDepth *= 2;
            for (int i = 0; i < pool.size(); ++i) {
                levelPool = (Stack) pool.elementAt(i);
                if (levelPool != null) {
                    while (levelPool.size() > poolDepth) {
                        levelPool.pop();
                    }
                }
            }
        }
    }

    /**
     * Recycle this software Bitmap.
     */
    public abstract void recycle();

    public String toString() {
        String typeString = "";

        switch (type) {
        case TYPE_DIRECT:
            typeString = " (direct)";
            break;

        case TYPE_DEEP_PALETTE:
            typeString = " (deep palette)";
            break;

        case TYPE_INDEXED:
            typeString = " (indexed)";
            break;

        case TYPE_SHALLOW_PALETTE:
            typeString = " (shallow palette)";
            break;

        default:
            typeString = " (unknown type)";
            break;
        }

        return "Bitmap[" + width + "x" + height + "]" + typeString;
    }
}
