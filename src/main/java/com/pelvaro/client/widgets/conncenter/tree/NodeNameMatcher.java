/*
 * Matches any node whose label equals the text given at construction and ignores the second
 * argument, returning 0 on a match and -1 otherwise, as containsName needs.
 */
package com.pelvaro.client.widgets.conncenter.tree;

class NodeNameMatcher implements NodeComparator
{
    String name;

    private final String text;
    private final TreePanel tree;

    NodeNameMatcher(TreePanel tree, String text)
    {
        this.tree = tree;
        this.text = text;
        name = this.text;
    }

    public int compare(TreeNode node1, TreeNode node2)
    {
        if (node1.getText().equals(name))
            return 0;
        else
            return -1;
    }
}
