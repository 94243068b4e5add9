package com.pelvaro.client.module.vd.thinwire.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.util.Arrays;

import org.junit.Test;

/**
 * Orders on an offscreen framebuffer, as the surface store builds one: mode 3 gives the 8-bit
 * indexed framebuffer, mode 4 the 32-bit one; and raster operations within a screen bitmap.
 */
public class BitmapContextTest {

    private static BitmapContext context(int mode) {
        BitmapContext bc = new BitmapContext(true);
        bc.trySetMode(mode);
        bc.resetFramebuffer(64, 16, null, null);
        return bc;
    }

    @Test
    public void indexedCopyWithAPatternOnePixelRightOnTheSameRows() {
        // pattern invert, source (0,0), destination (1,0): copied right to left
        context(3).blitPattern((byte) 0x5a, new Rectangle(0, 0, 10, 3), null, new Point(1, 0));
    }

    @Test
    public void paletteRefreshOnAnIndexedSurfaceWithoutDisplay() {
        context(3).refreshSurface();
    }

    @Test
    public void directCopyWithAPatternOnePixelRightOnTheSameRows() {
        context(4).blitPattern((byte) 0x5a, new Rectangle(0, 0, 10, 3), null, new Point(1, 0));
    }

    @Test
    public void directWhitenessCopySetsEveryBit() {
        BitmapContext bc = context(4);
        bc.blitPattern((byte) 0xff, new Rectangle(0, 0, 4, 3), null, new Point(8, 0));
        RasterBase row = (RasterBase) bc.grabRegion(new Rectangle(8, 2, 4, 1));
        assertEquals(0xffffffff, row.pixels[0]);
    }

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

    /** A narrow cursor whose hidden pixels have colour goes through the smoothing and is made. */
    @Test
    public void narrowCursorWithColouredHiddenPixelsIsMade() {
        IndexedRaster image = IndexedRaster.acquire(4, 8);
        IndexedRaster mask = IndexedRaster.acquire(4, 8);
        Arrays.fill(image.pixels, (byte) 1);
        Arrays.fill(mask.pixels, 4, 32, (byte) 1);
        byte[] levels = {0, (byte) 255};
        Cursor cursor = new CachingCursorFactory().createCursor(image, mask,
                new IndexColorModel(1, 2, levels, levels, levels), new Point(0, 0));
        assertNotSame(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR), cursor);
    }

    /** A brush drawn through the dirty rectangles leaves the pen where it was. */
    @Test
    public void brushThroughDirtyRectanglesKeepsThePen() {
        BitmapContext bc = context(3);
        bc.setColorValue((byte) 16);
        bc.setPenPosition(new Point(0, 0));
        bc.setRectCount(1);
        bc.getDirtyRect(0).setBounds(0, 0, 64, 16);
        bc.blitBrushRect((byte) 0xcc, new Rectangle(0, 0, 4, 4), IndexedRaster.acquire(4, 4), new Point(20, 8));
        bc.moveHorizontal(4);
        IndexedRaster row = (IndexedRaster) bc.grabRegion(new Rectangle(0, 0, 4, 1));
        assertEquals((byte) 0xff, row.pixels[0]);
    }

    /** A pattern clip that misses the brush draws nothing. */
    @Test
    public void brushClipOutsideTheBrushDrawsNothing() {
        BitmapContext bc = context(3);
        IndexedRaster brush = IndexedRaster.acquire(4, 4);
        Arrays.fill(brush.pixels, (byte) 7);
        bc.blitBrushClipped(new Point(0, 0), new Rectangle(4, 0, 4, 4), brush);
        IndexedRaster row = (IndexedRaster) bc.grabRegion(new Rectangle(0, 0, 4, 1));
        assertEquals(0, row.pixels[1]);
    }

    /** A scaled copy from a bitmap with its own palette keeps that palette's first colour. */
    @Test
    public void scaledCopyKeepsTheFirstColourOfTheSourcePalette() {
        PaletteBitmap screen = new PaletteBitmap(4, 4, new BitmapContext(), null, null);
        IndexedRaster source = IndexedRaster.ofInts(2, 2, new int[] {0xffffff, 0x123456});
        screen.blitRegion(source, new Rectangle(0, 0, 2, 2), new Rectangle(0, 0, 2, 2), null);
        assertEquals(0xffffff, screen.pixels[0]);
    }
}
