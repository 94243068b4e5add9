/*
 * Top-level window that draws a TitleOverlay's bevelled border and caption bar. applyBoundsTo
 * clips the requested rectangle to clipBounds and hides the window when nothing remains. The
 * hidden and wantVisible flags let a show request made while clipped out take effect once the
 * rectangle is visible again. paint draws relative to the unclipped target, so a partly clipped
 * window shows the matching part of the full frame.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;

/**
 * A window that draws a bevelled border and a caption bar showing the overlay's text.
 */
class TitleBarWindow extends Window {

	/**
	 * True while the clipped rectangle is empty; it keeps the window off whatever setVisible asks
	 * for.
	 */
	private boolean hidden;

	/**
	 * The last visibility requested through setVisible, reapplied by applyBounds once the window
	 * is no longer clipped out.
	 */
	private boolean wantVisible;

	private final Rectangle clipBounds;

	/**
	 * The full unclipped rectangle, which paint uses for its drawing coordinates.
	 */
	private final Rectangle targetBounds;

	private Dimension preferredSize;

	private int captionHeight;

	private final TitleOverlay overlay;

	public TitleBarWindow(final TitleOverlay overlay, final Frame frame, final Rectangle clipBounds) {
		super(frame);

		this.overlay = overlay;

		this.hidden = false;
		this.wantVisible = false;
		this.targetBounds = new Rectangle();
		this.preferredSize = new Dimension(1, 1);
		this.captionHeight = 0;
		this.clipBounds = clipBounds;

		addKeyListener(overlay);
		setBackground(SystemColor.control);
		setFont(new Font("Dialog", Font.BOLD, 12));
	}

	/**
	 * @see java.awt.Component#getMinimumSize()
	 */
	@Override
	public Dimension getMinimumSize() {
		return TitleOverlay.getMinimumSize();
	}

	/**
	 * @see java.awt.Component#getMaximumSize()
	 */
	@Override
	public Dimension getMaximumSize() {
		return this.preferredSize;
	}

	/**
	 * @see java.awt.Component#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		return this.preferredSize;
	}

	/**
	 * @see java.awt.Component#setSize(int, int)
	 */
	@Override
	public void setSize(final int width, final int height) {
		// Recording the size lets the preferred and maximum sizes follow the last explicit resize.
		this.preferredSize.width = width;
		this.preferredSize.height = height;
		super.setSize(width, height);
	}

	/**
	 * @see java.awt.Component#setVisible(boolean)
	 */
	@Override
	public void setVisible(final boolean visible) {
		this.wantVisible = visible;

		// For example, setVisible(true) while hidden stores the request but leaves the window off.
		final boolean setVisible = visible && !this.hidden;
		if (isVisible() != setVisible) {
			super.setVisible(setVisible);
		}
	}

	/**
	 * 
	 * Reposition the caption bar
	 * 
	 * @param rect
	 */
	private void applyBounds(final Rectangle rect) {
		this.targetBounds.setBounds(rect);

		Rectangle visibleRect = rect;
		if (this.clipBounds != null) {
			visibleRect = visibleRect.intersection(this.clipBounds);
		}

		if (visibleRect.width > 0 && visibleRect.height > 0) {
			setBounds(visibleRect);
			this.hidden = false;
			if (isVisible() != this.wantVisible) {
				super.setVisible(this.wantVisible);
			}
			toFront();
			repaint();
		}
		else {
			super.setVisible(false);
			this.hidden = true;
		}
	}

	@Override
	public void paint(final Graphics g) {
		Point targetOffset = this.targetBounds.getLocation();
		final Point titleBarOffset = getLocation();
		// For example, with the target at (100, 50) and the window clipped to start at (120, 50),
		// this translates by (-20, 0), so the part left of the clip falls outside the window.
		targetOffset.translate(-titleBarOffset.x, -titleBarOffset.y);
		g.translate(targetOffset.x, targetOffset.y);

		final Color bright = getBackground().brighter();
		final Color dark = getBackground().darker();

		// Draw the border
		g.setColor(bright);
		// Draws thickness nested lines, bright on the top and left edges and dark on the bottom
		// and right, giving a raised bevel.
		for (int i = 0; i < this.overlay.thickness; i++) {
			g.drawLine(i, 0, i, this.targetBounds.height - i);
			g.drawLine(0, i, this.targetBounds.width - i, i);
		}

		g.setColor(dark);
		for (int i = 0; i < this.overlay.thickness; i++) {
			final int x = this.targetBounds.width - i - 1;
			final int y = this.targetBounds.height - i - 1;
			g.drawLine(x, i, x, this.targetBounds.height - i);
			g.drawLine(i, y, this.targetBounds.width - i, y);
		}

		// Zero means the text height has not been measured; it is then kept for later paints.
		if (this.captionHeight == 0) {
			final FontMetrics fm = g.getFontMetrics();
			this.captionHeight = fm.getMaxAscent() - fm.getMaxDescent();
		}

		final int depth = Math.max(this.captionHeight, TitleOverlay.getDepth(this.overlay));
		// The caption is at least as tall as the text, but capped so it never exceeds the space
		// inside the border.
		final int height = Math.min(depth, this.targetBounds.height - this.overlay.thickness * 2);
		final int width = this.targetBounds.width - this.overlay.thickness * 2;

		if ((height > 0) && (width > 0)) {
			final int y1 = this.overlay.thickness + height;
			final int y2 = this.targetBounds.height - this.overlay.thickness;
			if (y1 < y2) {
				g.setColor(getBackground());
				// Fills the area below the caption and inside the border with the background
				// colour.
				g.fillRect(this.overlay.thickness, y1, width, y2 - y1);
			}

			// The clip keeps the full-depth caption fill from spilling past the capped height.
			g.clipRect(this.overlay.thickness, this.overlay.thickness, width, height);

			g.setColor(SystemColor.activeCaption);
			g.fillRect(this.overlay.thickness, this.overlay.thickness, width, depth);

			g.setColor(SystemColor.activeCaptionText);
			// ypad centres the text; for example, depth 20 and captionHeight 10 give a baseline at
			// thickness + 15.
			final int ypad = (depth - this.captionHeight) / 2;

			g
					.drawString(TitleOverlay.getText(this.overlay), this.overlay.thickness + 3, this.overlay.thickness
							+ depth - ypad);
		}
	}

	/**
	 * @see java.awt.Component#update(java.awt.Graphics)
	 */
	@Override
	public void update(final Graphics g) {
		// Calls paint directly without clearing first, since paint covers the border and inner
		// area itself.
		paint(g);
	}

	static void applyBoundsTo(final TitleBarWindow caption, final Rectangle rect) {
		caption.applyBounds(rect);
	}
}
