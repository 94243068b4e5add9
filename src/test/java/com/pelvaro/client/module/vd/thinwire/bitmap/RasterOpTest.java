package com.pelvaro.client.module.vd.thinwire.bitmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A raster operation from one part of the screen bitmap to another. */
public class RasterOpTest {

    /** Not-source from rows 2 and 3 onto rows 0 and 1 of an 8-bit screen: both rows change. */
    @Test
    public void ropCopyOnIndexedScreenCoversEveryRow() {
        IndexedBitmap screen = new IndexedBitmap(4, 4, 8, new BitmapContext(), null, null);
        for (int i = 8; i < 16; i++) {
            screen.pixels[i] = 5;
        }
        screen.rasterOpPattern((byte) 0x33, 0, 0, 4, 2, 0, 2);
        for (int i = 0; i < 8; i++) {
            assertEquals("pixel " + i, (byte) ~5, screen.pixels[i]);
        }
    }

    /** Not-source from rows 2 and 3 onto rows 0 and 1 of a direct-colour screen: both rows change. */
    @Test
    public void ropCopyOnDirectScreenCoversEveryRow() {
        PaletteBitmap screen = new PaletteBitmap(4, 4, new BitmapContext(), null, null);
        for (int i = 8; i < 16; i++) {
            screen.pixels[i] = 0x123456;
        }
        screen.rasterOpPattern((byte) 0x33, 0, 0, 4, 2, 0, 2);
        for (int i = 0; i < 8; i++) {
            assertEquals("pixel " + i, ~0x123456, screen.pixels[i]);
        }
    }
}
