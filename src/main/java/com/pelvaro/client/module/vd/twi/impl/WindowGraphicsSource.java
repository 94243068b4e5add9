/*
 * A graphics surface spread over all seamless windows. createCopy builds one Graphics per window,
 * translated so that desktop coordinates land inside each window. drawAll forwards each region to
 * the session UI's overlay drawing once per Graphics, and applyCursor sets a cursor on every
 * window. Walks over the window map lock the owner, so the map's size and contents stay consistent
 * during a walk.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.Ui.DisplayCanvas;
import com.pelvaro.client.session.ui.GraphicsSurface;
import com.pelvaro.client.session.ui.Surface;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;

class WindowGraphicsSource extends GraphicsSurface {

    private final SeamlessWindowManager owner;

    public WindowGraphicsSource(SeamlessWindowManager owner) {
        super();
        this.owner = owner;
    }

    private WindowGraphicsSource(SeamlessWindowManager owner,
                                 Graphics[] graphics) {
        super(graphics);
        this.owner = owner;
    }

    /**
     * The array is sized from the map while the owner's lock is held, so the enumeration fills it
     * exactly. Windows without graphics leave null entries.
     */
    public Surface createCopy() {
        synchronized (owner) {
            int length = SeamlessWindowManager.getWindowMap(owner).size();
            Graphics[] g = new Graphics[length];
            int i = 0;
            for (Enumeration e = SeamlessWindowManager.getWindowMap(owner).elements();
                    e.hasMoreElements(); i++) {
                TwiWindow w = (TwiWindow) e.nextElement();
                g[i] = w.getGraphics();
                if (g[i] != null) {
                    Point off = w.getPeerOffset();
                    // Example: a peer offset of (300,200) with the desktop origin at (0,0)
                    // translates by (-300,-200), so desktop point (310,205) draws at (10,5).
                    g[i].translate(
                            -(off.x - SeamlessWindowManager.getDesktopBoundsOf(owner).x),
                            -(off.y - SeamlessWindowManager.getDesktopBoundsOf(owner).y));
                }
            }
            return new WindowGraphicsSource(owner, g);
        }
    }

    /**
     * Locks this surface rather than the owner. Drawing is skipped when there is no session or UI,
     * and null Graphics entries are passed on as they are.
     */
    public synchronized void drawAll(int x, int y, int width,
                                           int height, int dx, int dy) {
        if (SeamlessWindowManager.getSessionOf(owner) != null) {
            DisplayCanvas not =
                                      SeamlessWindowManager.getSessionOf(
                    owner).getUi();
            if (not != null) {
                for (int i = 0; i < graphics.length; i++) {
                    not.drawOverlay(graphics[i], x, y, width,
                                    height, dx, dy);
                }
            }
        }
    }

    /**
     * Locks the owner so the window map cannot change while the cursor is applied to each window.
     */
    public void applyCursor(Cursor curs) {
        synchronized (owner) {
            for (Enumeration e =
                    SeamlessWindowManager.getWindowMap(owner).elements();
                    e.hasMoreElements();) {
                TwiWindow w = (TwiWindow) e.nextElement();
                w.setCursor(curs);
            }
        }
    }
}
