/*
 * Mirrors a session's seamless windows as SessionNode children of its ProfileNode. Event types 0
 * and 5 add a node for a displayed window, 1 and 5 remove it, and 2 and 4 only mark the tree
 * dirty; other types are ignored.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionWindow;
import com.pelvaro.client.session.SeamlessEvent;
import com.pelvaro.client.session.SeamlessEventListener;

class SessionUpdateListener implements SeamlessEventListener
{
    private final ProfileNode item;
    private final ConnectionCenterPanel panel;

    SessionUpdateListener(ConnectionCenterPanel aPanel, ProfileNode aItem)
    {
        panel = aPanel;
        item = aItem;
    }

    public void dispatchEvent(SeamlessEvent event)
    {
        SessionWindow session = event.getWindow();
        SessionNode child;

        switch (event.getType())
        {

        case 0:
            // The findItem check keeps a single node per window when the add event repeats.
            if (session.isDisplayed() && panel.findItem(item, session) == null)
            {
                child = new SessionNode(session);
                // Inserted at index 0, so the newest window is listed first.
                panel.connectionTree.moveNode(child, item, 0);
                panel.connectionTree.expandAncestors(child);
            }
            break;

        case 1:
            child = panel.findItem(item, session);
            panel.connectionTree.removeNode(child);
            break;

        case 2:
            panel.connectionTree.markDirty();
            break;

        case 4:
            panel.connectionTree.markDirty();
            break;

        // Type 5 follows the window's current display flag: shown windows get a node if missing,
        // and hidden ones lose theirs.
        case 5:
            if (session.isDisplayed())
            {
                if (panel.findItem(item, session) == null)
                {
                    child = new SessionNode(session);
                    panel.connectionTree.moveNode(child, item, 0);
                    panel.connectionTree.expandAncestors(child);
                }
            }
            else
            {
                child = panel.findItem(item, session);
                panel.connectionTree.removeNode(child);
            }
            break;
        }
    }

} // end of SessionUpdateListener
