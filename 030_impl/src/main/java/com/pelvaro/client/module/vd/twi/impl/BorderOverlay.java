package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Draws a checkerboard border as four separate windows around the desired bounds, so the inside
 * stays uncovered.
 */
class BorderOverlay extends Overlay {
    
    private static final int BORDER_COUNT = 4;

    private static final int TOP = 0;

    private static final int BOTTOM = 1;

    private static final int LEFT = 2;

    private static final int RIGHT = 3;

    private static final int TILE_WIDTH = 8;

    private static final int TILE_HEIGHT = 8;

    private TiledWindow borders[];

    private Point origin;

    private static Image tile;

    private static final Dimension MIN_SIZE = new Dimension(1, 1);

    public BorderOverlay(
            final Rectangle bounds,
            final int borderWidth,
            final EscapeListener escapeListener,
            final Rectangle clipBounds) {

        super(escapeListener, borderWidth);
        borders = new TiledWindow[BORDER_COUNT];
        origin = new Point();
        // The tile is shared by all instances and built once. Building it is not synchronized.
        if (tile == null) {
            final byte[] reds = { (byte)0, (byte)0xff };
            final byte[] greens = reds;
            final byte[] blues = reds;

            // A 1-bit, 2-entry palette: index 0 is black and index 1 is white.
            final IndexColorModel cm = new IndexColorModel(1, 2, reds, greens, blues);

            // checkerboard pattern
            final byte[] pixels = new byte[TILE_WIDTH * TILE_HEIGHT];
            for (int y = 0; y < TILE_HEIGHT; y++) {
                for (int x = 0; x < TILE_WIDTH; x++) {
                    int index = x + (y * TILE_WIDTH);
                    // The lowest bit of x XOR y alternates between neighbouring pixels, which
                    // gives the checkerboard.
                    pixels[index] = (byte) (((x ^ y) & 0x01));
                }
            }
            
            tile = frame.createImage(new MemoryImageSource(TILE_WIDTH, TILE_HEIGHT, cm, pixels, 0, TILE_WIDTH));
        }
        
        for (int i = TOP; i < BORDER_COUNT; i++) {
            borders[i] = new TiledWindow(this, frame, clipBounds);
        }
        
        // Needs borders to be filled first; this sets each window's bounds and clipping.
        updateBounds(bounds);
    }
    
    public void setShown(final boolean shown) {
        if (borders != null) {
            for (int i = TOP; i < BORDER_COUNT; i++) {
                borders[i].setVisible(shown);
            }
        }
    }
    
    /**
     * Sets borders to null, so later calls to setShown and updateBounds do nothing.
     */
    public void dismiss() {
        if (borders != null) {
            for (int i = TOP; i < BORDER_COUNT; i++) {
                borders[i].setVisible(false);
                borders[i].dispose();
                borders[i] = null;
            }
    
            borders = null;
        }
    }

    public void updateBounds(final Rectangle desiredBounds) {
        if (borders != null) {

            origin.setLocation(desiredBounds.x, desiredBounds.y);

            // Example: bounds (0,0,100,50) with width 2 give a left and right side of height 46,
            // starting at y=2.
            final int innerMinY = desiredBounds.y + borderWidth;
            final int innerMaxY = desiredBounds.y + desiredBounds.height - borderWidth;
            final int innerMaxX = desiredBounds.x + desiredBounds.width - borderWidth;
            final int innerHeight = innerMaxY - innerMinY;

            // Top and bottom use the full width, so the corners belong to them and the sides fit
            // between.
            TiledWindow.applyBounds(
                    borders[TOP],
                    desiredBounds.x,
                    desiredBounds.y,
                    desiredBounds.width,
                    borderWidth);

            TiledWindow.applyBounds(
                    borders[BOTTOM],
                    desiredBounds.x,
                    innerMaxY,
                    desiredBounds.width,
                    borderWidth);

            TiledWindow.applyBounds(
                    borders[LEFT],
                    desiredBounds.x,
                    innerMinY,
                    borderWidth,
                    innerHeight);

            TiledWindow.applyBounds(
                    borders[RIGHT],
                    innerMaxX,
                    innerMinY,
                    borderWidth,
                    innerHeight);

            // Keeps the borders above other windows after each move.
            for (int i = TOP; i < BORDER_COUNT; i++) {
                borders[i].toFront();
            }
        }
    }

    static Dimension getMinSize() {
        return MIN_SIZE;
    }
    
    static Image getTile() {
        return tile;
    }

}
