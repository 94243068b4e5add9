/*
 * An owned window tiled with the shared stipple image. Its bounds are clipped against a fixed
 * rectangle, and it hides itself while the clipped area is empty. It remembers whether a caller
 * asked for it to be visible, so it can show again once the area is non-empty.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;

class ClipWindow extends Window {

    public ClipWindow(BorderOverlay belt, Frame owner, Rectangle caption) {
        super(owner);
        this.owner = belt;

        hidden = false;
        visibleRequested = false;

        // One Dimension object serves as both preferred and maximum size, so setSize updates both
        // at once.
        size = new Dimension(1, 1);
        clipRect = caption;
        addKeyListener(belt);
    }

    public Dimension getMinimumSize() {
        return BorderOverlay.getMinimumSize();
    }

    public Dimension getMaximumSize() {
        return size;
    }

    public Dimension getPreferredSize() {
        return size;
    }

    public void setSize(int x, int y) {
        size.width = x;
        size.height = y;
        super.setSize(x, y);
    }

    /**
     * The window is shown only when requested and not hidden by clipping; the request is kept so
     * applyBounds can restore it later.
     */
    public void setVisible(boolean requestedVisible) {
        visibleRequested = requestedVisible;
        super.setVisible(requestedVisible && !hidden);
    }

    /**
     * The last two arguments become width and height. Example: (0,0,100,50) clipped by
     * (80,0,40,40) gives (80,0,20,40), which is shown; a clip rectangle that does not overlap
     * gives a non-positive width, which hides the window.
     */
    private void applyBounds(int x, int y, int x2, int y2) {
        Rectangle rect = new Rectangle(x, y, x2, y2);
        if (clipRect != null) {
            rect = rect.intersection(clipRect);
        }

        if ((rect.width > 0) && (rect.height > 0)) {
            setBounds(rect);
            hidden = false;
            super.setVisible(visibleRequested);
        } else {
            super.setVisible(false);
            hidden = true;
        }
    }

    public void paint(java.awt.Graphics g) {
        Dimension dim = getSize();
        // Copies of the stipple image are drawn at 8-pixel steps across the current size.
        for (int row = 0; row < dim.height; row += 8) {
            for (int column = 0; column < dim.width; column += 8) {
                g.drawImage(BorderOverlay.getStippleImage(), column, row, null);
            }
        }
    }

    /**
     * Overridden to paint directly, without the default background clear.
     */
    public void update(java.awt.Graphics g) {
        paint(g);
    }

    static void applyBoundsTo(ClipWindow cw, int x, int y, int x2, int y2) {
        cw.applyBounds(x, y, x2, y2);
    }
    private final Rectangle clipRect;
    private boolean hidden;
    private boolean visibleRequested;
    private Dimension size;
    private final BorderOverlay owner;
}
