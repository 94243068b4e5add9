package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.module.vd.zlfont.FontRenderer;

import java.awt.Color;

public class BlankCell extends TerminalCell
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
        style.font = new FontAdapter(this);

        Color white = Color.white;
        style.textColor = white;
        style.fillColor = white;
        style.borderColor = white;
        style.highlightColor = white;
    }

    int getLeftExtent()
    {
        return ((reversed) ? size : 0);
    }

    int getRightExtent()
    {
        return ((reversed) ? 0 : size);
    }

    int getWidth()
    {
        return width;
    }

    char getChar()
    {
        return ' ';
    }

    TextAttribute getStyle()
    {
        return style;
    }

    void setStyle(TextAttribute style)
    {
        // keep this cell's own font when copying the attributes
        FontAdapter font = (FontAdapter)this.style.font;
        this.style.copyFrom(style);
        this.style.font = font;
    }

    FontRenderer getFont()
    {
        return style.font;
    }

    Color getForeground()
    {
        return style.fillColor;
    }

    Color getBackground() {
        return style.textColor;
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean flag) {
        selected = flag;

    }

}
