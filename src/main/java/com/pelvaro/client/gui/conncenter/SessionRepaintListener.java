/*
 * Repaints the connection center's tree when a session's display is hidden or minimized; the other
 * display callbacks do nothing.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.DisplayStateListener;
import com.pelvaro.client.session.SessionEvent;

class SessionRepaintListener implements DisplayStateListener {
    private final ConnectionCenterPanel connectionCenter;

    SessionRepaintListener(final ConnectionCenterPanel connectionCenter) {
        this.connectionCenter = connectionCenter;
    }

    public void onDisplayInitialized(SessionEvent event) {
    }

    public void onDisplayHidden(SessionEvent event) {
        ConnectionCenterPanel.getTree(connectionCenter).repaint();
    }

    public void onDisplayMinimized(SessionEvent event) {
        ConnectionCenterPanel.getTree(connectionCenter).repaint();
    }

    public void onDisplayRestored(SessionEvent event) {
    }

    /**
     * Returns false for every event.
     */
    public boolean isDisplayAccepting(SessionEvent event) {
        return false;
    }
}
