/*
 * Holds one node of a linked tree, where each node points to its first child, its next sibling and
 * its parent, so children form a singly linked list and index lookups walk that list. Nodes carry
 * a trimmed label, icons for the collapsed and expanded states, a font, and a depth that the panel
 * assigns while collecting rows. Searches such as findNode walk depth first through a node's
 * subtree and then through its following siblings, so calling one on the first node of a list
 * covers the whole list. copy and deepCopy build new structures from a shallow clone.
 */
package com.pelvaro.client.widgets.conncenter.tree;

import java.awt.Font;
import java.awt.Image;

public class TreeNode implements Cloneable
{
    /**
     * Children are the chain that starts at firstChild and continues through nextSibling, and
     * every node in one chain shares a parent, which is null for top-level nodes.
     */
    protected TreeNode nextSibling;
    protected TreeNode firstChild;
    protected TreeNode parent;

    String label;
    Image icon;
    Image expandedIcon;

    /**
     * Row indent level; it stays -1 until the panel sets it while collecting visible rows, and
     * top-level nodes get 0.
     */
    int depth = -1;

    protected boolean expanded = false;

    Font font;

    public TreeNode()
    {
        this("", null, null);
    }

    public TreeNode(String s)
    {
        this(s, null, null);
    }

    public String toString()
    {
        return getText();
    }

    public TreeNode(String label, Image icon, Image expandedIcon)
    {
        nextSibling = null;
        firstChild = null;

        this.icon = icon;
        this.expandedIcon = expandedIcon;

        // label must not be null, and trimming means "  Host " is stored as "Host".
        this.label = label.trim();
    }

    void setDepth(int depth)
    {
        this.depth = depth;
    }

