/*
 * Base of one laid-out character. Width and height come from the font the subclass returns, and
 * the helper tests classify the stored char.
 */
package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.module.vd.zlfont.TextRun;

import java.awt.Color;

public abstract class TextCell
{
    char ch;

    TextCell(char c)
    {
        ch = c;
    }

    int getWidth()
    {
        return getFont().getWidth(ch);
    }

    /**
     * Example: ascent 10 and descent 3 give an advance of 13.
     */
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

    /**
     * Only a tab counts, not a plain space.
     */
    boolean isCheapSpace()
    {
        return ch == '\t';
    }

    boolean isConnector()
    {
        return ch == '\'';
    }

    boolean isPunctuation()
    {
        return Character.isLetterOrDigit(ch);
    }

    abstract TextAttribute getAttribute();
    abstract void setAttribute(TextAttribute style);

    abstract TextRun getFont();

    abstract Color getForeground();

    abstract Color getBackground();

    abstract boolean isSelected();

    abstract void setSelected(boolean selected);
}
