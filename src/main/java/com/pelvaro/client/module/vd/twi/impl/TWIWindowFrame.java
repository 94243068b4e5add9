/*
 * An AWT Frame that holds itself to the bounds last given to setFrameBounds. As its own component
 * listener, it moves or resizes itself back whenever the window ends up elsewhere. Minimum,
 * maximum and preferred sizes are all one shared 1 by 1 Dimension, so layout requests never drive
 * its size. Input method requests are created on first use, and removing a key listener also
 * detaches the frame from its input context.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.util.ComponentInputMethodRequests;
import com.pelvaro.client.util.Restorable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;

class TWIWindowFrame extends Frame implements WindowGroup, ComponentListener, Restorable {

    /**
     * Requested position and size; setFrameBounds writes it and the listener methods restore it.
     */
    private final Rectangle bounds;
    private final Dimension size;
    private final DecoratedSeamlessWindow owner;
    private volatile InputMethodRequests inputMethodRequests;

    public TWIWindowFrame(DecoratedSeamlessWindow owner) {
        this.owner = owner;
        this.bounds = new Rectangle();
        this.size = new Dimension(1, 1);
        addComponentListener(this);
    }

    public void setFrameBounds(int x, int y, int width, int height) {
        bounds.setBounds(x, y, width, height);
        setBounds(bounds);
    }

    public Dimension getMinimumSize() {
        return size;
    }

    public Dimension getMaximumSize() {
        return size;
    }

    public Dimension getPreferredSize() {
        return size;
    }

    public void componentHidden(ComponentEvent event) {
    }

    public void componentMoved(ComponentEvent event) {
        Point location = getLocation();
        // Keep the window at the requested location.
        if (location.x != bounds.x || location.y != bounds.y)
            setLocation(bounds.x, bounds.y);
    }

    public void componentResized(ComponentEvent event) {
        Dimension size = getSize();
        // Keep the window at the requested size.
        if (size.width != bounds.width || size.height != bounds.height) {
            setSize(bounds.width, bounds.height);
            // Copies back the size actually applied. If the window cannot take the requested size,
            // the next resize event then finds a match and stops instead of retrying.
            bounds.setSize(getSize());
        }
    }

    public void componentShown(ComponentEvent event) {
    }

    public Component getComponent() {
        return this;
    }

    public Window getWindow() {
        return this;
    }

    public InputMethodRequests getInputMethodRequests() {
        // Created on the first request and reused afterwards.
        if (inputMethodRequests == null) {
            inputMethodRequests = new ComponentInputMethodRequests(this);
        }
        return inputMethodRequests;
    }

    public void removeKeyListener(KeyListener listener) {
        super.removeKeyListener(listener);
        InputContext inputContext = getInputContext();
        if (inputContext != null) {
            inputContext.removeNotify(this);
        }
    }

}
