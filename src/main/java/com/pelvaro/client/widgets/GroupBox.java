/*
 * Draws a 2-pixel border around one content component and can place a LightLabel over its top
 * edge. The border can be lowered, raised, or etched in or out. getInsets reserves room on each
 * side for the border, labelInset and, at the top, the label height. paint draws the border inside
 * the plain container insets, starting half the label height down so the line runs through the
 * label. It then clears the label's rectangle so the line does not show behind the text.
 */
package com.pelvaro.client.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;

/**
 * Container that draws a border around a component, with an optional
 * light-label on top.
 */
public class GroupBox extends Container {
    /**
     * Styles other than RAISED and LOWERED are drawn etched, and only ETCHED_IN puts the darker
     * color on the outer rectangle.
     */
    public static final int LOWERED = 0;
    public static final int RAISED = 1;
    public static final int ETCHED_IN = 2;
    public static final int ETCHED_OUT = 3;
    private int borderWidth;
    private int borderStyle;
    private Component content;
    private Component labelComponent;
    private int labelInset;

    public GroupBox(Component content, int borderStyle) {
	this(content, null, borderStyle, 0);
    }

    public GroupBox(Component content, String label, int borderStyle,
		    int labelInset) {
	this.content = content;
	this.borderStyle = borderStyle;
	this.labelInset = labelInset;
	borderWidth = 2;
	setLayout(new ContentLabelLayout());
	add("CONTENT", content);
	if (label != null) {
	    labelComponent = new LightLabel(label);
	    add("LABEL", labelComponent);
	}
    }

    /**
     * returns the amount of space the container has requested for 
     * its components.
     *
     */
    public Insets getInsets() {
	Insets in = (Insets)super.getInsets().clone();
	Dimension lsize = (labelComponent != null
			   ? labelComponent.getPreferredSize()
			   : new Dimension(0, 0));
	// The top reserves the larger of the border width and the label height. With a 16-pixel label
	// and labelInset 4, top grows by 20 and each other side by 6.
	in.top += labelInset + Math.max(borderWidth, lsize.height);
	in.left += labelInset + borderWidth;
	in.bottom += labelInset + borderWidth;
	in.right += labelInset + borderWidth;
	return in;
    }

    /**
     * Paints the border and clears the area behind the label.
     *
     */
    public void paint(Graphics g) {
	Insets in = super.getInsets();
	int lheight = (labelComponent == null
		       ? 0 : labelComponent.getSize().height);
	int x = in.left;
	int y = in.top + lheight / 2;
	int width = getSize().width - in.left - in.right;
	int height = getSize().height - in.top - in.bottom - lheight / 2;
	Color color = g.getColor();
	g.setColor(getBackground());
	if (borderStyle == RAISED || borderStyle == LOWERED) {
	    --width;
	    --height;
	    // Each pass draws one ring, then moves in one pixel and shrinks by two, so two passes give
	    // the 2-pixel bevel.
	    for (int i = 0; i < borderWidth; ++i) {
		g.draw3DRect(x++, y++, width, height, borderStyle == RAISED);
		width -= 2;
		height -= 2;
	    }
	} else {
	    Color darker = SystemColor.controlShadow;
	    Color lighter = SystemColor.controlLtHighlight;
	    g.translate(x, y);
	    g.setColor(borderStyle == ETCHED_IN ? darker : lighter);
	    g.drawRect(0, 0, width - 2, height - 2);
	    g.setColor(borderStyle == ETCHED_IN ? lighter : darker);
	    g.drawLine(1, height - 3, 1, 1);
	    g.drawLine(1, 1, width - 3, 1);
	    g.drawLine(0, height - 1, width - 1, height - 1);
	    g.drawLine(width - 1, height - 1, width - 1, 0);
	    g.translate(-x, -y);
	    g.setColor(color);
	}
	if (labelComponent != null) {
	    Rectangle lBounds = labelComponent.getBounds();	
	    g.clearRect(lBounds.x, lBounds.y, lBounds.width, lBounds.height);
	}
	super.paint(g);
    }
}
