/*
 * Runnable whose run closes the Overlay it was given at construction, so the close can be
 * scheduled as a task.
 */
package com.pelvaro.client.module.vd.twi.impl;

class DragEndTask implements Runnable {

    private final SeamlessWindowManager owner;
    private final Overlay overlay;

    DragEndTask(SeamlessWindowManager owner, Overlay overlay) {
        this.owner = owner;
        this.overlay = overlay;
    }

    public void run() {
        overlay.close();
    }

}
