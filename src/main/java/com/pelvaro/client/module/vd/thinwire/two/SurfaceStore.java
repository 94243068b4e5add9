/*
 * Registers offscreen surfaces as BitmapContexts by cache ID, with ID 0 reserved for the screen.
 * It also keeps a separate table of SSB entries captured from a context under a one-byte ID.
 * setScreen must run before createBitmap, because new surfaces copy the screen's mode. Each stored
 * SSB entry is drawn at most once, since drawing or discarding removes it and recycles its bitmap.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.BitmapContext;
import com.pelvaro.client.util.IntHashtable;

import java.awt.Dimension;
import java.io.IOException;
import java.net.ProtocolException;

final class SurfaceStore {
    // Reserved cache ID for screen bitmap.

    static final int SCREEN_KEY = 0x0000;

    // Indexed by cache ID.
    private IntHashtable bitmaps = new IntHashtable();

    // Indexed by SSB cache ID.
    private IntHashtable ssbCache = new IntHashtable();

    private BitmapContext screen;

    SurfaceStore() {

    }

    BitmapContext createBitmap(int cacheId, Dimension size) {
        try {
            BitmapContext bc = new BitmapContext(true);
            bc.trySetMode(screen.getMode());

            try {
                // If the framebuffer cannot be allocated, the surface is still registered with
                // only its size set. An OutOfMemoryError elsewhere returns null and registers
                // nothing.
                bc.resetFramebuffer(size.width, size.height, null, null);
            } catch (OutOfMemoryError oome) {
                //just set the size and punt
                bc.setSize(size);
            }

            bitmaps.put(cacheId, bc);
            return bc;
        } catch (OutOfMemoryError oome) {
            return null;
        }
    }

    void setScreen(BitmapContext bc) {
        screen = bc;
        bitmaps.put(SCREEN_KEY, bc);
    }

    BitmapContext getBitmap(int cacheId) {
        return (BitmapContext) bitmaps.get(cacheId);
    }

    void releaseBitmap(int cacheId) {
        // An unknown ID does nothing.
        BitmapContext bc = (BitmapContext) bitmaps.remove(cacheId);

        if (bc != null) {
            bc.release();
        }
    }

    void storeSsb(BitmapContext bitmapContext, OrderReader in) throws IOException {
        int id = in.readUnsignedByte();
        SsbEntry e = new SsbEntry();
        in.readRect(e.rect);
        e.bitmap = bitmapContext.grabRegion(e.rect);
        ssbCache.put(id, e);
    }

    void drawSsb(BitmapContext bitmapContext, OrderReader in) throws IOException {
        int id = in.readUnsignedByte();
        SsbEntry e = (SsbEntry) ssbCache.get(id);

        if (e == null) {
            // An ID with no entry is a protocol error. An entry whose capture returned null is
            // removed without drawing.
            throw new ProtocolException("Invalid SSB key: " + id);
        } else if (e.bitmap != null) {
            bitmapContext.blitBrushToRect(e.rect, e.bitmap);
        }

        removeSsb(id);
    }

    void discardSsb(OrderReader in) throws IOException {
        removeSsb(in.readUnsignedByte());
    }

    private void removeSsb(int id) {
        SsbEntry e = (SsbEntry) ssbCache.remove(id);

        if (e != null && e.bitmap != null) {
            e.bitmap.recycle();
        }
    }
}
