package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.WindowProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Frame pinned to the bounds set through setFixedBounds; any move or resize from elsewhere is
 * undone in the listener.
 */
class FixedFrame extends Frame implements WindowHost, ComponentListener, WindowProvider {

    private final Rectangle bounds;

    private final Dimension fixedSize;

    public FixedFrame() {
        bounds = new Rectangle();
        // Reports a 1x1 size to layout, so pack or a parent layout does not grow the frame.
        fixedSize = new Dimension(1, 1);
        addComponentListener(this);
    }

    public void setFixedBounds(final int x, final int y, final int width, final int height) {
        bounds.setBounds(x, y, width, height);
        setBounds(bounds);
    }

    public Dimension getMinimumSize() {
        return fixedSize;
    }

    public Dimension getMaximumSize() {
        return fixedSize;
    }

    public Dimension getPreferredSize() {
        return fixedSize;
    }

    public void componentHidden(final ComponentEvent ce) {
    }

    /**
     * Only resets the location when it differs, so the setLocation it triggers does not loop
     * forever.
     */
    public void componentMoved(final ComponentEvent ce) {
        final Point currentLocation = getLocation();
        if (currentLocation.x != bounds.x || currentLocation.y != bounds.y) {
            setLocation(bounds.x, bounds.y);
        }
    }

    public void componentResized(final ComponentEvent ce) {
        final Dimension currentSize = getSize();
        if (currentSize.width != bounds.width || currentSize.height != bounds.height) {
            setSize(bounds.width, bounds.height);
            // Stores the size the frame actually took, in case the platform does not allow the
            // requested size; this stops endless correction.
            bounds.setSize(getSize());
        }
    }

    public void componentShown(final ComponentEvent ce) {
    }

    public Component asComponent() {
        return this;
    }

    public Window asWindow() {
        return this;
    }
}
