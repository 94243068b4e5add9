package com.pelvaro.client.module.vd.twi.impl;

class CallbackTask implements Runnable {

    private final SeamlessWindowManager owner;
    private final Overlay task;

    CallbackTask(SeamlessWindowManager owner, Overlay task) {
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
