package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.module.vd.zlfont.FontRenderer;

import java.awt.Color;

public class CharCell extends TerminalCell {

    TextAttribute style;

    boolean selected = false;

    CharCell(char c, TextAttribute style) {
        super(c);
        this.style = style;
    }

    TextAttribute getStyle() {
        return style;
    }

    void setStyle(TextAttribute style) {
        this.style = style;
    }

    FontRenderer getFont() {
        return style.font;
    }

    void setSelected(boolean flag) {
        selected = flag;
    }

    boolean isSelected() {
        return selected;
    }

    Color getForeground() {
        if (!selected)
            return style.fillColor;
        else
            return style.borderColor;
    }

    Color getBackground() {
        if (!selected)
            return style.textColor;
        else
            return style.highlightColor;
    }

}
