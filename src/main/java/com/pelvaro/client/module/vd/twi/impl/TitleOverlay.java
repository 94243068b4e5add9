package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/*
 *  An overlay that shows a caption bar with a title.
 */
class TitleOverlay extends Overlay {

	/**
	 * The depth of the visible caption
	 */
	private int depth;

	/**
	 * The caption text
	 */
	private String text;

	/**
	 * The top level caption window
	 */
	private TitleBarWindow caption;

	/**
	 * Creates the title overlay window and renders it on the screen.
	 * 
	 * @param rect
	 *            the bounds of the overlay.
	 * @param thickness
	 *            the thickness of the border, measured in pixels.
	 * @param onEscape
	 *            a callback to be notified of escape presses.
	 * @param clipBounds
	 *            stays hidden outside these coordinates
	 * @param hints
	 *            the session window hints.
	 * @param title
	 *            the window title.
	 */
	public TitleOverlay(final Rectangle rect, final int thickness, final EscapeHandler onEscape,
			final Rectangle clipBounds, final WindowSizeHints hints, final String title) {
		super(onEscape, thickness);
		// hints must be non-null. Paint uses the larger of this depth and the font's caption
		// height.
		this.depth = hints.borderWidth;
		this.text = title;
		// The caption must exist before setRegion, which does nothing while caption is null.
		this.caption = new TitleBarWindow(this, this.frame, clipBounds);
		setRegion(rect);
	}

	/**
	 * @see com.pelvaro.client.module.vd.twi.impl.Overlay#setShown(boolean)
	 */
	@Override
	public void setShown(final boolean visible) {
		this.caption.setVisible(visible);
	}

	/**
	 * @see com.pelvaro.client.module.vd.twi.impl.Overlay#close()
	 */
	@Override
	public void close() {
		if (this.caption != null) {
			this.caption.setVisible(false);
			this.caption.dispose();
			this.caption = null;
		}
	}

	/**
	 * @see com.pelvaro.client.module.vd.twi.impl.Overlay#setRegion(java.awt.Rectangle)
	 */
	@Override
	public void setRegion(final Rectangle rect) {
		if (this.caption != null) {
			// lastPoint's initializer runs before the constructor body, so it is set when the
			// constructor calls setRegion.
			this.lastPoint.setLocation(rect.x, rect.y);
			TitleBarWindow.applyBoundsTo(this.caption, rect);
		}
	}

	/**
	 * @return a minimal dimension
	 */
	static Dimension getMinimumSize() {
		return MIN_SIZE;
	}

	/*
	 * Some simple accessors
	 */
	static int getDepth(final TitleOverlay overlay) {
		// Static accessors let TitleBarWindow read the private fields while painting.
		return overlay.depth;
	}

	static String getText(final TitleOverlay overlay) {
		return overlay.text;
	}

	// The last position of the overlay
	private Point lastPoint = new Point();

	private static final Dimension MIN_SIZE = new Dimension(1, 1);
}
