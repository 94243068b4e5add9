package com.pelvaro.client.gui.conncenter;

import javax.swing.tree.TreePath;

import com.pelvaro.client.session.SessionChangeEvent;
import com.pelvaro.client.session.SessionEvent;
import com.pelvaro.client.session.SessionInfo;

/**
 * Updates the session tree when the list of active sessions changes, or when a
 * session entry changes.
 */
class TreeSessionListener implements SessionEvent {
    private final SessionNode treeModel;
    private final ConnectionCenterPanel connectionCenter;

    TreeSessionListener(final ConnectionCenterPanel connectionCenter, final SessionNode treeModel) {
        this.connectionCenter = connectionCenter;
        this.treeModel = treeModel;
    }

    /**
     * Updates the session tree when something in the session list changes.
     */
    public void handleTreeEvent(SessionChangeEvent sce) {
        SessionInfo session = sce.getSession();

        // Event types other than the five handled here are ignored.
        switch (sce.getType()) {
        case 0:
            // Adds a node only for a published session that has none yet, so a repeated event adds
            // no duplicate; the parent is then expanded to show it.
            if (session.isPublished() && connectionCenter.findServiceNode(treeModel, session) == null) {
                ServiceNode serviceNode = new ServiceNode(session);
                int index = connectionCenter.indexFor(serviceNode, treeModel);
                connectionCenter.getTreeModel().insertNodeInto(serviceNode, treeModel, index);
                connectionCenter.getGrid().expandPath(new TreePath(treeModel.getPath()));
            }
            break;
        case 1:
            if (session.isPublished()) {
                connectionCenter.getTreeModel()
                        .removeNodeFromParent(connectionCenter.findServiceNode(treeModel, session));
            }
            break;
        case 2:
            // Only a repaint; the tree structure stays as it is.
            connectionCenter.getGrid().repaint();
            break;
        case 4:
            if (session.isPublished()) {
                ServiceNode newServiceNode = new ServiceNode(session);
                // Reload the node and keep the tree's expansion state.
                TreePath treePath = new TreePath(treeModel.getPath());
                // Read before reload, which resets expansion below the reloaded node, then
                // restored afterwards.
                boolean expanded = connectionCenter.getGrid().isExpanded(treePath);
                connectionCenter.getTreeModel().reload(newServiceNode);
                if (expanded) {
                    connectionCenter.getGrid().expandPath(treePath);
                }
            }
            break;
        case 5:
            // Adds or removes the node depending on whether the session is published now; the add
            // is skipped when a node already exists.
            if (session.isPublished()) {
                if (connectionCenter.findServiceNode(treeModel, session) == null) {
                    ServiceNode serviceNode = new ServiceNode(session);
                    int index = connectionCenter.indexFor(serviceNode, treeModel);
                    connectionCenter.getTreeModel().insertNodeInto(serviceNode, treeModel, index);
                    connectionCenter.getGrid().expandPath(new TreePath(treeModel.getPath()));
                }
            } else { // remove the service node
                connectionCenter.getTreeModel()
                        .removeNodeFromParent(connectionCenter.findServiceNode(treeModel, session));
            }
            break;
        default:
        }
    }
}
