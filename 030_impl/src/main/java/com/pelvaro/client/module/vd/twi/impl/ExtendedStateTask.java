package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Frame;
import java.util.TimerTask;

/**
 * Same as IconStateTask, but for the host's frame, using the extended-state API.
 */
class ExtendedStateTask extends TimerTask {

    private final SeamlessWindowHost host;
    
    ExtendedStateTask(final SeamlessWindowHost host) {
        this.host = host;
    }

    public void run() {
        final Frame frame = SeamlessWindowHost.getFrame(host);
        if (frame != null) {
            final int nextState = SeamlessWindowHost.isIconified(host) ? Frame.ICONIFIED : Frame.NORMAL;
            // Compares the whole extended state, so a maximized frame that should be NORMAL is
            // reset to NORMAL.
            if (frame.getExtendedState() != nextState) {
                frame.setExtendedState(nextState);
            }
        }
    }

}
