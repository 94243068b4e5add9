package com.pelvaro.client.pn.UI.AWT.customwidgets;


import com.pelvaro.client.StringUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;

/**
 * Panel that wraps text to a fixed width with StringUtils.wrapText and draws at most maxLines
 * lines, aligned left, centered or right. The wrapped lines and metrics are computed lazily in
 * getPreferredSize and invalidated by setFont, and paint reads its sizes through getPreferredSize
 * so the lines exist before drawing.
 */
public class MultiLineLabel extends Panel {
    String[] lines;
    int lineCount;

    String text;
    int width;
    int maxLines;
    boolean metricsValid = false;
    FontMetrics fontMetrics;
    int alignment;
    
	public MultiLineLabel(String text, int width, int maxLines) {
	    this(text, width, maxLines, 0);
	}
	
	public MultiLineLabel(String text, int width, int maxLines,
	        int alignment) {
	    this.text = text;
	    this.width = width;
	    this.maxLines = maxLines;
	    this.alignment = alignment;
	}

	public void setFont(Font font) {
	    // Recompute on any change
	    metricsValid = false;
		super.setFont(font);
	}

	public Dimension getPreferredSize() {
	    if (! metricsValid) {
	        Font font = getFont();
	        if (font == null) {
	            // Before any font is known lineCount is still 0, so the panel asks for zero
	            // height.
	            return new Dimension(width, lineCount * 10);
	        }
	        fontMetrics = getFontMetrics(font);
	        lines = StringUtils.wrapText(text, width, maxLines, fontMetrics);
	        // Capped in case wrapText returns more lines than requested.
	        lineCount = Math.min(maxLines, lines.length);
	        metricsValid = true;
	    }

		return new Dimension(width, lineCount * fontMetrics.getHeight());
	}

	public Dimension getMinimumSize() {
        return getPreferredSize();
	}
	
	public void paint(Graphics g) {
	    Dimension size = getPreferredSize();

	    int height = fontMetrics.getHeight();
		int ascent = fontMetrics.getAscent();

	    int x = 0, textWidth;

	    switch (alignment) {
	    case 2: // right
			for (int i = 0; i < lineCount; i++) {
			    textWidth = fontMetrics.stringWidth(lines[i]);
			    x = size.width - textWidth;
			    // Each baseline is one line height lower: the third line (i = 2) with height 14
			    // and ascent 11 sits at y = 39.
			    g.drawString(lines[i], x, i * height + ascent);
			}
			break;
		case 1: // center
			for (int i = 0; i < lineCount; i++) {
			    textWidth = fontMetrics.stringWidth(lines[i]);
				// A 120-pixel line in a 200-pixel label starts at x = (200 - 120) / 2 = 40.
				x = (size.width - textWidth) / 2;
			    g.drawString(lines[i], x, i * height + ascent);
			}
		    break;
		default: // left
			for (int i = 0; i < lineCount; i++) {
			    g.drawString(lines[i], x, i * height + ascent);
			}
		}
	}
}
