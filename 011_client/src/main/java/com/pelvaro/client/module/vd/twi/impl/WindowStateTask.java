/*
 * Timer job that aligns the owner's frame with its maximized flag: state 1 when maximized and 0
 * otherwise, set only when the state differs, and skipped while there is no frame.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.util.TimerTask;

class WindowStateTask extends TimerTask {
    private final TwiWindow2 owner;

    WindowStateTask(TwiWindow2 owner) {
        this.owner = owner;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        ManagedWindow window = TwiWindow2.getFrame(this.owner);
        if (window != null) {
            int destState = TwiWindow2.isMaximized(this.owner) ? 1 : 0;
            if (window.getExtendedState() != destState) {
                window.setExtendedState(destState);
            }
        }
    }
}
