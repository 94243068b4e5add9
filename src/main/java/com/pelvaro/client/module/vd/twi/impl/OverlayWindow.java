/*
 * An owned window that paints through a replaceable window manager and skips painting while none
 * is set. It repaints on move and resize. It passes its key listeners, and the requests its input
 * context needs, to the parent's input method support.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;

import com.pelvaro.client.util.ComponentInputMethodRequests;
import com.pelvaro.client.util.Restorable;

class OverlayWindow extends Window implements WindowGroup, ComponentListener, Restorable {

    public OverlayWindow(DecoratedSeamlessWindow parent, Frame owner,
            SeamlessWindowManager wsrRender) {
        super(owner);
        this.parent = parent;
        this.renderer = wsrRender;
        addComponentListener(this);
    }

    public void paint(Graphics g) {
        if (renderer != null) {
            Rectangle rect = getBounds();
            renderer.paint(g, rect);
        }
    }

    /**
     * Passing null makes paint a no-op until a new manager is set.
     */
    public void setRenderer(SeamlessWindowManager wsrRender) {
        this.renderer = wsrRender;
    }

    public void update(java.awt.Graphics g) {
        paint(g);
    }

    public void componentHidden(ComponentEvent e) {
        // no-op
    }

    public void componentMoved(ComponentEvent e) {
        repaint();
    }

    public void componentResized(ComponentEvent e) {
        repaint();
    }

    public void componentShown(ComponentEvent e) {
        // no-op
    }

    public Component getComponent() {
        return this;
    }

    public Window getWindow() {
        return this;
    }

    /**
     * Created on first request and reused afterwards, so input methods see one requests object per
     * window.
     */
    public InputMethodRequests getInputMethodRequests() {
        if (inputMethodRequests == null) {
            inputMethodRequests = new ComponentInputMethodRequests(this);
        }
        return inputMethodRequests;
    }

    /**
     * Removing a listener also detaches this window from its input context, when it has one.
     */
    public void removeKeyListener(KeyListener keyListener) {
        super.removeKeyListener(keyListener);
        InputContext inputContext = getInputContext();
        if (inputContext != null) {
            inputContext.removeNotify(this);
        }
    }

    /**
     * Each added listener is also handed to the parent's input method support, so composed text
     * reaches the same listener.
     */
    public void addKeyListener(KeyListener kl) {
        super.addKeyListener(kl);
        DecoratedSeamlessWindow.getInputMethodSupport(parent)
                .setKeyListener(kl);
    }
    private SeamlessWindowManager renderer;
    private volatile InputMethodRequests inputMethodRequests;
    private final DecoratedSeamlessWindow parent;
}
