/*
 * Sends presses and releases on the panel to ConnectionCenterPanel.dispatchMouse. A double press
 * also activates the service of the node under the pointer.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ConnCenterMouseListener extends MouseAdapter {
    private final ConnectionCenterPanel owner;

    ConnCenterMouseListener(ConnectionCenterPanel owner) {
        this.owner = owner;
    }

    public void mousePressed(MouseEvent e) {
        ConnectionCenterPanel.dispatchMouse(owner, e);
        // The press is dispatched before this check either way. A double press over no node (null)
        // does nothing more.
        if (e.getClickCount() == 2) {
            ServiceNode serviceNode = ConnectionCenterPanel.serviceNodeAt(owner, e);
            if (serviceNode != null)
                serviceNode.getService().activate();
        }
    }

    public void mouseReleased(MouseEvent e) {
        ConnectionCenterPanel.dispatchMouse(owner, e);
    }
}
