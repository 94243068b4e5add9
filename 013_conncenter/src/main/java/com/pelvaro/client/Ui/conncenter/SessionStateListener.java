/*
 * Places one session's node in the tree according to that session's state events. State 3 inserts
 * it as the root's first child and shows it, state 0 removes it, and any other state is ignored.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionListener;
import com.pelvaro.client.session.SessionStateEvent;

class SessionStateListener implements SessionListener {

    private final SessionNode item;
    private final ConnectionCenterPanel panel;

    SessionStateListener(ConnectionCenterPanel panel, SessionNode item) {
        this.panel = panel;
        this.item = item;
    }

    public void onSessionEvent(SessionStateEvent event) {
        switch (event.getState()) {
            // remove item
            case 0:
                panel.tree.removeNode(item);
                break;
            // add item under the root
            case 3:
                panel.tree.addNode(item, panel.tree.getRoot(), 0);
                panel.tree.showNode(item);
                break;
            default:
                break;
        }
    }
}
