/*
 * Matches a node only by identity: compare returns 0 when both arguments are the same object,
 * otherwise -1.
 */
package com.pelvaro.client.widgets.conncenter.tree;

class IdentityComparator implements NodeComparator
{
    private final TreeNode target;

    IdentityComparator(TreeNode targ)
    {
        target = targ;
    }

    public int compare(TreeNode node1, TreeNode node2)
    {
        if (node1 == node2)
            return 0;
        else
            return -1;
    }
}
