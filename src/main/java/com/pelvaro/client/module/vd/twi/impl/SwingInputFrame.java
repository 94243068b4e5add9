/*
 * A Swing frame that paints through the owner's context using its own bounds. It queues repaints
 * on the event queue instead of using Swing's repaint path, and it routes key listeners and input
 * method requests to the owner's input support.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.awt.im.InputMethodRequests;

import javax.swing.JFrame;

import com.pelvaro.client.util.ComponentInputMethodRequests;
import com.pelvaro.client.util.EventQueueInvoker;
import com.pelvaro.client.util.Restorable;

class SwingInputFrame extends JFrame implements WindowGroup, Restorable {

    SwingInputFrame(UndecoratedSeamlessWindow owner) {
        this.owner = owner;
    }

    public InputMethodRequests getInputMethodRequests() {
        // Created on first request and reused afterwards.
        if (inputMethodRequests == null) {
            inputMethodRequests = new ComponentInputMethodRequests(this);
        }
        return inputMethodRequests;
    }

    /**
     * Captures the current Graphics right away and paints later on the event thread; getGraphics
     * returns null when the frame is not displayable.
     */
    public void repaint() {
        EventQueueInvoker.invokeLater(new PaintTask(this,
                this.getGraphics()));
    }

    public void paint(java.awt.Graphics g) {
        Rectangle rect = getBounds();
        UndecoratedSeamlessWindow.getContext(owner)
                .paint(g, rect);
    }

    public void update(java.awt.Graphics g) {
        paint(g);
    }

    public Component getComponent() {
        return this;
    }

    public Window getWindow() {
        return this;
    }

    /**
     * The listener is also handed to the owner's input method support, so composed text reaches
     * the same listener.
     */
    public void addKeyListener(KeyListener kl) {
        super.addKeyListener(kl);
        UndecoratedSeamlessWindow.getInputMethodSupport(owner)
                .setKeyListener(kl);
    }
    private volatile InputMethodRequests inputMethodRequests;
    private final UndecoratedSeamlessWindow owner;
}
