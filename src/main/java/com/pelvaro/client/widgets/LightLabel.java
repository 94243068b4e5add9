/*
 * Draws one line of text on a lightweight component, aligned horizontally and vertically with
 * padding, and fills its background once one has been set. Font metrics come from the first
 * Graphics seen in paint or getMinimumSize, or from setFont. They are cached in labelFont and
 * fontMetrics, which both sizing and drawing rely on. The preferred size equals the minimum size:
 * the text width and the full font height, each with padding on both sides.
 */
package com.pelvaro.client.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A simplified Label component.  Does not create a peer component.
 */
public class LightLabel extends Component {

    private int padding = 0;
    private String text;
    private int horizontalAlignment;
    private int verticalAlignment;
    private boolean backgroundSet;
    /**
     * Both stay null until a Graphics or an accepted font supplies them. paint with text set needs
     * fontMetrics, which initFontMetrics fills from the Graphics it is given.
     */
    private Font labelFont = null;
    private FontMetrics fontMetrics = null;
    
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 0;
    public static final int BOTTOM = 2;

    public LightLabel() {
	this(null);
    }

    public LightLabel(String t) {
	this(t, LEFT);
    }

    public LightLabel(String t, int ha) {
	this(t, ha, CENTER);
    }

    public LightLabel(String t, int ha, int va) {
	this(t, ha, va, 2 /* padding */);
    }

    /**
     * Horizontal alignment must be LEFT, CENTER or RIGHT, and vertical must be TOP, CENTER or
     * BOTTOM. TOP equals LEFT (0) and BOTTOM equals RIGHT (2).
     */
    public LightLabel(String t, int ha, int va, int pading) {
	if ((ha != CENTER) && (ha != LEFT) && (ha != RIGHT))
	    throw new IllegalArgumentException
		("Invalid LightLabel horizontal alignment");
	if ((va != CENTER) && (va != TOP) && (va != BOTTOM))
	    throw new IllegalArgumentException
		("Invalid LightLabel vertical alignment");
	text = t;
	horizontalAlignment = ha;
	verticalAlignment = va;
	padding = pading;
    }


    /**
     * Does nothing once a font is cached or when g is null, so a font on a later Graphics is not
     * picked up here.
     */
    private void initFontMetrics(Graphics g) {
	if (labelFont == null && g != null) {
	    labelFont = g.getFont();
	    fontMetrics = g.getFontMetrics(labelFont);
	} 
    }

    /**
     * Sets the font for this control.  Precalculates stuff if the font has
     * changed.
     *
     * @param f the new Font.
     */
    private void applyFont(Font f) {
        // No font yet (before the label is in a displayed window), an equal font or an application
        // font is ignored, so the metrics cached from Graphics stay in use.
        if (f == null || ((labelFont != null) && labelFont.equals(f)) || com.pelvaro.client.PlatformInfo.isApplicationFont(f))
            return;
        labelFont = f;
        fontMetrics = getFontMetrics(labelFont);
    }

    /**
     * Sets the font for this control.  Calls <CODE>applyFont</CODE>.
     *
     * @param f the new Font.
     */
    public void setFont(Font f) {
        super.setFont(f);
        applyFont(f);
    }

    /**
     * Only backgroundSet is tracked: after the first call it stays true, and paint fills the clip
     * area with the background color.
     */
    public void setBackground(Color c) {
	super.setBackground(c);
	Color background = getBackground();
	if (backgroundSet && (c != null && background != null &&
			      c.getRGB() == background.getRGB()))
	    return;
	backgroundSet = true;
    }

    public void paint(Graphics g) {
	g.setFont(getFont());
	initFontMetrics(g);
	Dimension size = getSize();
	Rectangle clip;
	int x = 0;
	int y = 0;
	if (backgroundSet) {
	    clip = g.getClipBounds();
	    if (clip == null)
		clip = new Rectangle(0, 0, size.width, size.height);
	    Color c = g.getColor();
	    g.setColor(getBackground());
	    g.fillRect(clip.x, clip.y, clip.width, clip.height);
	    g.setColor(c);
	}
	if (text == null)
	    return;
	switch (horizontalAlignment) {
	case CENTER:
	    // CENTER centers the string width, while RIGHT and LEFT keep padding from the edge. For
	    // width 100, text width 40 and padding 2, CENTER gives 30, RIGHT 58 and LEFT 2.
	    x = (size.width - fontMetrics.stringWidth(text)) / 2;
	    break;
	case RIGHT:
	    x = size.width - fontMetrics.stringWidth(text) - padding;
	    break;
	case LEFT:
	default:
	    x = padding;
	}
	// y is the baseline. TOP puts the ascent below the padding, BOTTOM leaves descent, leading and
	// padding under it, and CENTER centers the font height.
	switch (verticalAlignment) {
	case TOP:
	    y = fontMetrics.getAscent() + padding;
	    break;
	case BOTTOM:
	    y = (size.height - (fontMetrics.getMaxDescent() + padding + fontMetrics.getLeading()));
	    break;
	case CENTER:
	default:
	    y = (size.height - fontMetrics.getHeight()) / 2
		+ fontMetrics.getAscent();
	}
	g.setColor(getForeground());
	g.drawString(text, x, y);
    }

    public Dimension getMinimumSize() {
	if (fontMetrics == null) {
	    Graphics g = getGraphics();
	    initFontMetrics(g);
	    if (g != null)
		g.dispose();
	}
	// Falls back to the component font, then to a fixed 30 by 30 if no metrics are available. A
	// 40-pixel text with padding 2 is 44 wide.
	if (fontMetrics == null)
	    applyFont(getFont());
	if (fontMetrics == null)
	    return new Dimension(30, 30);
	int width = (text == null ? 0 : fontMetrics.stringWidth(text)) + padding * 2;
	int height = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent() + fontMetrics.getLeading() + 2 * padding;
	return new Dimension(width, height);
    }

    public Dimension getPreferredSize() {
	return getMinimumSize();
    }

    public void setHorizontalAlignment(int ha) {
	this.horizontalAlignment = ha;
    }

    public int getHorizontalAlignment() {
	return this.horizontalAlignment;
    }

    public void setText(String t) {
	text = t;
    }

    public String getText() {
	return text;
    }

}
