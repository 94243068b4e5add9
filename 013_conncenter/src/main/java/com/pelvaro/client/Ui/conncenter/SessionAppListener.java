/*
 * Keeps the application nodes under one session node in step with that session's application
 * events. Tree nodes are matched to applications by identity through findItem.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.ApplicationEvent;
import com.pelvaro.client.session.ApplicationListener;
import com.pelvaro.client.session.SessionApplication;

class SessionAppListener implements ApplicationListener {

    private final SessionNode item;
    private final ConnectionCenterPanel panel;

    SessionAppListener(ConnectionCenterPanel panel, SessionNode item) {
        this.panel = panel;
        this.item = item;
    }

    public void onSessionAction(ApplicationEvent action) {
        SessionApplication app = action.getApplication();
        // add or remove the application item in the tree
        switch (action.getType()) {
            // Type 1 removes the matching node; findItem returns null when no such node exists.
            case 1:
                panel.tree.removeNode(panel.findItem(item, app));
                break;
            case 2:
                panel.tree.refresh();
                break;
            case 4:
                panel.tree.refresh();
                break;
            // Type 5 first drops the node of a non-seamless application, then falls through to
            // type 0, so a seamless one is added if it is absent.
            case 5:
                if (!app.isSeamless()) {
                    // remove the non seamless application if present
                    panel.tree.removeNode(panel.findItem(item, app));
                }
                // note: fall through
            case 0:
                // Only seamless applications get nodes, and the null check avoids a duplicate when
                // an application is reported twice; new nodes go in at index 0 under the session.
                if (app.isSeamless()) {
                    // add application item
                    if (null == panel.findItem(item, app)) {
                        // add to tree under session item
                        ApplicationNode newItem = new ApplicationNode(app);
                        panel.tree.addNode(newItem, item, 0);
                        panel.tree.showNode(newItem);
                    }
                }
                break;
            default:
                break;
        }
    }
}
