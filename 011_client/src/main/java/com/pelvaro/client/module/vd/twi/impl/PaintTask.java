/*
 * Runs a deferred paint of one window with a Graphics that the task owns. The paint is skipped
 * when the window is no longer visible, but the Graphics is disposed either way, so each task
 * serves a single run.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Graphics;
import java.awt.Window;

class PaintTask implements Runnable {
    Window window;
    Graphics graphics;
    private final TwiWindow2 owner;

    PaintTask(TwiWindow2 owner, Graphics graphics, Window window) {
        this.owner = owner;
        this.graphics = graphics;
        this.window = window;
    }

    public void run() {
        if (this.window.isVisible()) {
            TwiWindow2.paintWindowOf(this.owner, this.graphics, this.window);
        }
        this.graphics.dispose();
    }
}
