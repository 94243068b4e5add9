/*
 * Runnable that repaints a SwingInputFrame with a given Graphics, only when the frame is visible.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Graphics;

/**
 * This class is a task that updates a SwingInputFrame.
 */
class PaintTask implements Runnable {

    private final SwingInputFrame target;

    Graphics graphics;

    PaintTask(final SwingInputFrame target, final Graphics graphics) {
        this.target = target;
        this.graphics = graphics;
    }

    public void run() {
        final SwingInputFrame comp = this.target;
        if (comp.isVisible()) {
            comp.update(this.graphics);
        }
        // Disposed even when the frame is hidden, since the task owns the Graphics it was handed.
        this.graphics.dispose();
    }

}
