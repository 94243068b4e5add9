package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.module.vd.zlfont.FontRenderer;

import java.awt.Color;

public abstract class TerminalCell
{
    char ch;

    TerminalCell(char c)
    {
        ch = c;
    }

    int getWidth()
    {
        return getFont().advance(ch);
    }

    int getAdvance()
    {
        return getFont().getAscent() + getFont().getDescent();
    }

    char getChar()
    {
        return ch;
    }

    boolean isWhitespace()
    {
        return Character.isWhitespace(ch);
    }

    boolean isTab()
    {
        return ch == '\t';
    }

    boolean isQuote()
    {
        return ch == '\'';
    }

    boolean isLetterOrDigit()
    {
        return Character.isLetterOrDigit(ch);
    }

    abstract TextAttribute getStyle();
    abstract void setStyle(TextAttribute style);

    abstract FontRenderer getFont();

    abstract Color getForeground();

    abstract Color getBackground();

    abstract boolean isSelected();

    abstract void setSelected(boolean selected);
}
