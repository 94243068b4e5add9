/*
 * Keeps the service nodes under one session node in step with seamless window events. Displayed
 * windows get a ServiceNode inserted at the index the panel picks, and removed windows lose
 * theirs. Other changes repaint or reload the tree. Every structural change goes through the
 * panel's shared tree model, which notifies the JTree.
 */
package com.pelvaro.client.gui.conncenter;

import javax.swing.tree.TreePath;

import com.pelvaro.client.session.SeamlessEvent;
import com.pelvaro.client.session.SeamlessEventListener;
import com.pelvaro.client.session.SessionWindow;

/**
 * Updates the session tree when the list of active sessions changes, or when a
 * session entry changes.
 */
class TreeSessionListener implements SeamlessEventListener {
    /**
     * The parent whose children this listener maintains; each instance serves one session node.
     */
    private final SessionNode sessionNode;
    private final ConnectionCenterPanel connectionCenter;

    TreeSessionListener(final ConnectionCenterPanel connectionCenter, final SessionNode sessionNode) {
        this.connectionCenter = connectionCenter;
        this.sessionNode = sessionNode;
    }

    /**
     * Updates the session tree when something in the session list changes.
     */
    public void dispatchEvent(SeamlessEvent sce) {
        SessionWindow session = sce.getWindow();

        switch (sce.getType()) {
        case 0:
            // The lookup keeps a window that already has a node from getting a second one.
            if (session.isDisplayed() && connectionCenter.findServiceNode(sessionNode, session) == null) {
                ServiceNode serviceNode = new ServiceNode(session);
                int index = ConnectionCenterPanel.getInsertIndex(connectionCenter, serviceNode, sessionNode);
                ConnectionCenterPanel.getTreeModel(connectionCenter).insertNodeInto(serviceNode, sessionNode, index);
                // Expanding the parent makes the new child visible.
                ConnectionCenterPanel.getTree(connectionCenter).expandPath(new TreePath(sessionNode.getPath()));
            }
            break;
        case 1:
            // Only displayed windows are removed, matching the rule that only displayed windows
            // get nodes.
            if (session.isDisplayed()) {
                ConnectionCenterPanel.getTreeModel(connectionCenter)
                        .removeNodeFromParent(connectionCenter.findServiceNode(sessionNode, session));
            }
            break;
        case 2:
            ConnectionCenterPanel.getTree(connectionCenter).repaint();
            break;
        case 4:
            if (session.isDisplayed()) {
                // Reload the node and keep the tree's expansion state.
                TreePath treePath = new TreePath(sessionNode.getPath());
                // reload fires a structure change that can collapse the session node, so its
                // expansion is read first and restored afterwards.
                boolean expanded = ConnectionCenterPanel.getTree(connectionCenter).isExpanded(treePath);
                ConnectionCenterPanel.getTreeModel(connectionCenter).reload(connectionCenter.findServiceNode(sessionNode, session));
                if (expanded) {
                    ConnectionCenterPanel.getTree(connectionCenter).expandPath(treePath);
                }
            }
            break;
        case 5:
            // Re-applies the display rule: a window now displayed gains a node if it has none, and
            // one no longer displayed loses its node if present, so a repeated event leaves the
            // tree unchanged.
            if (session.isDisplayed()) {
                if (connectionCenter.findServiceNode(sessionNode, session) == null) {
                    ServiceNode serviceNode = new ServiceNode(session);
                    int index = ConnectionCenterPanel.getInsertIndex(connectionCenter, serviceNode, sessionNode);
                    ConnectionCenterPanel.getTreeModel(connectionCenter).insertNodeInto(serviceNode, sessionNode, index);
                    ConnectionCenterPanel.getTree(connectionCenter).expandPath(new TreePath(sessionNode.getPath()));
                }
            } else if (connectionCenter.findServiceNode(sessionNode, session) != null) { // remove the service node
                ConnectionCenterPanel.getTreeModel(connectionCenter)
                        .removeNodeFromParent(connectionCenter.findServiceNode(sessionNode, session));
            }
            break;
        // Other event types are ignored.
        default:
        }
    }
}
