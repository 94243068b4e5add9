/*
 * A text cell that stands for empty space of a given width and height instead of a glyph. Its own
 * Spacer font and all-white colours are built in the constructor. The whole height goes to the
 * ascent when reversed is set, and otherwise to the descent.
 */
package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.module.vd.zlfont.TextRun;

import java.awt.Color;

public class BlankCell extends TextCell
{
    TextAttribute style;

    boolean reversed;

    int width;
    int size;
    boolean selected = false;

    BlankCell(int width, int size, boolean reversed)
    {
        super(' ');
        this.width = width;
        this.size = size;
        this.reversed = reversed;
        style = new TextAttribute();
        style.font = new Spacer(this);

        Color white = Color.white;
        style.foreground = white;
        style.background = white;
        style.borderColor = white;
        style.highlightColor = white;
    }

    /**
     * Example: size 12 gives ascent 12 and descent 0 when reversed, and ascent 0 and descent 12
     * otherwise.
     */
    int getAscent()
    {
        return ((reversed) ? size : 0);
    }

    int getDescent()
    {
        return ((reversed) ? 0 : size);
    }

    int getCharWidth()
    {
        return width;
    }

    char getChar()
    {
        return ' ';
    }

    TextAttribute getAttribute()
    {
        return style;
    }

    void setAttribute(TextAttribute style)
    {
        // keep this cell's own font when copying the attributes
        Spacer font = (Spacer)this.style.font;
        this.style.copyFrom(style);
        this.style.font = font;
    }

    TextRun getFont()
    {
        return style.font;
    }

    /**
     * Selection is stored but, unlike in CharCell, does not change the colours returned.
     */
    Color getForeground()
    {
        return style.foreground;
    }

    Color getBackground() {
        return style.background;
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean flag) {
        selected = flag;

    }

}
