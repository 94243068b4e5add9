package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * A horizontal etched line.
 * 
 */
public class EtchedLine extends Canvas {
    /** default gap */
    public static final int DEFAULT_GAP = 2;

    private int originX, originY;
    private int thickness;
    private int lineWidth;
    private boolean raised;

    private Dimension preferredSize;

    /**
     * Creates an EtchedLine with default thickness
     * 
     * @param gapWidth the size of the gap
     * @param gapHeight the size of the gap
     */
    public EtchedLine(int gapWidth, int gapHeight) {
        this(gapWidth, gapHeight, DEFAULT_GAP, false);
    }

    /**
     * Creates an EtchedLine
     * 
     * @param tthickness The thickness of the line
     * @param raised true if raised
     */
    public EtchedLine(int gapWidth, int gapHeight, int tthickness, boolean raised) {
        // Odd thicknesses are rounded up to even, because each half is drawn in one colour. For
        // example, 3 becomes 4, which gives 2 light and 2 dark rows.
        thickness = ((tthickness % 2) == 0 ? tthickness : tthickness + 1);
        this.raised = raised;

        originX = gapWidth;
        originY = gapHeight;
        // Bounds are still zero at construction, so this is always negative and the fallback below
        // applies.
        lineWidth = getBounds().width - 2 * originX;
        if (lineWidth < 10) {
            // The preferred width becomes 2*gap + 1. For example, a gap of 5 gives 11.
            lineWidth = 2 * originX + 1;
        }

        // The height uses the unrounded thickness, so an odd value is 1 px shorter than what paint
        // draws.
        preferredSize = new Dimension(lineWidth, tthickness + 2 * originY);
    }

    /** Gets the minimum size */
    public Dimension getMinimumSize() {
        return preferredSize;
    }

    /** Gets the preferred size */
    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /** paints the line */
    public void paint(Graphics g) {
        // Paint recomputes the width from the real bounds and draws nothing when the gaps leave
        // less than 1 px.
        lineWidth = getBounds().width - 2 * originX;
        if (lineWidth < 1) return;

        if (raised) {
            drawShadowLines(g, getBackground().brighter(), originX, originY);
            // The second colour starts half the thickness lower, so the two bands stack without
            // overlapping.
            drawShadowLines(g, getBackground().darker(), originX, originY + thickness / 2);
        } else {
            drawShadowLines(g, getBackground().darker(), originX, originY);
            drawShadowLines(g, getBackground().brighter(), originX, originY + thickness / 2);
        }
    }

    private void drawShadowLines(Graphics g, Color color, int x, int y) {
        Color c = g.getColor();
        g.setColor(color);
        for (int i = 1; i <= thickness / 2; i++) {
            g.drawLine(x, y + i - 1, x + lineWidth, y + i - 1);
        }
        g.setColor(c);
    }

    private Point getCenterOrigin() {
        Dimension r = getSize();
        return new Point(r.width / 2 - preferredSize.width / 2, r.height / 2 -
                preferredSize.height / 2);
    }
}
