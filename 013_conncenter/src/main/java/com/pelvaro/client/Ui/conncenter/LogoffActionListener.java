/*
 * Logs off the session behind the selected tree node after the user confirms a warning that names
 * that node.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.IcaSession;
import com.pelvaro.client.session.SessionAbortedException;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

class LogoffActionListener implements ActionListener {

    private final ConnectionCenterPanel panel;

    LogoffActionListener(ConnectionCenterPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        TreeNode node = panel.tree.getSelectedNode();
        if (node instanceof SessionNode) {
            SessionNode sessionNode = (SessionNode) node;
            IcaSession session = sessionNode.getSession();
            // Only a full-screen session node with a session attached is logged off; any other
            // selection, including none, makes the press do nothing.
            if (sessionNode.isFullScreen() && session != null) {
                // warn user on logoff
                String title = node.getLabel();
                String message = MessageFormat.format(panel.strings.getString("LOGOFF_WARNING"), node.getLabel());
                // The node label fills argument 0 of the LOGOFF_WARNING pattern and is also the
                // dialog title; declining leaves the session alone.
                if (panel.host.confirm(title, message)) {
                    try {
                        // Either session exception ends the handler quietly and no message is
                        // shown.
                        session.logoff();
                    } catch (SessionAbortedException dd) {
                    } catch (SessionException ne) {
                    }
                }
            }
        }
    }
}
