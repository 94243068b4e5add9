/*
 * A CharRange with one glyph slot per character; the slots are transient, so serialization drops
 * them.
 */
package com.pelvaro.client.module.vd.zlfont;

import java.io.Serializable;

public class GlyphRange extends CharRange implements Serializable {
    transient GlyphBitmap[] glyphs;
    short count = 0;

    GlyphRange(char first, short length) {
        super(first, length);
        glyphs = new GlyphBitmap[length];
    }
}
