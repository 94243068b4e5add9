/*
 * Orders nodes by comparing their toString labels as strings; addChild uses the sign of the result
 * to place fixed nodes.
 */
package com.pelvaro.client.widgets.conncenter.tree;

class NodeNameComparator implements NodeComparator
{
    private final TreePanel tree;

    NodeNameComparator(TreePanel tree)
    {
        this.tree = tree;
    }

    public int compare(TreeNode node1, TreeNode node2)
    {
        return node1.toString().compareTo(node2.toString());
    }
}
