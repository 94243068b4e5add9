/*
 * Draws a single line of text inside an AWT component, aligned horizontally and vertically within
 * its bounds with a fixed padding, and can fill its background. Font metrics are cached in
 * labelFont and fontMetrics: paint fills them from the Graphics font when none are set yet,
 * setFont replaces them, and getPreferredSize tries both sources before measuring. The
 * constructors chain to the four-argument form, which validates the alignments, so the defaults
 * are left alignment, vertical centering and a padding of 2 pixels.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;


import com.pelvaro.client.PlatformInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * An informative label control.
 */
public class BaseWidget extends Component implements Cloneable {
    /**
     * Gap in pixels kept between the text and the edge it is aligned to; centered placement,
     * horizontal or vertical, ignores it.
     */
    private int padding;
    private String text;
    private int horizontalAlign;
    private int verticalAlign;
    /**
     * Set once setBackground is called; only then does paint fill the background.
     */
    private boolean opaqueBackground;
    private Font labelFont; // Font we're showing metrics for
    private FontMetrics fontMetrics; // as of last setFont

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static final int VALIGN_TOP = 0;
    public static final int VALIGN_BOTTOM = 2;

    public BaseWidget() {
        this(null);
    }

    public BaseWidget(String text) {
        this(text, ALIGN_LEFT);
    }

    public BaseWidget(String text, int horizontalAlign) {
        this(text, horizontalAlign, ALIGN_CENTER);
    }

    public BaseWidget(String text, int horizontalAlign, int verticalAlign) {
        this(text, horizontalAlign, verticalAlign, 2);
    }

    /**
     * Vertical centering is requested with ALIGN_CENTER, whose value 1 lies between VALIGN_TOP and
     * VALIGN_BOTTOM; paint treats any vertical value other than top or bottom as centered.
     */
    public BaseWidget(String text, int horizontalAlign, int verticalAlign, int padding) {
        if (horizontalAlign != ALIGN_CENTER
        && horizontalAlign != ALIGN_LEFT
        && horizontalAlign != ALIGN_RIGHT)
            throw new IllegalArgumentException("Invalid LightLabel horizontal alignment");
        if (verticalAlign != ALIGN_CENTER
        && verticalAlign != VALIGN_TOP
        && verticalAlign != VALIGN_BOTTOM)
            throw new IllegalArgumentException("Invalid LightLabel vertical alignment");

        this.text = text;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
        this.padding = padding;
    }

    /**
     * Get metrics on the specified graphics font context.
     */
    private void ensureFontMetrics(Graphics g) {
        // Keeps metrics already set by setFont or an earlier paint; with no Graphics there is
        // nothing to measure from.
        if (labelFont != null || g == null) {
            return;
        }
        labelFont = g.getFont();
        fontMetrics = g.getFontMetrics(labelFont);
    }

    /**
     * Get metrics on the specified font.
     */
    private void updateFontMetrics(Font newFont) {
        // Skips an unchanged font and any font PlatformInfo reports as the application font,
        // leaving the previous metrics, possibly none, in place.
        if ( (labelFont != null && labelFont.equals(newFont))
        || PlatformInfo.isApplicationFont(newFont) ) {
            return;
        }
        labelFont = newFont;
        fontMetrics = getFontMetrics(newFont);
    }

    /**
     * Track metrics for the new font.
     */
    public void setFont(Font newFont) {
        super.setFont(newFont);
        updateFontMetrics(newFont);
    }

    /**
     * Note explicit background settings.
     */
    public void setBackground(Color newColor) {
        super.setBackground(newColor);
        Color oldColor = getBackground();
        if (opaqueBackground && newColor != null
        && oldColor != null
        && newColor.getRGB() == oldColor.getRGB()) {
            // no change
            return;
        }
        opaqueBackground = true;
    }

    /**
     * Paint one label line with an ascent point.
     */
	public void paint(Graphics g) {
		// Metrics must exist before the string width and ascent are read below.
		ensureFontMetrics(g);

		Dimension dim = getSize();
		int x = 0;
		int y = 0;
        
        if (opaqueBackground) {
            // Fills only the area being repainted; with no clip the whole component is filled.
            Rectangle paintArea = g.getClipBounds();
            if (paintArea == null) {
                paintArea = new Rectangle(0, 0, dim.width, dim.height);
            }

            Color save = g.getColor();
            g.setColor(getBackground());
            
            g.fillRect(paintArea.x, paintArea.y, paintArea.width, paintArea.height);
            g.setColor(save);
        }
        
        if (text == null)
            return;
            
		switch (horizontalAlign) {
		case ALIGN_LEFT :
		default :
			x = padding;
			break;
		case ALIGN_CENTER :
            // Centered text ignores padding: a 60-pixel string in a 100-pixel component starts at
            // x = (100 - 60) / 2 = 20.
            x = (dim.width - fontMetrics.stringWidth(text)) / 2;
			break;
		case ALIGN_RIGHT :
			int textWidth = fontMetrics.stringWidth(text);
			// The right edge sits padding pixels in: 100 - 60 - 2 = 38.
			x = (dim.width - textWidth) - padding;
			break;
		}
		
		switch (verticalAlign) {
		case VALIGN_TOP :
			y = padding + fontMetrics.getAscent();
			break;
		case VALIGN_BOTTOM :
			// The baseline is raised by the descent, leading and padding so the lowest glyph parts
			// stay inside the component.
			y = dim.height - fontMetrics.getMaxDescent() - fontMetrics.getLeading() - padding;
			break;
		default :
		   // Centers the full line height, then drops to the baseline: height 20, line height 14
		   // and ascent 11 give (20 - 14) / 2 + 11 = 14.
		   y = (dim.height - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent();				
		}
				
		g.setColor(getForeground());
		g.drawString(text, x, y);
	}

    /**
     * Return the preferred size of the label.
     */
	public Dimension getPreferredSize() {
        // Tries the component's Graphics first, then the component font, and falls back to a fixed
        // 30 by 30 when neither yields metrics.
        if (fontMetrics==null)
    		ensureFontMetrics(getGraphics());
        if (fontMetrics==null)
            updateFontMetrics(getFont());
    
        if (fontMetrics==null)
            return new Dimension(30,30);
		// A 50-pixel string with padding 2 gives width 54; null text gives just the two paddings.
		int width = ((text == null) ? 0 : fontMetrics.stringWidth(text)) 
        

        + 2 * padding;
		int height = fontMetrics.getMaxAscent() 
                   + fontMetrics.getMaxDescent() 
                   + fontMetrics.getLeading() 
                   + (2 * padding);
		return new Dimension(width, height);
	}

    /**
     * Update horizontal alignment of the label.
     * Possible values are ALIGN_LEFT, ALIGN_CENTER, and ALIGN_RIGHT.
     */
    public void setHorizontalAlign(int align) {
        // No validation here: values outside the three constants reach the default branch in paint
        // and draw left-aligned.
        horizontalAlign = align;
    }

    public int getHorizontalAlign() {
        return horizontalAlign;
    }

    public void setText(String text) {
        this.text = text;
    }
    
    public String getText() {
        return text;
    }

    /**
     * Clones the BaseWidget Object
     */
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the same Font and FontMetrics
            // references; the class is Cloneable, so the catch is not expected to run.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}
