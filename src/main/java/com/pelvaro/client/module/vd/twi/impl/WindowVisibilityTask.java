package com.pelvaro.client.module.vd.twi.impl;

class WindowVisibilityTask implements Runnable {

    private final SeamlessWindowManager owner;

    WindowVisibilityTask(SeamlessWindowManager owner) {
        this.owner = owner;
    }

    /**
     * Turns drag on for the owner when run; this task never turns it off.
     */
    public void run() {
        SeamlessWindowManager.setDragActive(owner, true);
    }

}
