/*
 * Maps the tree selection to the enabled state of the five control buttons, passed in the order
 * disconnect, fullscreen, properties, logoff, terminate.
 */
package com.pelvaro.client.Ui.conncenter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class TreeItemListener implements ItemListener {

    private final ConnectionCenterPanel panel;

    TreeItemListener(ConnectionCenterPanel panel) {
        this.panel = panel;
    }

    public void itemStateChanged(ItemEvent event) {
        // Item events with any other ID are ignored.
        if (event.getID() == ItemEvent.ITEM_STATE_CHANGED) {
            Object target = event.getItem();
            switch (event.getStateChange()) {
                case ItemEvent.SELECTED:
                    // session or application items
                    if (target instanceof SessionNode) {
                        // A full-screen session enables every button except terminate, while any
                        // other session enables only disconnect and properties.
                        if (((SessionNode) target).isFullScreen())
                            // fullscreen connection
                            ConnectionCenterPanel.setButtonsStates(panel, true, true, true, true, false);
                        else
                            // other connection
                            ConnectionCenterPanel.setButtonsStates(panel, true, false, true, false, false);
                    } else if (target instanceof ApplicationNode) {
                        // application may be terminated
                        ConnectionCenterPanel.setButtonsStates(panel, false, false, false, false, true);
                    } else {
                        // Any other selected node, such as the root, disables every button.
                        ConnectionCenterPanel.setButtonsStates(panel, false, false, false, false, false);
                    }
                    break;
                // Deselection disables all five buttons, so none stays enabled after the selection
                // is cleared.
                case ItemEvent.DESELECTED:
                    ConnectionCenterPanel.setButtonsStates(panel, false, false, false, false, false);
                    break;
            }
        }
    }
}
