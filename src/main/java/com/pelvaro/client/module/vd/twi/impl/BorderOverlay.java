package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/*
 * This class creates four client windows, positioned around the edge of the application's window.
 */
class BorderOverlay extends Overlay {

	/**
	 * Indices into edges; SIDE_COUNT must equal the number of sides.
	 */
	private static final int SIDE_COUNT = 4;

	private static final int SIDE_TOP = 0;

	private static final int SIDE_BOTTOM = 1;

	private static final int SIDE_LEFT = 2;

	private static final int SIDE_RIGHT = 3;

	private static final int TILE_WIDTH = 8;

	private static final int TILE_HEIGHT = 8;

	private ClipWindow[] edges;

	private Point origin;

	private static Image stipple;

	private static final Dimension MIN_SIZE = new Dimension(1, 1);

	/**
	 * Constructs a border overlay.
	 * 
	 * @param rect
	 *            the outer bounds of the border.
	 * @param thickness
	 *            the thickness of the border, measured in pixels.
	 * @param onEscape
	 *            a callback to be notified of escape presses.
	 * @param clipBounds
	 *            stays hidden outside these coordinates
	 */
	public BorderOverlay(final Rectangle rect, final int thickness, final EscapeHandler onEscape, final Rectangle clipBounds) {

		super(onEscape, thickness);

		this.edges = new ClipWindow[SIDE_COUNT];
		this.origin = new Point();

		// The stipple is static. The first BorderOverlay builds it and every later instance reuses
		// it.
		if (stipple == null) {
			// Create the checkerboard stipple
			final byte[] colorComponents = new byte[] { (byte) 0x00, (byte) 0xff };
			// A 1-bit model with two palette entries, one for each value of the checker pattern.
			final IndexColorModel colorModel = new IndexColorModel(1, 2, colorComponents, colorComponents,
					colorComponents);
			final byte[] pixels = new byte[TILE_WIDTH * TILE_HEIGHT];
			for (int y = 0; y < TILE_HEIGHT; y++) {
				for (int x = 0; x < TILE_WIDTH; x++) {
					// Alternates in both directions: (0,0) gives 0, (1,0) gives 1 and (1,1) gives
					// 0.
					pixels[x + y * TILE_WIDTH] = (byte) ((x ^ y) & 0x01);
				}
			}

			stipple = this.frame.createImage(new MemoryImageSource(TILE_WIDTH, TILE_HEIGHT, colorModel, pixels, 0,
					TILE_WIDTH));
		}

		// Create the client windows to draw the border
		for (int i = 0; i < SIDE_COUNT; i++) {
			// All four edges share this overlay's frame and clip bounds.
			this.edges[i] = new ClipWindow(this, this.frame, clipBounds);
		}

		// Must run after edges is filled, since setRegion does nothing while edges is null.
		setRegion(rect);
	}

	/**
	 * @see com.pelvaro.client.module.vd.twi.impl.Overlay#setShown(boolean)
	 */
	@Override
	public void setShown(final boolean visible) {
		// edges is null after close, so this becomes a no-op.
		if (this.edges != null) {
			for (int i = 0; i < SIDE_COUNT; i++) {
				this.edges[i].setVisible(visible);
			}
		}
	}

	/**
	 * @see com.pelvaro.client.module.vd.twi.impl.Overlay#close()
	 */
	@Override
	public void close() {
		if (this.edges != null) {
			for (int i = 0; i < SIDE_COUNT; i++) {
				this.edges[i].setVisible(false);
				this.edges[i].dispose();
				this.edges[i] = null;
			}
			this.edges = null;
		}
	}

	/**
	 * @see com.pelvaro.client.module.vd.twi.impl.Overlay#setRegion(java.awt.Rectangle)
	 */
	@Override
	public void setRegion(final Rectangle rect) {
		if (this.edges != null) {
			this.origin.setLocation(rect.x, rect.y);

			// Example: rect (10,20,100,50) with thickness 3 gives top (10,20,100,3), bottom
			// (10,67,100,3), left (10,23,3,44) and right (107,23,3,44).
			final int y2 = rect.y + this.thickness;
			final int y3 = rect.y + rect.height - this.thickness;
			final int x2 = rect.x + rect.width - this.thickness;
			final int h2 = y3 - y2;

			ClipWindow.applyBoundsTo(this.edges[SIDE_TOP], rect.x, rect.y, rect.width, this.thickness);
			ClipWindow.applyBoundsTo(this.edges[SIDE_BOTTOM], rect.x, y3, rect.width, this.thickness);
			ClipWindow.applyBoundsTo(this.edges[SIDE_LEFT], rect.x, y2, this.thickness, h2);
			ClipWindow.applyBoundsTo(this.edges[SIDE_RIGHT], x2, y2, this.thickness, h2);

			for (int i = 0; i < SIDE_COUNT; i++) {
				// Edges are raised after every move so they stay above the application window.
				this.edges[i].toFront();
			}
		}
	}

	static Dimension getMinimumSize() {
		return MIN_SIZE;
	}

	static Image getStippleImage() {
		return stipple;
	}
}
