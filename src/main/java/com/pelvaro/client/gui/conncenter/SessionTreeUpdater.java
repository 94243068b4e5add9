package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.session.EventHandler;
import com.pelvaro.client.session.StateChange;

import javax.swing.tree.TreePath;

class SessionTreeUpdater implements EventHandler {
  private final SessionNode node;

  private final ConnectionCenterPanel tree;

  SessionTreeUpdater(final ConnectionCenterPanel tree, final SessionNode node) {
    super();
    this.tree = tree;
    this.node = node;
  }

  public void onStateChanged(final StateChange evt) {
    switch (evt.getState()) {
      // Type 3 inserts the node under the root at the position the panel chooses, then expands the
      // root so it shows.
      case 3: {
        final int idx =
            ConnectionCenterPanel.getInsertIndex(this.tree, this.node,
                ConnectionCenterPanel.getRootNode(this.tree));
        ConnectionCenterPanel.getTreeModel(this.tree).insertNodeInto(this.node,
            ConnectionCenterPanel.getRootNode(this.tree), idx);

        // expand the parent relative to the current node
        ConnectionCenterPanel.getTree(this.tree).expandPath(
            new TreePath(ConnectionCenterPanel.getRootNode(this.tree).getPath()));
        break;
      }

      case 0:
        /*
         * fall through
         */
      case 5:
        // remove the node for this session if it has a parent
        if (this.node.getParent() != null) {
          ConnectionCenterPanel.getTreeModel(this.tree).removeNodeFromParent(
              this.node);
        }
        break;
    }
  }
}
