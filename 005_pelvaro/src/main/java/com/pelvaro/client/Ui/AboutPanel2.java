package com.pelvaro.client.Ui;

import com.pelvaro.client.ImageLoader;
import com.pelvaro.client.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public final class AboutPanel2 extends StatusPanel {

    /**
     * Shared by every instance and loaded by the first constructor that finds it null; it stays
     * null if loading fails, which paint and doLayout check for.
     */
    private static Image logoImage;
    private static Image iconImage;
    private static final String copyrightLine1 = "\251 Copyright 1990-1999 Sample Vendor Corp.  Sample Vendor, ICA, MetaFrame";
    private static final String copyrightLine2 = "and WinFrame are registered trademarks of Sample Vendor Corp.";
    /**
     * Built from the resource bundle by the first instance. buildLine is set in the same step, so
     * versionLine alone serves as the marker.
     */
    private static String versionLine;
    private static String buildLine;
    private static final boolean layoutFlag = false;
    private static final String citrixLogoPath = "com/pelvaro/client/citrixman.gif";
    private static final String iconLogoPath = "com/pelvaro/client/icalogo.gif";

    /**
     * Icon bounds in panel pixels, computed by doLayout; iconRight also limits how far left the
     * stripe may start.
     */
    private int iconTop;
    private int iconBottom;
    private int iconLeft;
    private int iconRight;
    /**
     * Last known positive logo size; it keeps its old value (zero at first) while the image size
     * is still unknown.
     */
    private int logoWidth;
    private int logoHeight;
    private int stripeLeft;
    private Font smallFont;
    private Font largeFont;
    private int copyrightTop;
    private int textBottom;
    private int copyrightLeft;
    private int copyrightRight;
    private int copyrightBaseline1;
    private int copyrightBaseline2;
    private int versionLeft;
    private int versionBaseline1;
    private int versionBaseline2;

    public AboutPanel2() {
        super();

        // Any failure, even an Error, is swallowed so the panel is still built; the images stay
        // null and are skipped when drawing.
        try {
            if (logoImage == null)
                logoImage = ImageLoader.loadImage(this, citrixLogoPath, 13000);
            if (iconImage == null)
                iconImage = ImageLoader.loadImage(this, iconLogoPath, 7000);
        } catch (Throwable t) {
        }

        if (versionLine == null) {
            versionLine = Strings.bundle.getString("VERSION") + " " + "4.11";
            buildLine = Strings.bundle.getString("BUILD") + " " +
                1079 + "." + 4861;
        }
    }

    public Dimension getPreferredSize() {
        return new Dimension(500, 300);
    }

    /**
     * Matches the preferred size so layouts that honour minimum sizes won't shrink the panel below
     * 500 by 300.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void doLayout() {
        super.doLayout();
        Dimension      size = getSize ();
        FontMetrics    metrics;

        if (logoImage != null) {
            int w = logoImage.getWidth(this);
            int h = logoImage.getHeight(this);
            if (w > 0 && h > 0) {
                logoWidth = w;
                logoHeight = h;
            }
        }
        iconTop = iconBottom = size.height / 2;
        if (iconImage != null) {
            int w = iconImage.getWidth(this);
            int h = iconImage.getHeight(this);
            if (w > 0 && h > 0) {
                // Centres the icon but never lets its corner sit inside the logo's upper-left
                // half. With a 500 by 300 panel, a 100 by 80 icon and a 200 by 100 logo, left =
                // max(200, 100) = 200 and top = max(88, 50) = 88.
                iconLeft = Math.max((size.width - w) / 2, logoWidth / 2);
                iconTop = Math.max((int)(0.4 * (size.height - h)), logoHeight / 2);
                iconRight = iconLeft + w;
                iconBottom = iconTop + h;
            }
        }

        if (largeFont == null) {
            Font font = getFont ();
            if (font != null) {
                // Bold and a quarter larger than the panel font, so a 12 point font gives 15.
                largeFont = new Font (font.getName (), font.getStyle () | Font.BOLD, (int)(1.25 * font.getSize ()));
            }
        }
        if (largeFont != null) {
            metrics = getFontMetrics(largeFont);
            int w  = Math.max (metrics.stringWidth(versionLine), metrics.stringWidth(buildLine));
            int    h = metrics.getHeight ();

            // Right-aligns the wider of the two lines against the panel edge.
            versionLeft = size.width - w;
            // Keeps the second line's descent and leading inside the bottom edge; the first line
            // sits one line height above it.
            versionBaseline2 = size.height - metrics.getDescent() - metrics.getLeading();
            versionBaseline1 = versionBaseline2 - h;
        }

        // The stripe starts at the version text or at seven eighths of the width, whichever is
        // further left, but never left of the icon's right edge; at 500 wide the cap is 437.
        stripeLeft = Math.max (Math.min (versionLeft, size.width * 7 / 8), iconRight);

        if (smallFont == null) {
             Font font = getFont ();
             // Three quarters of the panel font size, so 12 gives 9.
             smallFont = new Font (font.getName (), font.getStyle (), (int)(0.75 * font.getSize ()));
        }
        if (smallFont != null) {
             metrics = getFontMetrics(smallFont);
             int w = Math.max (metrics.stringWidth (copyrightLine1), metrics.stringWidth (copyrightLine2));
             int h = metrics.getHeight ();

             copyrightTop = iconBottom + h;
             copyrightBaseline1 = copyrightTop + metrics.getLeading () + metrics.getAscent ();
             copyrightBaseline2 = copyrightBaseline1 + h;
             textBottom = copyrightTop + 2 * h;

             copyrightLeft = (size.width - w) / 2;
             copyrightRight = copyrightLeft + w;
        }

        Dimension csize = statusLabel.getPreferredSize ();
        statusLabel.setBounds ((size.width - csize.width) / 2, (textBottom + size.height - csize.height) / 2, csize.width, csize.height);
    }

    public void paint(Graphics g) {
        super.paint(g);
        Dimension      size = getSize ();

        if (iconImage != null)
            g.drawImage(iconImage, iconLeft, iconTop, this);
        if (logoImage != null)
            g.drawImage(logoImage, 0, 0, this);

       // red stripe

        g.setColor (Color.red);
        // Filled after the images so it covers anything they draw beneath it, and before the text
        // so the version lines are drawn on top of it.
        g.fillRect(stripeLeft, 0, size.width, size.height);

        g.setColor (new Color (0xff4050));
        // Three-pixel lighter bands every 12 pixels give the band its stripes.
        for (int y = 0; y < size.height + 12; y += 12) {
            g.drawLine(stripeLeft, y, size.width, y);
            g.drawLine(stripeLeft, y+1, size.width, y+1);
            g.drawLine(stripeLeft, y+2, size.width, y+2);
        }

       // copyright notice

        if (smallFont != null) {
             g.setColor(Color.black);
             g.setFont(smallFont);
             g.drawString(copyrightLine1, copyrightLeft, copyrightBaseline1);
             g.drawString(copyrightLine2, copyrightLeft, copyrightBaseline2);
        }

       // a small amount of versioning info

        if (largeFont != null) {
            g.setFont(largeFont);
            g.drawString(versionLine, versionLeft, versionBaseline1);
            g.drawString(buildLine, versionLeft, versionBaseline2);
        }
    }

    /**
     * Both images use this panel as their observer. Once either reports a width or height,
     * doLayout recomputes positions from the real size. The superclass result is returned, which
     * tells the image whether more updates are wanted.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & (WIDTH | HEIGHT)) != 0)
            doLayout();
        return super.imageUpdate(img, infoflags, x, y, width, height);
    }
}
