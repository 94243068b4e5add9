/*
 * Holds the font and four colours of one character as a mutable value that paragraphs copy,
 * compare and keep as a pending style. Copies share the same font and Color objects, and equals
 * needs every field to be non-null.
 */
package com.pelvaro.client.module.vd.terminal;

import java.awt.Color;
import com.pelvaro.client.module.vd.zlfont.ZLFont;

/**
 * Contains the attributes associated with a character
 */
class TextAttribute
{
    ZLFont font;
    Color foreground;
    Color background;
    Color highlight;
    Color cursorColor;

    /**
     * Constructor
     */
    TextAttribute()
    {
    }

    /**
     * Copy constructor
     */
    TextAttribute(TextAttribute other)
    {
        copyFrom(other);
    }

    /**
     * Replace this with another attribute set
     */
    public void copyFrom(TextAttribute other)
    {
        this.font = other.font;
        this.foreground = other.foreground;
        this.background = other.background;
        this.highlight = other.highlight;
        this.cursorColor = other.cursorColor;
    }

    /**
     * Compare this with another attribute set
     */
    public boolean equals(Object o)
    {
        boolean result;
        TextAttribute other;
        if (o instanceof TextAttribute)
        {
            other = (TextAttribute) o;
            // Fonts are compared with isSameFont rather than equals, so two attributes holding a
            // CursorFont, whose isSameFont always returns false, are never equal. Colours are
            // compared with Color.equals.
            result = this.font.isSameFont(other.font) &&
                this.foreground.equals(other.foreground) &&
                this.background.equals(other.background) &&
                this.highlight.equals(other.highlight) &&
                this.cursorColor.equals(other.cursorColor);
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Format for printing
     */
    public String toString()
    {
        // Height is ascent plus descent, so 12 and 3 give 15; it is -1 when no font is set.
        return new StringBuffer("ZLTextAttribute").
            append(" - ").
            append("font").
            append(" = ").
            append(this.font).
            append(", ").
            append("height").
            append(" = ").
            append((this.font == null) ? -1 :
            (this.font.getAscent() + this.font.getDescent())).toString();
    }
}
