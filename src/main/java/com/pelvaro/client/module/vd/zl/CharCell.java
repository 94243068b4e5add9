/*
 * A text cell for one character drawn with a TextAttribute that can be shared. setAttribute stores
 * the given object itself, so later changes to it show in every cell that holds it.
 */
package com.pelvaro.client.module.vd.zl;

import com.pelvaro.client.module.vd.zlfont.TextRun;

import java.awt.Color;

public class CharCell extends TextCell {

    TextAttribute style;

    boolean selected = false;

    CharCell(char c, TextAttribute style) {
        super(c);
        this.style = style;
    }

    TextAttribute getAttribute() {
        return style;
    }

    void setAttribute(TextAttribute style) {
        this.style = style;
    }

    TextRun getFont() {
        return style.font;
    }

    void setSelected(boolean flag) {
        selected = flag;
    }

    boolean isSelected() {
        return selected;
    }

    /**
     * While the cell is selected, the foreground comes from borderColor and the background from
     * highlightColor.
     */
    Color getForeground() {
        if (!selected)
            return style.foreground;
        else
            return style.borderColor;
    }

    Color getBackground() {
        if (!selected)
            return style.background;
        else
            return style.highlightColor;
    }

}
