package com.pelvaro.client.module.vd.twi.impl;

class DragEndTask implements Runnable {

    private final SeamlessWindowManager owner;
    private final Overlay task;

    DragEndTask(SeamlessWindowManager owner, Overlay task) {
        this.owner = owner;
        this.task = task;
    }

    /**
     * Each run closes the overlay given at construction.
     */
    public void run() {
        task.close();
    }

}
