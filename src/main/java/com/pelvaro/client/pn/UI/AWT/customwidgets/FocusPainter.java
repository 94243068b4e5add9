/*
 * Paints a bevelled frame inside the bounds held by FocusPainterBase, raised by default. A raised
 * frame puts the highlight colour on the top and left edges and the border colour on the bottom
 * and right; a lowered frame swaps the two. paintBorder chooses between them from the raised flag.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * Draws a raised or lowered border around an AWT component.
 */
public class FocusPainter extends FocusPainterBase {
	/** True if the border is raised, false if lowered */
	private boolean raised = true;

	public FocusPainter(Component child) {
		this(child, DEFAULT_THICKNESS, 0, 0, 0, 0);
	}

	public FocusPainter(Component child, int thickness) {
		this(child, thickness, 0, 0, 0, 0);
	}

	public FocusPainter(Component child, int ptop, int pleft, int pbottom, int pright) {
		this(child, DEFAULT_THICKNESS, ptop, pleft, pbottom, pright);
	}

	public FocusPainter(
			Component child,
			int thickness,
			int ptop,
			int pleft,
			int pbottom,
			int pright) {
		super(child, thickness, ptop, pleft, pbottom, pright);
	}

	public void setRaised() {
		raised = true;
	}

	public void setLowered() {
		raised = false;
	}

	public boolean isRaised() {
		return raised;
	}

	/**
	 * Uses the component's own Graphics, which AWT returns as null while the component is not
	 * displayable; the overload below then draws nothing.
	 */
	public void drawRaisedBorder() {
		drawRaisedBorder(component.getGraphics());
	}

	public void drawRaisedBorder(Graphics g) {
		if (g != null) {
			drawTopLeftBevel(g, getHighlightColor());
			drawBottomRightBevel(g, getBorderColor());
		}
	}

	public void drawLoweredBorder() {
		drawLoweredBorder(component.getGraphics());
	}

	public void drawLoweredBorder(Graphics g) {
		if (g != null) {
			drawBottomRightBevel(g, getHighlightColor());
			drawTopLeftBevel(g, getBorderColor());
		}
	}

	/**
	 * Draw border
	 */
	public void paintBorder(Graphics g) {
		if (raised) {
			drawRaisedBorder(g);
		} else {
			drawLoweredBorder(g);
		}
	}

	/**
	 * Draw top and left edges.
	 */
	private void drawTopLeftBevel(Graphics g, Color topLeftColor) {
		// Each pass draws edges one pixel further in. With thickness 2, x=0 and width 10, the top
		// rows run from 0 to 9 and then from 1 to 8.
		int border = getThickness();

		g.setColor(topLeftColor);
		for (int i = 0; i < border; i++) {
			g.drawLine(x + i, y + i, (x + width) - (i + 1), y + i);
			g.drawLine(x + i, y + i + 1, x + i, (y + height) - (i + 1));
		}
	}

	/**
	 * Draw bottom and right edges.
	 */
	private void drawBottomRightBevel(Graphics g, Color bottomRightColor) {
		int border = getThickness();

		g.setColor(bottomRightColor);
		// Counts from 1, so the first bottom row is y+height-1, the last pixel inside the bounds.
		for (int i = 1; i <= border; i++) {
			g.drawLine(x + i - 1, (y + height) - i, (x + width) - i, (y + height) - i);
			g.drawLine((x + width) - i, y + i - 1, (x + width) - i, (y + height) - i);
		}
	}
}
