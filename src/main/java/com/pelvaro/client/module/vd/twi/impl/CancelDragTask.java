/*
 * Wraps a SeamlessWindowManager so that the static stopDrag call, passed true, can be handed on as
 * a Runnable.
 */
package com.pelvaro.client.module.vd.twi.impl;

class CancelDragTask implements Runnable {

    private final SeamlessWindowManager owner;

    CancelDragTask(SeamlessWindowManager owner) {
        this.owner = owner;
    }

    /**
     * Cancels the owner's drag when run.
     */
    public void run() {
        SeamlessWindowManager.stopDrag(owner, true);
    }

}
