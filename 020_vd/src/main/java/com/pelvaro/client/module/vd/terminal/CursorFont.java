/*
 * Acts as a ZLFont that draws a hollow box one cell wide instead of a glyph. Its ascent, descent
 * and advance all come from the BlankCell it was built with. It is ready at once and never reports
 * another font as the same as itself.
 */
package com.pelvaro.client.module.vd.terminal;

import java.awt.Color;
import java.awt.Graphics;
import com.pelvaro.client.module.vd.zlfont.Cancellable;
import com.pelvaro.client.module.vd.zlfont.ZLFont;

/**
 * Virtual font that draws the cursor
 */
public class CursorFont implements ZLFont
{
    private BlankCell owner;

    CursorFont(BlankCell controller)
    {
        this.owner = controller;
    }

    public int getAscent()
    {
        return this.owner.getVerticalSpan();
    }

    public int getDescent()
    {
        return this.owner.getHorizontalSpan();
    }
    
    public int advanceWidth(char c)
    {
        return this.owner.charWidth();
    }

    public int drawChar(Graphics g, Color fg, Color bg,
        int x, int y, char c, char prev, int clipWidth)
    {
        int h = getAscent();
        // With no positive ascent, the box hangs below the baseline y and takes the descent as its
        // height.
        if (h > 0)
        {
            // The -1 keeps the outline inside the cell, because drawRect covers width+1 by
            // height+1 pixels.
            g.drawRect(x, y - h,
                advanceWidth(' ') - 1,
                h - 1);
        }
        else
        {
            g.drawRect(x, y,
                advanceWidth(' ') - 1,
                getDescent() - 1);
        }
        return this.owner.charWidth();
    }

    public boolean isReady(Cancellable listener)
    {
        return true;
    }

    public void addListener(Cancellable listener)
    {
        listener.fontReady(this);
    }

    public boolean isSameFont(ZLFont other)
    {
        return false;
    }
}
