/*
 * Declares what a font must offer so text can be measured and painted: ascent and descent, the
 * advance of a character, drawing of a character with an optional background, readiness checks
 * through listeners, and comparison with another font.
 */
package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.session.ui.GraphicsContext;

import java.awt.Color;

/**
 * Interface for rendering the glyphs of a font.
 */
public interface FontRenderer
{
    int getAscent();

    int getDescent();

    int advance(char ch);

    int drawString(GraphicsContext graphics, Color fg, Color bg, int x, int y,
                   char ch1, char ch2, int spacing, boolean eraseBG);

    void drawChar(GraphicsContext graphics, Color color, int x, int y, char c);

    boolean checkReady(FontListener listener);

    void addListener(FontListener listener);

    boolean isSameFont(FontRenderer second);
}
