/*
 * Enables the Connection Center's action buttons to match the tree selection, so only actions
 * valid for the selected node can be pressed.
 */
package com.pelvaro.client.Ui.conncenter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionListener implements ItemListener
{
    private final ConnectionCenterPanel panel;

    SelectionListener(ConnectionCenterPanel p)
    {
        panel = p;
    }

    public void itemStateChanged(ItemEvent e)
    {
        // Events with any other ID are ignored.
        if (e.getID() == ItemEvent.ITEM_STATE_CHANGED)
        {
            Object item = e.getItem();
            switch (e.getStateChange())
            {
            case ItemEvent.SELECTED:
                if (item instanceof ProfileNode)
                {
                    ProfileNode node = (ProfileNode) item;
                    if (node.isActive())
                    {
                        // Active connection: disconnect, full screen, properties and logoff, but
                        // not terminate.
                        ConnectionCenterPanel.applyButtonState(panel,
                                true, true, true, true, false);
                    }
                    else
                    {
                        // Inactive connection: only disconnect and properties.
                        ConnectionCenterPanel.applyButtonState(panel,
                                true, false, true, false, false);
                    }
                }
                else if (item instanceof SessionNode)
                {
                    // A session window node allows only terminate.
                    ConnectionCenterPanel.applyButtonState(panel, false, false, false, false, true);
                }
                else
                {
                    // nothing was selected that we recognize.
                    ConnectionCenterPanel.applyButtonState(panel, false, false, false, false, false);
                }
                break;

            case ItemEvent.DESELECTED:
                // Deselection disables all five until another SELECTED event arrives.
                ConnectionCenterPanel.applyButtonState(panel, false, false, false, false, false);
                break;
            }
        }
    }

} // end of SelectionListener
