/*
 * Draws a grip of two bands of vertical lines, one lighter and one darker than the background, on
 * a canvas whose size is fixed by the grip width and a given height. raised decides whether the
 * light band is on the left or on the right.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;

public class SplitGrip extends Canvas
{
    public static final int PADDING = 2;
    public static final int HIGHLIGHT_OFFSET = 1;
    public static final int SHADOW_OFFSET = 1;

    public static final int MARGIN_X = 2;
    public static final int MARGIN_Y = 2;

    private Panel panel;

    private int gripWidth;
    private boolean raised;

    private int lineLength;
    private int height;

    private Dimension size;


    public SplitGrip(Panel panel, int height)
    {
        this(panel, height, 2, false);
    }

    public SplitGrip(Panel panel, int height, int gripWidth, boolean raised)
    {
        this.panel = panel;
        this.gripWidth = gripWidth;

        // An odd width is rounded up so that gripWidth / 2 gives each band the same whole number
        // of lines; 3 becomes 4, which is two lines per band.
        if (gripWidth % 2 != 0)
        {
            this.gripWidth += 1;
        }

        this.raised = raised;
        this.height = height;

        this.updateSize();
    }

    public void setHeight(int height)
    {
        this.height = height;

        this.updateSize();

        // invalidate marks the layout as stale so the container asks again for the new preferred
        // size.
        this.invalidate();
    }

    private void updateSize()
    {
        lineLength = height - HIGHLIGHT_OFFSET - SHADOW_OFFSET;
        size = new Dimension(gripWidth + PADDING + MARGIN_X, height);
        setSize(gripWidth + PADDING + MARGIN_X, height);
    }

    public Dimension getMinimumSize()
    {
        return size;
    }

    public Dimension getPreferredSize()
    {
        return size;
    }

    public void paint(Graphics g)
    {
        Point point = this.centerPoint();

        if (raised)
        {
            this.drawGripLines(g, this.getBackground().brighter(),
                               point.x + MARGIN_X,
                               point.y + MARGIN_Y - 1);

            this.drawGripLines(g, this.getBackground().darker(),
                               point.x + MARGIN_X + (gripWidth / 2),
                               point.y + MARGIN_Y - 1);
        }
        else
        {
            this.drawGripLines(g, this.getBackground().darker(),
                               point.x + MARGIN_X,
                               point.y + MARGIN_Y - 1);

            this.drawGripLines(g, this.getBackground().brighter(),
                               point.x + MARGIN_X + (gripWidth / 2),
                               point.y + MARGIN_Y - 1);
        }
    }

    private void drawGripLines(Graphics g, Color color, int x, int y)
    {
        Color oldColor = g.getColor();
        g.setColor(color);

        for (int i = 1; i <= (gripWidth / 2); i++)
        {
            // Lines are drawn one pixel apart going right from x; the second band starts gripWidth
            // / 2 further right, directly after the first.
            g.drawLine(x + (i - 1), y, x + (i - 1), y + lineLength);
        }

        g.setColor(oldColor);
    }

    private Point centerPoint()
    {
        Dimension s = this.getSize();
        // These offsets center the fixed size within the canvas's actual size; equal sizes give
        // (0, 0).
        return new Point(s.width / 2 - size.width / 2, s.height / 2 - size.height / 2);
    }


}
