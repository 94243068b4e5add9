package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Frame;
import java.util.TimerTask;

/**
 * Timer task that brings the frame's AWT state in line with the session's iconified state.
 */
class IconStateTask extends TimerTask {

    private final SeamlessSession session;

    IconStateTask(final SeamlessSession session) {
        this.session = session;
    }

    public void run() {
        final Frame frame = session.frame;
        if (frame != null) {
            final int nextState = SeamlessSession.isIconified(session) ? Frame.ICONIFIED : Frame.NORMAL;
            // Sets the state only when it differs, so repeated runs cause no redundant state
            // change.
            if (frame.getState() != nextState) {
                frame.setState(nextState);
            }
        }
    }
}
