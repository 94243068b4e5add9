/*
 * Opens the properties view for the session selected in the connection center tree. It takes the
 * last component of the selection path and passes it to the panel's showSessionProperties only
 * when it is a SessionNode.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class SessionPropertiesListener implements ActionListener {

  private final ConnectionCenterPanel connectionCenterPanel;

  SessionPropertiesListener(final ConnectionCenterPanel connectionCenterPanel) {
    this.connectionCenterPanel = connectionCenterPanel;
  }

  public void actionPerformed(final ActionEvent evt) {
    final TreePath tp =
        ConnectionCenterPanel.getTree(this.connectionCenterPanel)
            .getSelectionPath();
    // With nothing selected, the path is null and the action does nothing.
    if (tp == null) {
      return;
    }
    final DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp
        .getLastPathComponent();

    if (tn == null || tn instanceof SessionNode == false) {
      return;
    }
    final SessionNode sNode = (SessionNode) tn;
    ConnectionCenterPanel.showSessionProperties(this.connectionCenterPanel,
        sNode);
  }

}
