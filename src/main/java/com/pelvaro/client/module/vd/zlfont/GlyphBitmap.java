package com.pelvaro.client.module.vd.zlfont;

import java.awt.image.MemoryImageSource;
import java.io.Serializable;

/**
 * One glyph of a cached font: one byte a pixel (1 set, 0 clear), its bearings, and the image
 * source last made from it. Kept in the font's disk cache file.
 */
class GlyphBitmap implements Serializable {
    int width;
    int height;
    byte[] pixels;
    int leftBearing;
    int rightBearing;
    transient MemoryImageSource source;
}
