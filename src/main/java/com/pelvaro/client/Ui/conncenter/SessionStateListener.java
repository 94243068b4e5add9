/*
 * Moves one connection's ProfileNode in the tree as its session changes state; states other than 0
 * and 3 are ignored.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.StateChange;

class SessionStateListener implements EventHandler
{
    private final ProfileNode item;
    private final ConnectionCenterPanel panel;

    SessionStateListener(ConnectionCenterPanel aPanel, ProfileNode aItem)
    {
        panel = aPanel;
        item = aItem;
    }

    public void onStateChanged(StateChange event)
    {
        switch (event.getState())
        {
        case 0:
            panel.connectionTree.removeNode(item);
            break;

        case 3:
            // Index 0 puts the node first under the root, and expanding its ancestors makes it
            // visible; registerListeners does not insert the node, so this places it.
            panel.connectionTree.moveNode(item, panel.connectionTree.getRoot(), 0);
            panel.connectionTree.expandAncestors(item);
            break;
        }
    }

} // end of SessionStateListener class
