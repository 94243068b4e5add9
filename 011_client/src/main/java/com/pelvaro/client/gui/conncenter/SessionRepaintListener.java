package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.SeamlessDriver;
import com.pelvaro.client.session.SessionListener;

/**
 * Repaints the grid when a session connects or updates; the other callbacks do nothing, and no
 * session is ever reported as blocked.
 */
class SessionRepaintListener implements SessionListener {
    private final ConnectionCenterPanel connectionCenter;

    SessionRepaintListener(final ConnectionCenterPanel connectionCenter) {
        this.connectionCenter = connectionCenter;
    }

    public void onSessionConnecting(SeamlessDriver nsd) {
    }

    public void onSessionConnected(SeamlessDriver nsd) {
        connectionCenter.getGrid().repaint();
    }

    public void onSessionUpdated(SeamlessDriver nsd) {
        connectionCenter.getGrid().repaint();
    }

    public void onSessionClosing(SeamlessDriver nsd) {
    }

    public boolean isSessionBlocked(SeamlessDriver nsd) {
        return false;
    }
}
