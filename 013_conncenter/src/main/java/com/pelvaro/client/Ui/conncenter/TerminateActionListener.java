/*
 * Terminates the application behind the selected tree node after the user confirms a warning that
 * names it.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionApplication;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

class TerminateActionListener implements ActionListener {

    private final ConnectionCenterPanel panel;

    TerminateActionListener(ConnectionCenterPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        TreeNode node = panel.tree.getSelectedNode();
        if (null != node) {
            // Only application nodes with an application attached qualify; session nodes, the root
            // or no selection make the press do nothing.
            if (node instanceof ApplicationNode) {
                // tree object containing an application can be terminated
                SessionApplication app = ((ApplicationNode) node).getApplication();
                if (app != null) {
                    // terminate application after confirmation
                    String title = node.getLabel();
                    // The node label fills argument 0 of the TERMINATE_WARNING pattern and is also
                    // the dialog title; declining leaves the application running.
                    String message = MessageFormat.format(panel.strings.getString("TERMINATE_WARNING"), node.getLabel());
                    if (panel.host.confirm(title, message)) {
                        app.terminate();
                    }
                }
            }
        }
    }
}
