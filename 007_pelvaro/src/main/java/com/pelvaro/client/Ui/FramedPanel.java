/*
 * Paints a label as a raised grey block with a 5-pixel border and a sunken inner edge, fills the
 * inside with the background colour, then lets the label draw its text.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.widgets.LightLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

final class FramedPanel extends LightLabel {
    private static final int BORDER_WIDTH = 5;

    FramedPanel() {
        super(null, 0, 1, 10);
    }

    public void paint(Graphics g) {
        g.setColor(Color.gray);
        Dimension size = getSize();

        g.fill3DRect(0, 0, size.width, size.height, true);

        int inset = BORDER_WIDTH;

        // draw3DRect covers one pixel more than its width, hence the -1, and the fill goes one
        // pixel further in; at width 100 the outline spans 5 to 94 and the fill 6 to 93.
        g.draw3DRect(inset, inset, size.width - 2 * inset - 1, size.height - 2 * inset - 1, false);
        g.setColor(getBackground());
        g.fillRect(inset + 1, inset + 1, size.width - 2 * inset - 2, size.height - 2 * inset - 2);

        g.setFont(getFont());
        g.setColor(getForeground());
        super.paint(g);
    }

}
