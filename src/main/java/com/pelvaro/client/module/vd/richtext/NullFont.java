/*
 * Zero metrics and a NO_WIDTH result let layout code give an empty font slot no space.
 * ZLVirtualDriver.handleFontCache hands out one of these when a cached slot is null.
 */
package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.module.vd.zlfont.TextRun;
import com.pelvaro.client.module.vd.zlfont.TextRunVisitor;
import com.pelvaro.client.session.ui.Surface;

import java.awt.Color;

/**
 * The font of an empty font slot of the echo driver: it draws nothing and is never ready.
 */
public class NullFont implements TextRun
{
    public int getAscent()
    {
        return 0;
    }

    public int getDescent()
    {
        return 0;
    }

    public int getWidth(char c)
    {
        return 0;
    }

    public int drawChar(Surface handler, Color foreground, Color background, int x, int y, char c,
            char next, int hints)
    {
        return NO_WIDTH;
    }

    public void drawChar(Surface handler, Color color, int x, int y, char c)
    {
    }

    /**
     * Since addVisitor keeps nothing, a caller waiting for this font to become ready is never
     * told.
     */
    public boolean isReady(TextRunVisitor listener)
    {
        return false;
    }

    public void addVisitor(TextRunVisitor listener)
    {
    }

    /**
     * Matches no font, not even itself.
     */
    public boolean isSameFont(TextRun font)
    {
        return false;
    }

}
