package com.pelvaro.client.widgets;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;

/**
 * ImageCanvas is a Canvas that paints a particular image.  It allows the image to be
 * (optionally) surrounded in a margin, and it also (optionally) has a second highlighted
 * version of the image that is displayed while the canvas is highlighted.
 *
 */
public class ImageCanvas extends Canvas {

    /**
     * alternateImage exists only when hasAlternate is set; setHighlighted is ignored otherwise, so
     * a null image is never drawn.
     */
    private Image image, alternateImage;
    private int width, height;

    private int marginX, marginY;
    private boolean hasAlternate, highlighted;
    private Dimension preferredSize;
    private Color background;


    public ImageCanvas(Image image, int width, int height,
		       int marginX, int marginY, boolean hasAlternate) {
	this.image = image;
	this.width = width;
	this.height = height;
	this.marginX = marginX;
	this.marginY = marginY;
	this.hasAlternate = hasAlternate;
	this.highlighted = false;
	if (hasAlternate) {
	    // The filter gets this canvas and derives the highlighted copy from the original image
	    // source.
	    HighlightColorFilter f = new HighlightColorFilter(this);
	    alternateImage = Toolkit.getDefaultToolkit().createImage
		(new FilteredImageSource(image.getSource(), f));
	}
	setSize(this.width, this.height);
	// Preferred and minimum size include the margins on both sides; the initial size does not.
	preferredSize = new Dimension (this.width + 2*this.marginX, 
				       this.height + 2*this.marginY);
    }

    public ImageCanvas(Image image, int width, int height, int margin, boolean hasAlternate) {
	this(image, width, height, margin, margin, hasAlternate);
    }

    public ImageCanvas(Image image, int width, int height, boolean hasAlternate) {
	this(image, width, height, 0, 0, hasAlternate);
    }

    /**
     * background stays null in the other constructors, so paint then leaves the area unfilled.
     */
    public ImageCanvas(Image image, int width, int height, boolean hasAlternate, Color background) {
	this(image, width, height, hasAlternate);
	this.background = background;
    }

    public void setHighlighted(boolean val) {
	if (hasAlternate) {
	    // Repaints only on a real change, to avoid needless redraws.
	    boolean changed = (val != this.highlighted);
	    this.highlighted = val;
	    if (changed) {
		repaint();
	    }
	}
    }


    public Dimension getMinimumSize() {
	return preferredSize;
    }

    public Dimension getPreferredSize() {
	return preferredSize;
    }

    /**
     * Centres the image inside the margin box within whatever size the layout gave, e.g. width
     * 200, image 100, margin 10 puts it at x 50.
     */
    public void paint(Graphics g) {

	Dimension size = getSize();
	// paint the background if we have one:
	if (background != null) {
	    g.setColor(background);
	    g.fillRect(0, 0, size.width, size.height);
	}
	// paint the image:
	g.drawImage(highlighted ? alternateImage : image,
		    ((size.width - (width + 2*marginX))/2) + marginX, 
		    ((size.height - (height + 2*marginY))/2) + marginY,
		    width, height, this);
    }

}
