/*
 * Terminates the service selected in the connection center tree after the user confirms. The last
 * node of the selection must be a ServiceNode with a non-null SessionWindow. The TERMINATE_WARNING
 * text is formatted with the node's title as {0}, and terminate is called only when the panel's
 * confirmer accepts.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.SessionWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class TerminateListener implements ActionListener {

  private final ConnectionCenterPanel connectionCenterPanel;

  TerminateListener(final ConnectionCenterPanel connectionCenterPanel) {
    this.connectionCenterPanel = connectionCenterPanel;
  }

  public void actionPerformed(final ActionEvent evt) {
    final TreePath tp =
        ConnectionCenterPanel.getTree(this.connectionCenterPanel)
            .getSelectionPath();
    if (tp == null) {
      return;
    }
    final DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp
        .getLastPathComponent();

    // When nothing is selected, or a session row is selected, the action returns without doing
    // anything.
    if (tn == null || tn instanceof ServiceNode == false) {
      return;
    }
    final ServiceNode svcNode = (ServiceNode) tn;
    final SessionWindow s = svcNode.getService();
    if (s == null) {
      return;
    }

    boolean allowTerminate = true;
    // toString returns the service's getTitle, and the same text also fills the message.
    final String title = svcNode.toString();
    String message = ConnectionCenterPanel
        .getResources(this.connectionCenterPanel)
        .getString("TERMINATE_WARNING");
    message =
        MessageFormat.format(message, new Object[]{svcNode.toString()});

      allowTerminate =
          ConnectionCenterPanel.getConfirmer(this.connectionCenterPanel).confirm(
              title, message);


      if (allowTerminate) {
        s.terminate();
      }
  }
}
