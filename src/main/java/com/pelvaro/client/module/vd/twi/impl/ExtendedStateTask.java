/*
 * A timer task that copies the owner's iconified flag onto the outer frame's extended state, as
 * ICONIFIED or NORMAL, and skips the call when no frame exists.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Frame;
import java.util.TimerTask;

class ExtendedStateTask extends TimerTask {

    private final UndecoratedSeamlessWindow owner;

    ExtendedStateTask(UndecoratedSeamlessWindow owner) {
        this.owner = owner;
    }

    public void run() {
        Frame f = UndecoratedSeamlessWindow.getOuterWindow(owner);
        if (f != null) {
            int extendedState =
                       UndecoratedSeamlessWindow.isIconified(owner)
                    ? Frame.ICONIFIED
                    : Frame.NORMAL;
            // Writes only on a mismatch, so repeated runs leave a frame already in that state
            // untouched.
            if (f.getExtendedState() != extendedState) {
                f.setExtendedState(extendedState);
            }
        }
    }
}
