/*
 * Holds one bitmap cache: its list of block keys and a lazily decoded bitmap. addKey and
 * removeKeys keep the BlockStore's reference counts in step with that list. getBitmap decodes the
 * image from a stream opened over this entry and its BlockStore.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.BlockStore;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Vector;

class CacheEntry {
    private final int cacheId;
    private final int codecType;
    private final int entryCount;
    private final boolean persistent;
    private final BlockStore listener;
    private final Vector keys;
    private static final int CODEC_FIRST = 0x01;
    private static final int CODEC_SECOND = 0x02;
    /**
     * Starts empty. A SoftReference lets the garbage collector drop the decoded bitmap under
     * memory pressure, and getBitmap then decodes it again.
     */
    private SoftReference cachedBitmap = new SoftReference(null);

    CacheEntry(int cacheId, int codecType, int entryCount, boolean persistent,
               BlockStore listener) {
        this.cacheId = cacheId;
        this.codecType = codecType;
        this.entryCount = entryCount;
        this.persistent = persistent;

        if (entryCount > 0) {
            keys = new Vector(entryCount);
        } else {
            keys = new Vector();
        }

        this.listener = listener;
    }

    void addKey(int key) {
        // Each key is recorded, counted as a reference in the BlockStore, and then passed to
        // awaitChunk.
        keys.addElement(new Integer(key));
        listener.addReference(key);
        listener.awaitChunk(key);
    }

    void removeKeys() {
        for (Enumeration e = keys.elements(); e.hasMoreElements();) {
            Integer o = (Integer) e.nextElement();
            listener.releaseReference(o);
        }

        // Clearing the list after the loop means a second call has nothing left to release.
        keys.clear();
    }

    InputStream openInputStream() {
        return new ChunkedInputStream(this, this, listener);
    }

    OrderReader openOrderReader() {
        return new BitmapOrderReader(this, this, listener);
    }

    javax.imageio.stream.ImageInputStream openImageStream() {
        return new BitmapImageStream(this, this, listener);
    }

    Bitmap getBitmap() throws IOException {
        Bitmap bitmap = (Bitmap) cachedBitmap.get();
        if (bitmap != null) {
            return bitmap;
        }

        javax.imageio.stream.ImageInputStream input = openImageStream();

        switch (codecType) {
        case CODEC_FIRST:
            bitmap = BitmapDecoder.decodeJpegObject(255, input);
            break;

        case CODEC_SECOND:
            bitmap = BitmapDecoder.decodeJpegRaw(input);
            break;

        // Any codec other than 1 or 2 yields null and nothing is cached, so every call opens a
        // fresh stream and returns null again.
        default:
            return null;
        }

        cachedBitmap = new SoftReference(bitmap);
        return bitmap;
    }

    /**
     * Returns the entry's own Vector, not a copy, so changes made through it affect this entry.
     */
    static Vector getKeys(CacheEntry ce) {
        return ce.keys;
    }
}
