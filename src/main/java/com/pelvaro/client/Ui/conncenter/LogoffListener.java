/*
 * Handles the Logoff button: after the user confirms, it logs out the session of the selected
 * connection node. Only an active ProfileNode that has a session qualifies; any other selection,
 * or none, does nothing.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.AppLauncherException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.text.MessageFormat;

class LogoffListener implements java.awt.event.ActionListener
{
    private final ConnectionCenterPanel panel;

    LogoffListener(ConnectionCenterPanel p)
    {
        panel = p;
    }

    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        TreeNode n = panel.connectionTree.getSelectedNode();
        if (n instanceof ProfileNode)
        {
            ProfileNode item = (ProfileNode) n;
            SessionManager s = item.getSession();
            if (item.isActive() && s != null)
            {
                String application = n.getText();
                // LOGOFF_WARNING is a MessageFormat pattern whose {0} receives the node text,
                // which also titles the dialog.
                String text = panel.labels.getString("LOGOFF_WARNING");
                
                Object[] args = new Object[] {n.getText()};
                text = MessageFormat.format(text, args);
                if (panel.confirmer.confirm(application, text))
                {
                    try
                    {
                        // Both failures below are dropped without any message to the user.
                        s.logout();
                    }
                    catch (AppLauncherException ignore1)
                    {
                        // ignore
                    }
                    catch (SessionException ignore2)
                    {
                        // ignore
                    }
                }
            }
        }
    }
} // end of LogoffListener class
