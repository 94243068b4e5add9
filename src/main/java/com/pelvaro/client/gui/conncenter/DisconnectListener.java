/*
 * Handles the disconnect action for the session selected in the connection center tree. It reads
 * the tree's selection and goes on only when the last path element is a SessionNode with a
 * non-null session. It then asks the panel's confirmer, using the node's label as the title and
 * the DISCONNECT_WARNING resource as the message, and closes the session only if the user
 * confirms.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.SessionManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class DisconnectListener implements ActionListener {

  private final ConnectionCenterPanel connectionCenterPanel;

  DisconnectListener(final ConnectionCenterPanel connectionCenterPanel) {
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

    if (tn == null || tn instanceof SessionNode == false) {
      return;
    }
    final SessionNode sNode = (SessionNode) tn;
    final SessionManager s = sNode.getSession();
    if (s == null) {
      return;
    }

    boolean allowDisconnect = true;
    final String title = sNode.toString();
    final String message = ConnectionCenterPanel
        .getResources(this.connectionCenterPanel)
        .getString("DISCONNECT_WARNING");
      // The warning text is used exactly as the resource gives it, with no MessageFormat
      // substitution, unlike the logoff and terminate actions.
      allowDisconnect =
          ConnectionCenterPanel.getConfirmer(this.connectionCenterPanel)
              .confirm(title, message);

      if (allowDisconnect) {
        s.close();
      }
  }

}
