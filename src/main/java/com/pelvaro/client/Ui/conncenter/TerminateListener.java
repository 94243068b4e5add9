/*
 * Handles the Terminate button: for a selected SessionNode with a window, it asks for confirmation
 * and then terminates that window. Any other selection, or none, does nothing.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionWindow;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.text.MessageFormat;

class TerminateListener implements java.awt.event.ActionListener
{
    private final ConnectionCenterPanel panel;

    TerminateListener(ConnectionCenterPanel p)
    {
        panel = p;
    }

    public void actionPerformed(java.awt.event.ActionEvent e)
    {
        TreeNode n = panel.connectionTree.getSelectedNode();
        if (n != null && n instanceof SessionNode)
        {
            SessionWindow s = ((SessionNode) n).getSession();
            if (s != null)
            {
                String application = n.getText();
                // TERMINATE_WARNING is a MessageFormat pattern whose {0} gets the node text, which
                // also titles the dialog.
                String text = panel.labels.getString("TERMINATE_WARNING");
                Object[] args = new Object[] {n.getText()};
                text = MessageFormat.format(text, args);
                if (panel.confirmer.confirm(application, text))
                {
                    s.terminate();
                }
            }
        }
    }
} // end of TerminateListener class
