package com.pelvaro.client.Ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

import com.pelvaro.client.Platform;
import com.pelvaro.client.ProxyUtils;

/**
 * Paints the logo, version, copyright and status text onto a component.
 */
public final class AboutPanel {
    /**
     * Shared by every panel and loaded by the first constructor that succeeds; a failed load
     * leaves it null, and the next constructor tries again.
     */
    private static Image logo;            // our logo
    public static final String copyright = "\u00a9 Copyright 1990-2003" +
         " Acme Software Corp.  All rights reserved.";
    public static final String trademark = "Acme and MetaFrame are " +
         "registered trademarks of Acme Software Corp.";
    private static String version;        // version string shown in the
                                          // bottom-left corner
    private static final int BORDER = 2;  // the drawn border size
    private static final int MARGIN = 7;
    private String statusText;            // status text shown near the
                                          // bottom
    private static final int PANEL_SPACING = 252;
    private static final int TEXT_SPACING = 183;
    Component component;

    // font information
    private Font copyrightFont, versionFont, statusFont;

    // layout information
    private int logoY, logoBottom;
    private int logoX;
    private int gap;
    private int copyrightTop;
    private int copyrightX;
    private int copyrightWidth;
    private int lineHeight;
    private int copyrightBaseline, trademarkBaseline;
    private int versionX, versionY;
    private int statusX, statusY;
    private int statusWidth, statusHeight;
    
    /**
     * C'tor
     * @param component the containing component
     */
    public AboutPanel(Component component) {
        this.component = component;

        try {
            // The logo is loaded only once; any failure, even an Error, is swallowed and only
            // means no logo is painted.
            if (logo == null) {
                logo = ProxyUtils.loadImage(
                         "com/pelvaro/client/icalogo.gif");
            } 
        }
        catch (Throwable tb) {
            // without a logo, none is drawn
        }

        // Set once for all panels; the padding spaces are drawn along with the digits.
        if (version == null) {
            version = " 7.0.1518  ";
        }
    }

    /**
     * Sets the status text for the panel.
     * @param statusText the status text
     */
    public void setStatusText (String statusText) {
        this.statusText = statusText;
    }

    // layout any common stuff.  Called during a paint
    private void layout() {
        // get the dimension of the canvas
        int width = component.getSize().width;
        int height = component.getSize().height;

        // center the logo
        logoX = (width - 310) / 2;
        // Centres an image assumed to be 310 by 149 pixels. For a 500x400 component, logoX = 95,
        // logoY = 125 and logoBottom = 274.
        logoY = (height - 149) / 2;
        logoBottom = logoY + 149;

        // determine version string location        
        if (versionFont == null) {
            // we base the font off the component's font...
            Font pf = component.getFont();
            // Until the component has a font, no version font exists and the version is not drawn;
            // the next paint tries again. A 12 pt font gives a 15 pt bold version font.
            if (pf != null)
                versionFont = new Font (pf.getName(), pf.getStyle() | Font.BOLD,
                                        (int)(pf.getSize() * 1.25));
        }
        if (versionFont != null) {
            FontMetrics fm = component.getFontMetrics(versionFont);
            fm.stringWidth(version);
            fm.getHeight();
            
            versionX = MARGIN;
            // Keeps the descent and leading inside the bottom margin, so MARGIN is the gap below
            // the lowest pixel.
            versionY = height - MARGIN - fm.getDescent() - fm.getLeading();
        }

        // determine copyright strings location        
        if (copyrightFont == null) {
            // we base the font off the component's font...
            Font pf = component.getFont();
            // 0.75 of the component font, truncated: 12 pt gives 9 pt and 10 pt gives 7 pt.
            if (pf != null)
                copyrightFont = new Font (pf.getName(), pf.getStyle(), 
                                        (int)(pf.getSize() * .75));
        }
        if (copyrightFont != null) {
            FontMetrics fm = component.getFontMetrics(copyrightFont);

            int cWidth = fm.stringWidth(copyright);
            int tWidth = fm.stringWidth(trademark);

            // Both lines start at the same x, so the wider one decides the horizontal centring.
            copyrightWidth = Math.max (cWidth, tWidth);
            lineHeight = fm.getHeight();
            copyrightTop = logoBottom + lineHeight;
            copyrightBaseline = copyrightTop + fm.getLeading() + fm.getAscent();
            trademarkBaseline = copyrightBaseline + lineHeight;
            copyrightX = (width - copyrightWidth) / 2;
        }

        // determine status message location        
        statusFont = component.getFont();
        // Unlike the other fonts, this one is rebuilt on every paint. 12 pt becomes 15 pt bold,
        // because 15.6 is truncated.
        if (statusFont != null && !Platform.keepsDefaultFont(statusFont)) {
            // try to find a bold
            statusFont = new Font(statusFont.getName(), statusFont.getStyle() | Font.BOLD,
                (int)(statusFont.getSize()*1.3));
        }
        if (statusFont != null) {
            FontMetrics fm = component.getFontMetrics(statusFont);
            if (statusText != null) {
                // center the text horizontally near the bottom
                statusWidth = fm.stringWidth(statusText);
                // Uses maximum ascent and descent, so the reserved height fits any glyph in the
                // font.
                statusHeight = fm.getMaxAscent() + fm.getMaxDescent() + fm.getLeading();
                statusX = (width - statusWidth) / 2;
                statusY = height - MARGIN - fm.getDescent() - fm.getLeading();
            }
        }
        
        // keep the copyright lines above the status text
        if (statusText != null && trademarkBaseline > statusY - statusHeight) {
            trademarkBaseline = statusY - statusHeight;
            copyrightBaseline = trademarkBaseline - lineHeight;
        }
        
    }
    
    /**
     * Paint the about panel to a given graphics context.
     * @param g the target graphics context
     */
    public void paint (Graphics g) { 
        // make sure our layout is correct
        layout();

        // get the dimension of the canvas
        int width = component.getSize().width;
        int height = component.getSize().height;

        // set background of this panel to white
        g.setColor (Color.white);
        // Clears the whole area on every paint, so nothing from an earlier layout remains visible.
        g.fillRect (0, 0, width, height);

        // draw a light gray border around the edge
        g.setColor (Color.lightGray);
        // All four strips are drawn inside the component bounds, each BORDER pixels thick.
        g.fillRect (0, 0, BORDER, height);
        g.fillRect (0, 0, width, BORDER);
        g.fillRect (width - BORDER, 0, BORDER, height);
        g.fillRect (0, height - BORDER, width, BORDER); 


        // draw our logo, if we have one
        if (logo != null) {
            // Passing the component as the image observer lets it repaint while the image is still
            // loading.
            g.drawImage (logo, logoX, logoY, component);
        }

        // draw our copyright strings, if we have them
        g.setColor (Color.white);

        // start from baseline set for copyright
        g.fillRect (BORDER, copyrightBaseline - lineHeight, width - 2 * BORDER,
                    copyrightBaseline - lineHeight + 2 * lineHeight + statusHeight);

        g.setColor (Color.black);
        
        // our copyright strings
        if (copyrightFont != null) {
            // Each text block is skipped when its font could not be built because the component
            // had no font.
            g.setFont (copyrightFont);
            g.drawString(copyright, copyrightX, copyrightBaseline);
            g.drawString(trademark, copyrightX, trademarkBaseline);
        }

        if (versionFont != null) {
            g.setFont (versionFont);
            g.drawString(version, versionX, versionY);
        }
        
        // our status text
        if (statusFont != null && statusText != null) {
            g.setFont (statusFont);
            g.drawString (statusText, statusX, statusY);
        }
    }

}
