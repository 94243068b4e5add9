/*
 * A timer task that copies the owner's iconified flag onto the outer frame's state, as ICONIFIED
 * or NORMAL, and skips the call when no frame exists.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Frame;
import java.util.TimerTask;

class MinimizeStateTask extends TimerTask {

    private final DecoratedSeamlessWindow owner;

    MinimizeStateTask(DecoratedSeamlessWindow owner) {
        this.owner = owner;
    }

    public void run() {
        Frame f = DecoratedSeamlessWindow.getOuterWindow(owner);
        if (f != null) {
            int state = DecoratedSeamlessWindow.isIconified(owner)
                    ? Frame.ICONIFIED
                    : Frame.NORMAL;
            // Writes only on a mismatch, so repeated runs cause no redundant state changes.
            if (f.getState() != state) {
                f.setState(state);
            }
        }
    }
}
