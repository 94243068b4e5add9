package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A base implementation of a transparent overlay, that does nothing.
 * 
 */
public class Overlay implements KeyListener {

	/**
	 * Indicates that no overlay will be displayed.
	 */
	public static final int MODE_NONE = 0;

	/**
	 * Indicates that only a border will be displayed.
	 */
	public static final int MODE_BORDER = 1;

	/**
	 * Indicates that the given title will be shown in a caption bar, along with a border.
	 */
	public static final int MODE_RESERVED = 2;

	/**
	 * Indicates that a rotating credit line will be shown as the title.
	 */
	public static final int MODE_BRANDING = 3;

	/**
	 * The names shown in turn by the branding title
	 */
	private static final String[] CREDITS = { "Ada Quill", "Bram Ostler", "Cora Venn", "Dex Harlow",
			"Elin Marsh", "Fenn Calloway", "Gita Thorne", "Hal Bixby", "Ines Varga", "Jory Pike",
			"Kaito Mori", "Lena Frost", "Milo Dunst", "Nora Quade", "Otis Wren", "Pia Landry",
			"Quinn Harte", "Rafe Ellery", "Sable Knox", "Tess Morrow", "Uma Fairlie", "Pop!", "Vance Holloway",
			"Wynn Castel", "Xena Brook", "Yara Lindqvist", "Zeke Ambler", "Alba Thistle", "Bo Kestrel",
			"Cal Northway" };

	/**
	 * The index of the next credit to be displayed
	 */
	private static int nextCredit = 0;

	/**
	 * A dummy frame
	 */
	protected Frame frame = new Frame();

	/**
	 * The handler to process an escape key.
	 */
	private final EscapeHandler callback;

	/**
	 * The width of the border
	 */
	protected int thickness;

	/**
	 *  Creates an overlay and returns a reference to the newly created object.
	 * 
	 * @param overlayMode  the kind of the overlay.
	 * @param rect the size and the position of the window.
	 * @param thickness the border thichness
	 * @param onEscape a callback to be notified of escape presses.
	 * @param clipBounds clipping bounds 
	 * @param hints window size hints 
	 * @param title window title
	 * @return Overlay a newly created object or null.
	 */
	public static Overlay create(final int overlayMode, final Rectangle rect, final int thickness,
			final EscapeHandler onEscape, final Rectangle clipBounds, final WindowSizeHints hints, String title) {

		switch (overlayMode) {
			case MODE_NONE:
				// A base overlay with no callback and zero thickness: escape is ignored and every
				// hook does nothing.
				return new Overlay(null, 0);
			case MODE_BORDER:
				return new BorderOverlay(rect, thickness, onEscape, clipBounds);
			case MODE_BRANDING:
				// Branding replaces any title passed in. nextCredit is static, so successive
				// branding overlays share one rotation.
				title = "Brought to you by " + CREDITS[nextCredit];
				// Wraps to the first entry after the last one.
				nextCredit = (nextCredit + 1) % CREDITS.length;
				// Fall through
			case MODE_RESERVED:
				return new TitleOverlay(rect, thickness, onEscape, clipBounds, hints, title);
			default:
				// Unknown modes yield null, so callers must check the result.
				return null;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param onEscape
	 *            a callback to be notified of escape presses.
	 * @param thickness
	 *            the width of the border
	 */
	protected Overlay(final EscapeHandler onEscape, final int thickness) {
		// A null callback is allowed; keyPressed then ignores escape.
		this.callback = onEscape;
		this.thickness = thickness;
	}

	/**
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	public void keyPressed(final KeyEvent e) {
		// Only the escape key reaches the callback; every other key is dropped.
		if ((this.callback != null) && (e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
			this.callback.onEscape();
		}
	}

	/**
	 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
	 */
	public void keyReleased(final KeyEvent e) {
		// Do nothing
	}

	/**
	 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
	 */
	public void keyTyped(final KeyEvent e) {
		// Do nothing
	}

	/**
	 * Indicates that the overlay decorations are being shown or hidden.
	 * 
	 * @param visible
	 *            true if the overlay is being shown onscreen, false otherwise.
	 */
	public void setShown(final boolean visible) {
		// Do nothing
	}

	/**
	 * Close this overlay, freeing any resources.
	 */
	public void close() {
		// Do nothing
	}

	/**
	 * Indicates that the region of the application is changing.
	 * 
	 * @param rect
	 *            the new position of the application.
	 */
	public void setRegion(final Rectangle rect) {
		// Do nothing
	}
}
