/*
 * Redraws the connection tree whenever a session closes or disconnects so its nodes show the
 * change; an opened session causes no redraw.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.ConnectionEvent;
import com.pelvaro.client.session.ConnectionListener;

class SessionEventListener implements ConnectionListener {

    private final ConnectionCenterPanel panel;

    SessionEventListener(ConnectionCenterPanel panel) {
        this.panel = panel;
    }

    public void onSessionOpened(ConnectionEvent e) {
    }

    public void onSessionClosed(ConnectionEvent e) {
        panel.tree.refresh();
    }

    public void onSessionDisconnected(ConnectionEvent e) {
        panel.tree.refresh();
    }
}
