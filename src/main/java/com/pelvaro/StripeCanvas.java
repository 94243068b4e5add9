/*
 * Paints yellow diagonal stripes on black; JICA shows it in place of an applet whose size it
 * rejects.
 */
package com.pelvaro;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class StripeCanvas extends Canvas
{
    public StripeCanvas()
    {
        setBackground(Color.black);
    }

    public void paint(Graphics g)
    {
        Dimension s = getSize();
        int n = s.width + s.height;

        g.setColor(Color.yellow);
        final int STRIPE_PERIOD = 8;

        // Each 8-pixel step draws three adjacent one-pixel lines as one band, and m runs to width
        // plus height so the bands reach the far corner.
        for (int m = 0; m < n; m += STRIPE_PERIOD)
        {
            g.drawLine(0, m, m, 0);
            g.drawLine(0, m + 1, m + 1, 0);
            g.drawLine(0, m + 2, m + 2, 0);
        }
    }
}
