package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * One side of a border overlay, filled with the checkerboard tile and hidden whenever clipping
 * leaves it empty.
 */
class TiledWindow extends Window {

    private final BorderOverlay overlay;

    private boolean clipped;

    private boolean wantVisible;

    private final Rectangle clipBounds;

    private Dimension maxSize;

    public TiledWindow(final BorderOverlay overlay, final Frame owner, final Rectangle clipBounds) {
        super(owner);
        this.overlay = overlay;
        clipped = false;
        wantVisible = false;
        maxSize = new Dimension(1, 1);
        this.clipBounds = clipBounds;
        addKeyListener(overlay);
    }

    public Dimension getMinimumSize() {
        return BorderOverlay.getMinSize();
    }

    public Dimension getMaximumSize() {
        return maxSize;
    }

    public Dimension getPreferredSize() {
        return maxSize;
    }

    /**
     * Keeps the preferred and maximum size equal to the size last requested.
     */
    public void setSize(final int width, final int height) {
        maxSize.width = width;
        maxSize.height = height;
        super.setSize(width, height);
    }

    /**
     * Remembers the requested visibility, so it can be restored when the window stops being
     * clipped.
     */
    public void setVisible(final boolean flag) {
        wantVisible = flag;
        super.setVisible(flag && !clipped);
    }

    private void applyBounds(final int x, final int y, final int width, final int height) {
        Rectangle bounds = new Rectangle(x, y, width, height);

        if (clipBounds != null) {
            // Example: bounds (0,0,10,10) clipped by (5,5,20,20) give (5,5,5,5); an empty
            // intersection hides the window.
            bounds = bounds.intersection(clipBounds);
        }

        if (bounds.width <= 0 || bounds.height <= 0) {
            super.setVisible(false);
            clipped = true;
        } else {
            setBounds(bounds);
            clipped = false;
            super.setVisible(wantVisible);
        }
    }

    /**
     * Tiles an 8x8 image across the window; partial tiles at the edges are clipped by the graphics
     * context.
     */
    public void paint(final Graphics gc) {

        final Dimension size = getSize();

        // the tile image is 8x8 pixels
        for (int y = 0; y < size.height; y += 8) {
            for (int x = 0; x < size.width; x += 8) {
                gc.drawImage(BorderOverlay.getTile(), x, y, null);
            }
        }
    }

    public void update(final Graphics gc) {
        paint(gc);
    }

    static void applyBounds(final TiledWindow tiledWindow, final int x, final int y, final int width, final int height) {
        tiledWindow.applyBounds(x, y, width, height);
    }
}
