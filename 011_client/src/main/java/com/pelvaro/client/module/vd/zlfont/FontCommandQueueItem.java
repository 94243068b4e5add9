package com.pelvaro.client.module.vd.zlfont;

/**
 * A queued font command that keeps the font that made it.
 */
class FontCommandQueueItem extends GlyphRequest implements FontListener {
    /**
     * The font that made this command
     */
    GlyphFont font;
    /**
     * True for a font table load, false for a single glyph.
     */
    boolean fontLoad;


    /**
     * Sole constructor for a FontCommandQueueItem.
     *
     * @param owner The driver
     * @param font The font that made this command
     * @param card The character of the glyph
     * @param immediate True for a font table load, false for a single glyph
     */
    FontCommandQueueItem (final ZLFontVirtualDriver owner, final GlyphFont font,
    final char card, final boolean immediate) {
        super (owner, card);
        this.font = font;
        this.fontLoad = immediate;
    }


    /**
     * The font is marked loaded first. The following request, if one is given, is then dispatched;
     * null means nothing follows.
     */
    public void complete (final QueueItem request) {
        font.markLoaded();
        if (request != null) {
            request.dispatch();
        }
    }


    /**
     * Equality testing. Two FontCommandQueueItems are treated as equal if the
     * base requests are equal and they relate to the same font.
     *
     * @param other The other FontCommand to test against.
     *
     * @return True if other is equal and of the same font.
     */
    public boolean equals (final Object other) {
        // instanceof is tested before the cast, so other types give false rather than a
        // ClassCastException. Fonts are compared with isSameFont, not by identity.
        return (super.equals (other) && (other instanceof FontCommandQueueItem) &&
            font.isSameFont ((FontRenderer) ((FontCommandQueueItem) other).font));
    }


    /**
     * Register with the font, then let the driver send the font's missing
     * glyphs or the single glyph.
     */
    public void dispatch() {
        // fontLoad chooses between sending the font's missing glyphs and sending one glyph.
        font.addListener (this);

        if (fontLoad) {
            driver.onFontLoad (this);
        } else {
            driver.onGlyphReady (this);
        }
    }


    /**
     * Is the command ready? Ask the font.
     */
    public boolean isReady() {
        return (font.checkReady ((FontListener) null));
    }


    public void removeFromQueue (final FontRenderer toRelease) {
        // The argument is ignored; this item itself is always released from the command queue.
        driver.commandQueue.release (this);
    }
}
