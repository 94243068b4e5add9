/*
 * Compares two nodes for findNode and addChild; a result of zero counts as a match.
 */
package com.pelvaro.client.widgets.conncenter.tree;

public interface NodeComparator
{
    int compare(TreeNode node1, TreeNode node2);
}
