/*
 * Keeps one SessionNode in the tree in step with its session's events. State 3 inserts the node
 * under the root at the index the panel computes and expands the root. States 0 and 5 remove the
 * node.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.StateChange;

import javax.swing.tree.TreePath;

class SessionTreeUpdater implements EventHandler {
  private final SessionNode node;

  private final ConnectionCenterPanel panel;

  SessionTreeUpdater(final ConnectionCenterPanel panel, final SessionNode node) {
    super();
    this.panel = panel;
    this.node = node;
  }

  public void onStateChanged(final StateChange evt) {
    switch (evt.getState()) {
      case 3: {
        final int idx =
            ConnectionCenterPanel.getInsertIndex(this.panel, this.node,
                ConnectionCenterPanel.getRootNode(this.panel));
        // insertNodeInto fires the model's insert event, so the tree view shows the new row.
        ConnectionCenterPanel.getTreeModel(this.panel).insertNodeInto(this.node,
            ConnectionCenterPanel.getRootNode(this.panel), idx);

        // expand the parent relative to the current node
        ConnectionCenterPanel.getTree(this.panel).expandPath(
            new TreePath(ConnectionCenterPanel.getRootNode(this.panel).getPath()));
        break;
      }

      case 0:
        /*
         * fall through
         */
      case 5:
        // remove the node for this session if it has a parent
        if (this.node.getParent() != null) {
          // The parent check skips nodes that were never inserted or were already removed, because
          // removeNodeFromParent requires the node to have a parent.
          ConnectionCenterPanel.getTreeModel(this.panel).removeNodeFromParent(
              this.node);
        }
        break;
    }
  }
}
