package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.WindowProvider;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Owned window that fills its area with a Painter; a null painter leaves it unpainted.
 */
class PainterWindow extends Window implements WindowHost, ComponentListener, WindowProvider {

    private Painter painter;

    public PainterWindow(final Frame owner, final Painter painter) {
        super(owner);
        this.painter = painter;
        addComponentListener(this);
    }

    public void paint(final Graphics g) {
        if (painter != null) {
            final Rectangle bounds = getBounds();
            painter.paint(g, bounds);
        }
    }

    public void setPainter(final Painter painter) {
        this.painter = painter;
    }

    /**
     * Skips the default clear before painting, which avoids flicker.
     */
    public void update(final Graphics g) {
        paint(g);
    }

    public void componentHidden(final ComponentEvent ce) {
    }

    /**
     * Repaints on move as well as resize, because painting depends on the window's screen bounds.
     */
    public void componentMoved(final ComponentEvent ce) {
        repaint();
    }

    public void componentResized(final ComponentEvent ce) {
        repaint();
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
