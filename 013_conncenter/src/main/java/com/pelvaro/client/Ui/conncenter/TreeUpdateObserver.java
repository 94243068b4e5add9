/*
 * Asks the tree to update its nodes each time the observed object notifies, whatever the source or
 * the argument.
 */
package com.pelvaro.client.Ui.conncenter;

import java.util.Observable;
import java.util.Observer;

class TreeUpdateObserver implements Observer {

    private final ConnectionCenterPanel panel;

    TreeUpdateObserver(ConnectionCenterPanel panel) {
        this.panel = panel;
    }

    public void update(Observable observer,
                       Object arg) {
        panel.tree.updateNodes();
    }
}
