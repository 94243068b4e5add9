/*
 * Parses the bitmap-cache orders from the order stream. dispatchOrder matches the command byte and
 * passes the reader to the method that parses that order. A table maps cache IDs to CacheEntry
 * objects: create, add-key and destroy orders maintain it, and the two blit orders look up an
 * entry, decode its bitmap and draw it into the BitmapContext. setListener must run before any
 * create order, because each CacheEntry keeps the listener it was built with.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.BlockStore;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.util.IntHashtable;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.ProtocolException;

class BitmapOrderHandler extends OrderHandler {

    //The memblt tells the client to take a given bitmap and time the
    //bitmap out to fill a given rectangle.
    private final static byte ORDER_MEMBLT = (byte) 0xB7;
    private final static byte ORDER_CREATE_CACHE = (byte) 0xB8;
    private final static byte ORDER_DESTROY_CACHE = (byte) 0xB9;
    private final static byte ORDER_ADD_KEY = (byte) 0xBA;
    private final static byte ORDER_BITBLT = (byte) 0xBD;

    private final IntHashtable cacheEntries = new IntHashtable();
    private BlockStore listener;

    /**
     * Returns false without reading anything when the command is none of the five codes handled
     * here.
     */
    public boolean dispatchOrder(byte cmd, OrderReader in, BitmapContext bitmapContext) throws IOException {
        switch (cmd) {
        case ORDER_MEMBLT:
            memBlt(bitmapContext, in);
            break;

        case ORDER_CREATE_CACHE:
            createCache(in);
            break;

        case ORDER_DESTROY_CACHE:
            destroyCache(in);
            break;

        case ORDER_ADD_KEY:
            addCacheKey(in);
            break;

        case ORDER_BITBLT:
            bitBlt(bitmapContext, in);
            break;

        default:
            return false;
        }
        return true;
    }

    public String getOrderName(int cmd) {
        return null;
    }

    public void memBlt(BitmapContext bitmapContext, OrderReader in)
        throws IOException {
        // Wire order is cache ID, source point, then destination rectangle. Pixels are taken from
        // the cached bitmap starting at srcOrigin, over the destination rectangle's width and
        // height.
        int cacheId = in.readUnsignedShort();
        Point srcOrigin = new Point();
        in.readPoint(srcOrigin);
        Rectangle display = new Rectangle();
        in.readRect(display);
        Bitmap m = getCacheEntry(cacheId).getBitmap();
        Point dstOrigin = new Point(display.x, display.y);
        bitmapContext.blitBrushRegion((byte) 0xCC, dstOrigin.x,
                                      dstOrigin.y, display.width, display.height,
                                      m, srcOrigin.x, srcOrigin.y);
        // Marks exactly the destination rectangle dirty, after the blit has drawn into it.
        bitmapContext.markDirty(dstOrigin.x, dstOrigin.y, display.width, display.height);
    }

    public void createCache(OrderReader in) throws IOException {
        int cacheId = in.readUnsignedShort();
        int codecId = in.readUnsignedByte();
        // The key count only sets the starting capacity of the entry's key list; a count of zero
        // gives the default capacity.
        int keyCount = in.readUnsignedShort();
        int flags = in.readUnsignedByte();
        CacheEntry ce = new CacheEntry(cacheId, codecId, keyCount,
                                       flags != 0, listener);
        // A repeated cache ID replaces the earlier entry in the table.
        cacheEntries.put(cacheId, ce);
    }

    public void destroyCache(OrderReader in) throws IOException {
        int cacheId = in.readUnsignedShort();
        // Key references are released before the table entry is removed. An unknown ID throws
        // ProtocolException before anything changes.
        getCacheEntry(cacheId).removeKeys();
        cacheEntries.remove(cacheId);
    }

    public void addCacheKey(OrderReader in) throws IOException {
        // The key comes before the cache ID on the wire.
        int key = in.readUnsignedShort();
        int cacheId = in.readUnsignedShort();
        getCacheEntry(cacheId).addKey(key);
    }

    private CacheEntry getCacheEntry(int cacheId) throws ProtocolException {
        CacheEntry ce = (CacheEntry) cacheEntries.get(cacheId);
        if (ce == null) {
            throw new ProtocolException("Invalid cache ID: " + cacheId);
        }
        return ce;
    }

    public void bitBlt(BitmapContext bitmapContext, OrderReader in)
        throws IOException {

        Rectangle clip = new Rectangle();
        Rectangle src = new Rectangle();
        Rectangle dst = new Rectangle();
        int targetCache = in.readUnsignedShort();
        // The clip rectangle is always read so the stream stays in step, but it is applied only
        // when the flag is exactly 1.
        int clipflags = in.readUnsignedByte();
        in.readRect(clip);
        in.readRect(src);
        in.readRect(dst);
        bitmapContext.copyArea(getCacheEntry(targetCache).getBitmap(), src, dst,
                               (clipflags == 1) ? clip : null);
    }

    public void setListener(BlockStore listener) {
        this.listener = listener;
    }

}
