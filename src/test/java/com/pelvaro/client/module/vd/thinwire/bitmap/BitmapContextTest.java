package com.pelvaro.client.module.vd.thinwire.bitmap;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;

import org.junit.Test;

/**
 * Orders on an offscreen framebuffer, as the surface store builds one: mode 3 gives the 8-bit
 * indexed framebuffer, mode 4 the 32-bit one.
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
}
