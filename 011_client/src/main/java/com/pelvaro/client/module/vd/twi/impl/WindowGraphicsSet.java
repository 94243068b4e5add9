/*
 * Groups the Graphics of all managed windows, so drawing and events aimed at the session screen
 * reach each window. snapshot builds a new set with one translated Graphics per window, taken
 * while holding the window manager's lock. forwardEvent passes an event to the session display
 * once for each target in the set, and applyCursor sets one cursor on every window.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.gui.DisplayWindow;
import com.pelvaro.client.session.ui.CompositeGraphics;
import com.pelvaro.client.session.ui.GraphicsOutput;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;

class WindowGraphicsSet extends CompositeGraphics {
    private final WindowManager source;

    public WindowGraphicsSet(WindowManager source) {
        this.source = source;
    }

    private WindowGraphicsSet(WindowManager source, Graphics[] generators) {
        super(generators);
        this.source = source;
    }

    public GraphicsOutput snapshot() {
        synchronized (this.source) {
            Graphics[] generators = new Graphics[WindowManager.getWindowsOf(this.source).count()];
            int i = 0;
            Enumeration e = WindowManager.getWindowsOf(this.source).elements();
            while (e.hasMoreElements()) {
                TwiWindow window = (TwiWindow) e.nextElement();
                generators[i] = window.getGraphics();
                // A window without a Graphics leaves a null slot, so later entries keep their
                // positions.
                if (generators[i] != null) {
                    Point pos = window.getLocation();
                    // Example: a window at (300,200) with the screen origin at (100,50) gets
                    // translate(-200,-150), so drawing at screen point (200,150) lands on the
                    // window's top-left corner.
                    generators[i].translate(-(pos.x - WindowManager.getScreenBoundsOf(this.source).x), -(pos.y - WindowManager.getScreenBoundsOf(this.source).y));
                }
                i++;
            }
            return new WindowGraphicsSet(this.source, generators);
        }
    }

    public synchronized void forwardEvent(int keysym, int down, int orx, int ory, int imask, int unicodestatus) {
        DisplayWindow window;
        // Does nothing when the session or its display is missing.
        if (WindowManager.getSessionOf(this.source) != null && (window = WindowManager.getSessionOf(this.source).getDisplay()) != null) {
            for (int i = 0; i < this.targets.length; i++) {
                window.forward(this.targets[i], keysym, down, orx, ory, imask, unicodestatus);
            }
        }
    }

    public void applyCursor(Cursor cursor) {
        synchronized (this.source) {
            Enumeration e = WindowManager.getWindowsOf(this.source).elements();
            while (e.hasMoreElements()) {
                ((TwiWindow) e.nextElement()).setCursor(cursor);
            }
        }
    }
}
