/*
 * Paints a splash screen onto a given Swing component: a white background with a light-gray frame,
 * a centered logo, two centered notice lines, a version string at the bottom left and an optional
 * status line at the bottom center. paint calls computeLayout every time, so positions follow the
 * component's current size and font and the latest status text. The logo image and the version
 * string are static and shared by all instances. The title and text fonts are cached once found,
 * while the status font is rebuilt on each layout.
 */
package com.pelvaro.client.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ResourceLoader;

public final class SplashPanelPainter {
    /**
     * Stays null if loading fails; paint then skips the logo, and later constructors try loading
     * again.
     */
    private static Image logoImage;

    private static String versionText;

    /**
     * When null, no status line is drawn and the notice lines are not moved.
     */
    private String statusText;

    private int logoY;

    private int logoBottom;

    private int logoX;

    private int copyrightTop;

    private int copyrightX;

    private int copyrightWidth;

    private int lineHeight;

    private int copyrightY;

    private int trademarkY;

    private int titleX;

    private int titleY;

    private int statusX;

    private int statusY;

    private int statusWidth;

    private int statusHeight;

    JComponent component;

    public SplashPanelPainter(JComponent component) {

        this.component = component;
        // Any Throwable from loading is swallowed, so construction never fails on the image.
        try {
            if (logoImage == null) {
                logoImage = ResourceLoader
                        .loadResource("com/pelvaro/client/icalogo.gif");
            }
        } catch (Throwable ex) {
            // Paint without the logo if it cannot be loaded.
        }

        if (versionText == null) {
            // Built only once, with a leading space and two trailing spaces.
            versionText = " 9.4." + 1868 + "  ";
        }
    }

    public void setStatusText(String text) {
        statusText = text;
    }

    private void computeLayout() {
        int panelWidth;
        int panelHeight;
        int imageWidth;
        int textHeight;
        FontMetrics metrics;
        Font font;
        int pad;

        panelWidth = component.getSize().width;
        panelHeight = component.getSize().height;

        // Center the logo.
        imageWidth = 310;
        // Assumes a 310 by 149 logo; a 400 by 300 panel gives logoX 45, logoY 75 and logoBottom
        // 224.
        logoX = (panelWidth - imageWidth) / 2;
        logoY = (panelHeight - 149) / 2;
        logoBottom = logoY + 149;

        // The version text goes in the bottom-left corner, in a larger bold
        // version of the component's font.
        if (titleFont == null) {
            font = component.getFont();
            if (font != null) {
                // Bold and 1.25 times the size, so 12 points becomes 15.
                titleFont = new Font(font.getName(), font.getStyle() | Font.BOLD,
                        (int) (1.25 * font.getSize()));
            }
        }
        if (titleFont != null) {
            pad = 7;
            metrics = component.getFontMetrics(titleFont);
            // Keeps descent plus leading and a 7-pixel pad below the baseline; height 300 with
            // descent 3 and leading 1 gives titleY 289.
            textHeight = metrics.getDescent() + metrics.getLeading();
            titleX = pad;
            titleY = panelHeight - pad - textHeight;
        }

        // The copyright text uses the component's font, centered below the logo.
        if (textFont == null) {
            textFont = component.getFont();
        }
        if (textFont != null) {
            metrics = component.getFontMetrics(textFont);
            // Uses the wider of the two lines, so both share one left x and the block is centered.
            copyrightWidth = Math.max(
                    metrics.stringWidth("\u00a9 Copyright 1990-2005 Example Software Ltd.  All rights reserved."),
                    metrics.stringWidth("Example and MetaFrame are registered trademarks of Example Software Ltd."));

            lineHeight = metrics.getHeight();
            // Leaves one blank line below the logo, puts the first baseline an ascent plus leading
            // lower, and the second line one line height below that.
            copyrightTop = logoBottom + lineHeight;
            copyrightY = copyrightTop + metrics.getLeading() + metrics.getAscent();
            trademarkY = copyrightY + lineHeight;

            copyrightX = (panelWidth - copyrightWidth) / 2;
        }

        // The status text goes in the bottom-center, if any.
        font = component.getFont();
        // Bold at 1.3 times the size, unless PlatformInfo.isApplicationFont accepts the font, in
        // which case it is used unchanged.
        if (font != null && !PlatformInfo.isApplicationFont(font)) {
            font = new Font(font.getName(), font.getStyle() | Font.BOLD,
                    (int) (1.3 * font.getSize()));
        }
        statusFont = font;

        if (font != null) {
            metrics = component.getFontMetrics(statusFont);
            if (statusText != null) {
                statusWidth = metrics.stringWidth(statusText);
                // Uses the maximum ascent and descent; this height only limits how low the notice
                // lines may sit.
                statusHeight = metrics.getMaxAscent() + metrics.getMaxDescent() +
                        metrics.getLeading();
                statusX = (panelWidth - statusWidth) / 2;
                pad = 7;
                // Baseline 7 pixels plus descent and leading above the bottom edge.
                statusY = panelHeight - pad - metrics.getDescent() - metrics.getLeading();
            }
        }

        // Keep the copyright lines above the status text.
        if (statusText != null && trademarkY > statusY - statusHeight) {
            trademarkY = statusY - statusHeight;
            copyrightY = trademarkY - lineHeight;
        }
    }

    private Font titleFont;

    private Font statusFont;

    private Font textFont;

    public void paint(Graphics g) {
        int panelWidth;
        int panelHeight;

        // Layout is redone on every paint, so size, font or status changes apply at once.
        computeLayout();

        panelWidth = component.getSize().width;
        panelHeight = component.getSize().height;

        g.setColor(Color.white);
        g.fillRect(0, 0, panelWidth, panelHeight);

        // Light gray border
        g.setColor(Color.lightGray);
        // Four 2-pixel bands, one along each edge.
        g.fillRect(0, 0, 2, panelHeight);
        g.fillRect(0, 0, panelWidth, 2);
        g.fillRect(panelWidth - 2, 0, 2, panelHeight);
        g.fillRect(0, panelHeight - 2, panelWidth, 2);

        // Draw the logo
        if (logoImage != null) {
            g.drawImage(logoImage, logoX, logoY, component);
        }

        // Clear the area from the copyright text down in white
        g.setColor(Color.white);
        int top = copyrightY - lineHeight;
        g.fillRect(2, top, panelWidth - 4, panelHeight - top - 2);

        // Draw the copyright text
        g.setColor(Color.black);
        if (textFont != null) {
            g.setFont(textFont);
            g.drawString("\u00a9 Copyright 1990-2005 Example Software Ltd.  All rights reserved.", copyrightX,
                    copyrightY);
            g.drawString("Example and MetaFrame are registered trademarks of Example Software Ltd.",
                    copyrightX, trademarkY);
        }

        // Draw the version text
        if (titleFont != null) {
            g.setFont(titleFont);
            g.drawString(versionText, titleX, titleY);
        }

        // Draw the status text
        if (statusFont != null && statusText != null) {
            g.setFont(statusFont);
            g.drawString(statusText, statusX, statusY);
        }
    }
}
