/*
 * Receives mouse click, press and release events along with the tree panel and a node.
 */
package com.pelvaro.client.widgets.conncenter.tree;

import java.awt.event.MouseEvent;

public interface TreeMouseListener
{
    void mouseClicked(MouseEvent evt, TreePanel tree, TreeNode node);

    void mousePressed(MouseEvent evt, TreePanel tree, TreeNode node);

    void mouseReleased(MouseEvent evt, TreePanel tree, TreeNode node);
}