    public int getDepth()
    {
        return depth;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public boolean hasChildren()
    {
        return (firstChild != null);
    }

    /**
     * A node without children never becomes expanded, and the panel relies on this when it
     * descends into the firstChild of expanded nodes.
     */
    public void expand()
    {
        if (hasChildren())
            expanded = true;
    }

    public void collapse()
    {
        expanded = false;
    }

    public void toggle()
    {
        if (expanded)
            collapse();
        else if (hasChildren())
            expand();
    }

    /**
     * Falls back to icon when the node is expanded but no expandedIcon is set.
     */
    public Image getCurrentIcon()
    {
        if (expanded && expandedIcon != null)
            return expandedIcon;
        else
            return icon;
    }

    public void setExpandedIcon(Image image)
    {
        expandedIcon = image;
    }

    public void setIcon(Image image)
    {
        icon = image;
    }

    public String getText()
    {
        return label;
    }

    public void setText(String s)
    {
        label = s.trim();
    }

    public void setParent(TreeNode p)
    {
        parent = p;
    }

    public TreeNode getParent()
    {
        return parent;
    }

    public TreeNode getFirstChild()
    {
        return firstChild;
    }

    public TreeNode getNextSibling()
    {
        return nextSibling;
    }

    /**
     * Setting null also collapses the node, so an expanded node always has a child; the new
     * child's own following siblings keep their old parent field.
     */
    public void setFirstChild(TreeNode node)
    {
        firstChild = node;

        if (firstChild != null)
            firstChild.parent = this;
        else
            collapse();
    }

    /**
     * The new sibling takes this node's parent, while nodes linked after it keep their own.
     */
    public void setNextSibling(TreeNode node)
    {
        nextSibling = node;

        if (nextSibling != null)
            nextSibling.parent = parent;
    }

    // O(n) complexity for getChildCount and getChild
    public int getChildCount()
    {
        int count = 0;
        TreeNode node = firstChild;

        while (node != null)
        {
            count++;
            node = node.nextSibling;
        }

        return count;
    }

    /**
     * Walks index links from firstChild: index 2 moves twice and returns the third child, an index
     * of 0 or below returns the first child, and an index past the end returns null.
     */
    public TreeNode getChild(int index)
    {
        TreeNode node = firstChild;

        while (node != null && --index >= 0)
            node = node.nextSibling;

        return node;
    }

    /**
     * Counts the nodes before this one in the parent's child list; a top-level node reports 0
     * wherever it sits in the root chain, and a node missing from its parent's list gets the list
     * length.
     */
    public int getIndex()
    {
        if (parent != null)
        {
            TreeNode child = parent.firstChild;
            int count = 0;

            while (child != null && child != this)
            {
                count++;
                child = child.nextSibling;
            }

            return count;
        }
        else
            return 0;
    }

    /**
     * Finds the next leaf in pre-order: the first leaf under this node when it has children,
     * otherwise the first leaf under the nearest following sibling of this node or of an ancestor,
     * and null at the end.
     */
    public TreeNode getNextLeaf()
    {
        if (firstChild != null)
            return firstChild.getFirstLeaf();

        TreeNode sibling = getNextAncestorSibling();

        if (sibling != null)
            return sibling.getFirstLeaf();

        return null;
    }

    public TreeNode getFirstLeaf()
    {
        if (firstChild != null)
            return firstChild.getFirstLeaf();
        else
            return this;
    }

    public TreeNode getNextAncestorSibling()
    {
        if (nextSibling != null)
            return nextSibling;

        TreeNode ancestor = getParent();

        //  search up the tree till we find a parent with a non-NULL sibling link
        while (ancestor != null && ancestor.nextSibling == null)
            ancestor = ancestor.getParent();

        if (ancestor != null)
            return ancestor.nextSibling;

        return null;
    }

    /**
     * Searches in pre-order through this node, its descendants, then its following siblings and
     * their subtrees, stopping at the first node the comparator rates 0 against node; recursion
     * depth grows with sibling chains as well as with tree depth.
     */
    public TreeNode findNode(NodeComparator comp, TreeNode node)
    {
        if (comp.compare(this, node) == 0)
            return this;

        TreeNode ret = null;

        if (firstChild != null)
            ret = firstChild.findNode(comp, node);

        if (ret == null && nextSibling != null)
            ret = nextSibling.findNode(comp, node);

        return ret;
    }

    /**
     * Identity search over this subtree and the following siblings, so it is also true when node
     * is this node itself.
     */
    public boolean containsNode(TreeNode node)
    {
        return (findNode(new IdentityComparator(this), node) != null);
    }

    /**
     * Walks the parents upward; a node is not its own ancestor, and a null argument yields true
     * once the walk passes the top.
     */
    public boolean hasAncestor(TreeNode node)
    {
        TreeNode ancestor = getParent();

        while (ancestor != null && ancestor != node)
            ancestor = ancestor.getParent();

        return ancestor == node;
    }

    /**
     * Compares the trimmed name with every node in the list except this one; labels are stored
     * trimmed, so " A" clashes with "A".
     */
    public boolean isNameUnique(TreeNode siblingList, String name)
    {
        //  check if name is unique in sibling list
        String newName = name.trim();
        TreeNode node = siblingList;

        while (node != null && (node == this || !newName.equals(node.getText())))
            node = node.getNextSibling();

        return node == null;
    }

    /**
     * Appends " (1)", " (2)" and so on until the name is unique, so with siblings "Server" and
     * "Server (1)" a request for "Server" yields "Server (2)"; a null list returns name unchanged.
     */
    public String makeUniqueName(TreeNode siblingList, String name)
    {
        if (siblingList == null || isNameUnique(siblingList, name))
            return name;

        //  create a new unique name by appending a number to the old name
        int count = 0;
        String newName;

        while (true)
        {
            newName = name + " (" + (++count) + ")";

            if (isNameUnique(siblingList, newName))
                break;
        }

        return newName;
    }

    // shallow copy of node, does not clone links to sibling or children
    protected Object clone() throws CloneNotSupportedException
    {
        // clear nexts and parent, as superclass clone sets these values
        TreeNode n = (TreeNode) super.clone();
        n.nextSibling = n.firstChild = n.parent = null;
        return n;
    }

    // create a full copy of the node and all of its descendants
    public TreeNode copy()
    {
        try
        {
            // The copy has no parent or sibling, and its children are fresh copies that point to
            // it.
            TreeNode n = (TreeNode) clone();

            if (firstChild != null)
                n.firstChild = firstChild.deepCopy(n);

            return n;
        }
        catch (CloneNotSupportedException e)
        {
            // this shouldn't happen
            throw new Error(e.toString());
        }
    }

    /**
     * Copies this node, its subtree, and every following sibling with its subtree, and gives the
     * copied siblings the supplied parent.
     */
    public TreeNode deepCopy(TreeNode parent)
    {
        try
        {
            TreeNode n = (TreeNode) clone();
            n.parent = parent;

            if (firstChild != null)
                n.firstChild = firstChild.deepCopy(n);

            if (nextSibling != null)
                n.nextSibling = nextSibling.deepCopy(parent);

            return n;
        }
        catch (CloneNotSupportedException e)
        {
            // this shouldn't happen
            throw new Error(e.toString());
        }
    }

    /**
     * TreePanel.addChild places only nodes that return true in comparator order and appends all
     * others.
     */
    public boolean isFixed()
    {
        return false;
    }

    public void setFont(Font f)
    {
        font = f;
    }

    public Font getFont()
    {
        return font;
    }
}
