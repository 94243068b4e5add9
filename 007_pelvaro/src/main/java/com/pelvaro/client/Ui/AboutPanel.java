package com.pelvaro.client.Ui;

import com.pelvaro.client.AppUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public final class AboutPanel extends MessagePanel {
    private static Image citrixLogo;
    private static Image icaLogo;

    private int icaLogoY;
    private int citrixLogoY;
    private int icaLogoX;
    private int citrixLogoRight;
    private int citrixLogoWidth;
    private int citrixLogoHeight;
    private int stripeX;

    private Font copyrightFont;
    private Font versionFont;
    private int copyrightLine1Top;
    private int copyrightBottom;
    private int copyrightX;
    private int copyrightRight;
    private int copyrightLine1Baseline;
    private int copyrightLine2Baseline;
    private int versionX;
    private int versionY;

    private final static String copyrightLine1 = "\u00A9 Copyright 1990-2001 Citrix Systems, Inc.  Citrix, ICA, MetaFrame";
    private final static String copyrightLine2 =  "and WinFrame are registered trademarks of Citrix Systems, Inc.";
    private static String versionString = null;

    private static final boolean showLogo = false;
    private static final String citrixLogoPath = "com/pelvaro/client/citrixman.gif";
    private static final String icaLogoPath = "com/pelvaro/client/icalogo.gif";

    /**
     * A load failure leaves the image null; layout and paint skip null images, so the panel still
     * works without them.
     */
    public AboutPanel() {
        super();

        try {
            if (citrixLogo == null) {
                citrixLogo = AppUtil.loadImage(this, citrixLogoPath);
            }
            if (icaLogo == null) {
                icaLogo = AppUtil.loadImage(this, icaLogoPath);
            }
        } catch (Throwable e) {
            // Ignore Errors -- Logos are not essential
        }

        // Built once and shared by every instance.
        if (versionString == null) {
            versionString = " 6.20." + 1194 + " " + "" + " ";
        }
    }

    public Dimension getPreferredSize() {
        return new Dimension(500, 300);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void doLayout() {
        super.doLayout();

        Dimension size = getSize();

        // The corner logo size is kept only once known; an image still loading reports -1, which
        // leaves the previous values, 0 at first.
        if (citrixLogo != null) {
            int w = citrixLogo.getWidth(this);
            int h = citrixLogo.getHeight(this);

            if (w > 0 && h > 0) {
                citrixLogoWidth = w;
                citrixLogoHeight = h;
            }
        }
        // Fallback positions for when the centre logo is missing or not yet sized.
        citrixLogoY = size.height / 2;
        icaLogoY = size.height / 2;

        if (icaLogo != null) {
            int w = icaLogo.getWidth(this);
            int h = icaLogo.getHeight(this);

            if (w > 0 && h > 0) {
                icaLogoX = (size.width - w) / 2;
                icaLogoY = (int)(0.4 * (size.height - h));

                icaLogoX = Math.max(icaLogoX, citrixLogoWidth / 2);
                icaLogoY = Math.max(icaLogoY, citrixLogoHeight / 2);

                citrixLogoRight = icaLogoX + w;
                citrixLogoY = icaLogoY + h;
            }
        }

        if (versionFont == null) {
            Font f = getFont();

            if (f != null) {
                versionFont = new Font(f.getName(), f.getStyle() | Font.BOLD, (int)(1.25 * f.getSize()));
            }
        }

        if (versionFont != null) {
            FontMetrics fm = getFontMetrics(versionFont);
            int w = fm.stringWidth(versionString);
            int h = fm.getHeight();

            // The version text ends at the right edge, and its baseline is raised by descent and
            // leading so descenders stay inside the panel.
            versionX = size.width - w;
            versionY = size.height - fm.getDescent() - fm.getLeading();
        }

        // The band starts at the version text or at 7/8 of the width, whichever is further left,
        // but never left of the centre logo's right edge. Example: width 500, version x 420, logo
        // right 350 gives 420.
        stripeX = Math.max(Math.min(versionX, (int)((7 * size.width) / 8)), citrixLogoRight);

        if (copyrightFont == null) {
            Font f = getFont();

            // The size is scaled to 75%, so 12 points gives 9.
            if (f != null) {
                copyrightFont = new Font(f.getName(), f.getStyle(),
                                         (int)(0.75 * f.getSize())); // getSize() returns an int...
            }
        }

        if (copyrightFont != null) {
            FontMetrics fm = getFontMetrics(copyrightFont);
            int w = Math.max(fm.stringWidth(copyrightLine1), fm.stringWidth(copyrightLine2));
            int h = fm.getHeight();

            // The first line's top is one line height below the logo bottom, and its baseline adds
            // leading and ascent; the block is two lines tall and centred on the wider line.
            copyrightLine1Top = citrixLogoY + h;
            copyrightLine1Baseline = copyrightLine1Top + fm.getLeading() + fm.getAscent();
            copyrightLine2Baseline = copyrightLine1Baseline + h;
            copyrightBottom = copyrightLine1Top + 2 * h;

			copyrightX = (size.width - w) / 2;
            copyrightRight = copyrightX + w;
        }
     
        Dimension d = messageLabel.getPreferredSize();
        messageLabel.setBounds((size.width - d.width) / 2, (copyrightBottom + size.height - d.height) / 2, d.width, d.height);
     }

    public void paint(Graphics g) {
        super.paint(g); // Allow messagePanel etc to do their thing

        if (icaLogo != null) {
            g.drawImage(icaLogo, icaLogoX, icaLogoY, this);
        }
        if (citrixLogo != null) {
            g.drawImage(citrixLogo, 0, 0, this);
        }
        g.setColor(Color.red);
        Dimension size = getSize();
        // The width is the full panel width starting from stripeX; the part past the edge is
        // clipped.
        g.fillRect(stripeX, 0, size.width, size.height);
        g.setColor(new Color(0xFF4050));
        // Draws three-pixel lighter lines every 12 pixels down the band.
        for (int i = 0; i < size.height+12; i += 12) {
            g.drawLine(stripeX, i, size.width, i);
            g.drawLine(stripeX, i+1, size.width, i+1);
            g.drawLine(stripeX, i+2, size.width, i+2);
        }

        if (copyrightFont != null) {
            g.setColor(Color.black);
            g.setFont(copyrightFont);
            g.drawString(copyrightLine1, copyrightX, copyrightLine1Baseline);
            g.drawString(copyrightLine2, copyrightX, copyrightLine2Baseline);
        }

        if (versionFont != null) {
            g.setFont(versionFont);
            g.drawString(versionString, versionX, versionY);
        }
    }

    /**
     * Layout depends on image sizes that may still be unknown, so it is redone when width or
     * height information arrives; the superclass call keeps the normal repaint handling.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & (WIDTH | HEIGHT)) != 0) {
            doLayout();       // We have image info, so do layout
        }
        return super.imageUpdate(img, infoflags, x, y, width, height);
    }

}
