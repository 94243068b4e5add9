/*
 * Draws a forest of TreeNode chains as an indented, scrollable list with dotted connector lines
 * and expand boxes, and tracks one selected node. Top-level nodes hang off root through
 * nextSibling links and have a null parent. Structural edits and expand calls go through
 * markDirty, which sets needsLayout and repaints; paint then runs updateLayout, which flattens the
 * expanded nodes into visibleNodes and sizes the offscreen image and scrollbar. While the
 * component is invalid, paint has renderTree redraw that image from scrollOffset, so invalidate
 * works as the signal that the image is stale. Selection changes reach item listeners as deselect
 * and select pairs.
 */
package com.pelvaro.client.widgets.conncenter.tree;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class TreePanel extends Panel implements ItemSelectable
{
    /**
     * Placement codes for moveNode: as the last child of dst, right after dst, at the end of dst's
     * sibling chain, or right before dst.
     */
    public final static int POSITION_CHILD = 0;
    public final static int POSITION_AFTER = 1;
    public final static int POSITION_SIBLING = 2;
    public final static int POSITION_BEFORE = 3;

    /**
     * First node of the top-level chain; the other top-level nodes follow it through nextSibling
     * and keep a null parent.
     */
    private TreeNode root;
    private TreeNode selectedNode;
    private TreeNode dragNode;
    private TreeNodeRenderer renderer;

    private NodeComparator comparator;

    /**
     * Index in visibleNodes of the row drawn at the top; it is package-visible so ScrollListener
     * can write it.
     */
    int scrollOffset = 0;

    private Scrollbar scrollBar;

    private long lastClickTime = -1;

    /**
     * Set by markDirty; updateLayout rebuilds visibleNodes and the scrollbar only while it is
     * true.
     */
    private boolean needsLayout = false;

    //  Look and Feel Options
    private Color highlightColor = SystemColor.textHighlight;
    private Color highlightTextColor = SystemColor.textHighlightText;

    /**
     * Size of the offscreen image; the row index methods use these starting values until the first
     * layout replaces them.
     */
    private int imageHeight = 300;
    private int imageWidth = 300;
    private int extraWidth = 0;

    /**
     * Pixel height of every row and width of one indent level; a row's y is (index - scrollOffset)
     * * rowHeight.
     */
    private int rowHeight = 18;
    private int boxSize = 8;

    private int iconPadding = 3;
    private int labelOffset = 6;
    private int lineGap = 3;

    private long timestamp;
    private int pollInterval = 333;

    //  offscreen image
    protected Image offscreenImage;

    // cached vector of visible nodes
    private Vector visibleNodes = new Vector();

    // event listeners
    private TreeMouseListener mouseHandler;

    /**
     * Multicaster chains, null while no listener is registered.
     */
    private ActionListener actionListeners;
    private ItemListener itemListeners;

    // currently "hovering" node
    private TreeNode focusNode = null;

    public TreePanel()
    {
        super();

        // super.setLayout is needed here because this class's setLayout ignores its argument.
        super.setLayout(new BorderLayout());
        setBackground(SystemColor.window);

        // The scrollbar stays hidden until updateLayout finds more rows than fit.
        add("East", scrollBar = new Scrollbar(Scrollbar.VERTICAL));
        scrollBar.setVisible(false);
        scrollBar.addAdjustmentListener(new ScrollListener(this));

        setComparator(new NodeNameComparator(this));
        setRenderer(new TreeNodeRenderer(this));

        TreeMouseKeyHandler mouseHandler;
        // A single TreeMouseKeyHandler object serves as mouse, key and focus listener.
        addMouseListener(mouseHandler = new TreeMouseKeyHandler(this));
        addKeyListener(mouseHandler);
        addFocusListener(mouseHandler);
    }

    public TreePanel(TreeNode node)
    {
        this();

        root = node;
        selectedNode = null;
        markDirty();
    }

    public synchronized void addActionListener(ActionListener l)
    {
        actionListeners = AWTEventMulticaster.add(actionListeners, l);
    }

    public synchronized void removeActionListener(ActionListener l)
    {
        actionListeners = AWTEventMulticaster.remove(actionListeners, l);
    }

    public void setRenderer(TreeNodeRenderer r)
    {
        renderer = r;
    }

    public void setMouseHandler(TreeMouseListener h)
    {
        mouseHandler = h;
    }

    public void setComparator(NodeComparator comp)
    {
        comparator = comp;
    }

    public void setBackground(Color c)
    {
        super.setBackground(c);
        // invalidate makes the next paint redraw the offscreen image with the new colors; the
        // other color setters follow the same pattern.
        invalidate();
    }

    public Color getBackground()
    {
        return super.getBackground();
    }

    public void setForeground(Color c)
    {
        super.setForeground(c);
        invalidate();
    }

    public Color getForeground()
    {
        return super.getForeground();
    }

    public void setHighlightTextColor(Color c)
    {
        highlightTextColor = c;
        invalidate();
    }

    public Color getHighlightTextColor()
    {
        return highlightTextColor;
    }

    public void setHighlightColor(Color c)
    {
        highlightColor = c;
        invalidate();
    }

    public Color getHighlightColor()
    {
        return highlightColor;
    }

    public boolean isFocusTraversable()
    {
        return true;
    }

    /**
     * Ignores any layout manager, so the BorderLayout with the scrollbar on the east stays in
     * place.
     */
    public void setLayout(LayoutManager mgr)
    {
    }

    public void moveNode(TreeNode src, TreeNode dst, int position)
    {
        // Both nodes are required; a null throws IllegalArgumentException before anything is
        // unlinked.
        if (src == null || dst == null)
            throw new IllegalArgumentException();

        //  remove src from sibling list
        if (isInTree(src))
        {
            // Nodes that isInTree finds are unlinked first, and other nodes go straight to
            // insertion.
            TreeNode last = null;
            // A top-level node without a parent is looked up through the root chain.
            TreeNode child = (src.parent != null) ? src.parent.firstChild : root;

            // Finds src's predecessor; last stays null only when src is its parent's first child,
            // because a top-level src other than root always follows some node in the root chain.
            while (child != src)
            {
                last = child;
                child = child.nextSibling;
            }

            if (last != null)
                last.nextSibling = src.nextSibling;
            else
            {
                src.parent.firstChild = child.nextSibling;
                if (src.parent.firstChild == null)
                    src.parent.collapse();
            }

            // Clearing src's links lets the insert helpers splice it in without carrying its old
            // siblings along.
            src.nextSibling = null;
            src.parent = null;

            markDirty();
        }

        //  insert src at dst
        switch (position)
        {
            case POSITION_CHILD:
                addChild(src, dst);
                break;

            case POSITION_AFTER:
                insertSibling(src, dst, true);
                break;

            case POSITION_SIBLING:
                appendSibling(src, dst);
                break;

            case POSITION_BEFORE:
                insertSibling(src, dst, false);
                break;

            // An unknown position leaves src detached.
            default:
                return;
        }
    }

    public TreeNode getRoot()
    {
        return root;
    }

    public boolean isInTree(TreeNode node)
    {
        // Returns false for a null root and for root itself; otherwise it searches every top-level
        // node and its subtree.
        return root != null && root != node && root.containsNode(node);
    }

    public boolean containsName(String name)
    {
        // Matches exactly against the trimmed labels anywhere in the forest.
        return root != null && root.findNode(new NodeNameMatcher(this, name), null) != null;
    }

    public void expandNode(TreeNode n)
    {
        n.expand();
        markDirty();
    }

    public void toggleNode(TreeNode n)
    {
        n.toggle();
        markDirty();
    }

    //  adds a node as last sibling of the root node
    public void setRoot(TreeNode node)
    {
        // The first node becomes root, and later nodes go to the end of the top-level chain.
        if (root == null)
        {
            root = node;
            markDirty();
        }
        else
            appendSibling(node, root);
    }

    void addChild(TreeNode n, TreeNode parent)
    {
        // n's own nextSibling is kept in every branch, so callers pass a node that has no
        // siblings.
        if (parent.firstChild == null)
        {
            parent.firstChild = n;
            n.parent = parent;
        }
        else
        {
            // Fixed nodes go before the first child the comparator does not rank below them, so
            // with children "a" and "c" and fixed "b", "a" is skipped and "b" is inserted before
            // "c"; other nodes are appended.
            if (n.isFixed())
            {
                TreeNode child = parent.getFirstChild();
                while (child != null && comparator.compare(child, n) < 0)
                    child = child.getNextSibling();

                if (child != null)
                    insertSibling(n, child, false);
                else
                    appendSibling(n, parent.firstChild);
            }
            else
                appendSibling(n, parent.firstChild);
        }
        markDirty();
    }

    void appendSibling(TreeNode n, TreeNode sibling)
    {
        // find last sibling
        TreeNode s = sibling;
        // Walks linearly to the end of the chain, and n takes that chain's parent, which is null
        // for the root chain.
        while (s.nextSibling != null)
            s = s.nextSibling;

        // append node
        s.nextSibling = n;
        n.parent = s.parent;

        markDirty();
    }

    void insertSibling(TreeNode n, TreeNode sibling, boolean after)
    {
        if (after)
        {
            // Order matters: n must take sibling's old successor before sibling points to n.
            n.nextSibling = sibling.nextSibling;
            sibling.nextSibling = n;
            n.parent = sibling.parent;
        }
        else
        {
            // A top-level node has a null parent and is linked through the root chain.
            int index = sibling.getIndex();
            // A top-level sibling has no child list to index, so the root chain is handled by
            // replacing root or by inserting after the predecessor that previousTopLevel finds.
            if (sibling.parent == null)
            {
                if (sibling == root)
                {
                    n.nextSibling = sibling;
                    n.parent = null;
                    root = n;
                }
                else
                    insertSibling(n, previousTopLevel(sibling), true);
            }
            else if (index > 0)
                insertSibling(n, sibling.getParent().getChild(index - 1), true);
            else
            {
                // Index 0 means sibling heads its parent's list, so n becomes the new first child;
                // an index above 0 inserts n after the previous child instead.
                n.nextSibling = sibling;
                sibling.parent.firstChild = n;
                n.parent = sibling.parent;
            }
        }
        markDirty();
    }

    public void removeSelected()
    {
        if (selectedNode != null)
            removeNode(selectedNode);
    }

    public void removeNode(TreeNode n)
    {
        // Ignores nodes outside the tree, and root itself counts as outside.
        if (!isInTree(n))
            return;

        // Moves the selection before unlinking, while n's links still point into the tree: to the
        // next sibling, else to the previous top-level node, else to the parent when n is its only
        // child, else to the previous sibling; removing the last of three children selects the
        // second.
        if (n == selectedNode)
        {
            if (n.nextSibling != null)
                setSelectedNode(n.nextSibling);
            else if (n.parent == null)
                setSelectedNode(previousTopLevel(n));
            else if (n.parent.getChildCount() == 1)
                setSelectedNode(n.parent);
            else
            {
                int lastIndex = n.parent.getChildCount();
                int index = n.getIndex();
                setSelectedNode(n.parent.getChild(index - 1));
            }
        }

        // Unlinks n by pointing its predecessor, or the parent's firstChild, past it, and
        // collapses a parent left without children; n itself keeps its links.
        if (n.parent != null)
        {
            if (n.parent.firstChild != n)
            {
                TreeNode last = n.parent.firstChild;
                while (last.nextSibling != n)
                    last = last.nextSibling;

                if (n.nextSibling != null)
                    last.nextSibling = n.nextSibling;
                else
                    last.nextSibling = null;
            }
            else
            {
                if (n.nextSibling != null)
                    n.parent.firstChild = n.nextSibling;
                else
                {
                    n.parent.firstChild = null;
                    n.parent.collapse();
                }
            }
        }
        else if (n != root)
        {
            // A top-level node other than root is skipped over by its predecessor in the root
            // chain.
            TreeNode last = previousTopLevel(n);

            if (n.nextSibling != null)
                last.nextSibling = n.nextSibling;
            else
                last.nextSibling = null;
        }
        else if (n.nextSibling == null)
            root = null;
        else {
            root = n.nextSibling;
        }
        markDirty();
    }

    /**
     * The top-level node linked just before n in the root chain; n is a top-level node other
     * than the root.
     */
    private TreeNode previousTopLevel(TreeNode n)
    {
        TreeNode prev = root;
        // n must be in the root chain after root, or the walk runs off the end with a
        // NullPointerException.
        while (prev.nextSibling != n)
            prev = prev.nextSibling;
        return prev;
    }

    private void updateLayout()
    {
        // Runs only after markDirty and needs a non-null root.
        if (needsLayout)
        {
            extraWidth = 30;

            root.setDepth(0);
            visibleNodes.removeAllElements();
            collectVisible(root);

            Dimension size = getSize();
            Insets insets = getInsets();

            // The drawable area excludes the scrollbar and the insets.
            size.width -= scrollBar.getSize().width + insets.right - insets.left;
            size.height -= insets.bottom + insets.top;

            // A zero-sized component returns early with needsLayout still true, so the next paint
            // tries again.
            if (size.width <= 0 || size.height <= 0)
                return;

            // A new offscreen image is made when none exists yet or when the size changes.
            if (offscreenImage == null || size.width != imageWidth || size.height != imageHeight)
            {
                offscreenImage = this.createImage(size.width, size.height);
                imageWidth = size.width;
                imageHeight = size.height;
            }

            //  update scrollbar
            if (visibleNodes.size() > imageHeight / rowHeight)
            {
                if (!scrollBar.isShowing())
                    scrollBar.setVisible(true);

                scrollBar.setValues(scrollOffset, imageHeight / rowHeight, 0, visibleNodes.size());
                scrollBar.setBlockIncrement(imageHeight / rowHeight - 1);
            }
            else if (scrollBar.isShowing())
            {
                // Hiding the scrollbar also scrolls back to the top, since all rows fit.
                scrollBar.setVisible(false);
                scrollOffset = 0;
            }

            // invalidate makes paint redraw the offscreen image with the new rows.
            needsLayout = false;
            invalidate();
        }
    }

    public void markDirty()
    {
        // Layout waits for paint, so several calls made before a paint lead to one rebuild.
        needsLayout = true;
        repaint();
    }

    /**
     * Walks in pre-order, appending a node, then its subtree if it is expanded, then its following
     * siblings, and sets depth on the way: A expanded with children B and C, followed by top-level
     * D, yields A(0), B(1), C(1), D(0); it assumes expanded nodes have a firstChild.
     */
    private void collectVisible(TreeNode node)
    {
        if (node == null)
            return;

        visibleNodes.addElement(node);

        if (node.isExpanded())
        {
            node.firstChild.setDepth(node.getDepth() + 1);
            collectVisible(node.firstChild);
        }

        if (node.nextSibling != null)
        {
            node.nextSibling.setDepth(node.getDepth());
            collectVisible(node.nextSibling);
        }
    }

    private void fireAction(ActionEvent evt)
    {
        if (actionListeners != null)
            actionListeners.actionPerformed(evt);
    }

    public void setHoverNode(TreeNode node)
    {
        // refresh invalidates the panel, so the hover change appears after a full redraw.
        focusNode = node;
        refresh();
    }

    public TreeNode getHoverNode()
    {
        return focusNode;
    }

    public TreeNode getSelectedNode()
    {
        return selectedNode;
    }

    public String getSelectedText()
    {
        if (selectedNode == null)
            return null;
        else
            return selectedNode.getText();
    }

    public void expandAncestors(TreeNode node)
    {
        // Expands every collapsed ancestor up to the top level and marks the layout dirty whenever
        // one changes.
        TreeNode parent = node.getParent();
        while (parent != null)
        {
            if (!parent.isExpanded())
            {
                parent.expand();
                markDirty();
            }

            parent = parent.getParent();
        }
    }

    public void setSelectedNode(TreeNode node)
    {
        // Reselecting the same node only makes sure it is shown expanded, and no events fire.
        if (node == selectedNode)
        {
            expandAncestors(node);
            return;
        }

        // Builds the row cache when no paint has done so yet.
        if (visibleNodes.size() == 0)
            collectVisible(root);

        TreeNode oldSelectedNode = selectedNode;
        selectedNode = node;

        // get index of current selected node
        int oldIndex = (oldSelectedNode != null) ? visibleNodes.indexOf(oldSelectedNode) : -1;

        // get index of the new selected node
        int newIndex = (node != null) ? visibleNodes.indexOf(node) : -1;
        // For a node hidden under collapsed ancestors, the ancestors are expanded and the cache is
        // rebuilt, so both indexes refer to the new rows.
        if (node != null && newIndex == -1)
        {
            expandAncestors(node);
            visibleNodes.removeAllElements();
            collectVisible(root);
            newIndex = visibleNodes.indexOf(node);
            oldIndex = (oldSelectedNode != null) ? visibleNodes.indexOf(oldSelectedNode) : -1;
        }

        // Listeners hear the deselection first and then the selection; a null node produces only
        // the deselection.
        if (itemListeners != null)
        {
            // notify listeners of selection change
            if (oldSelectedNode != null)
                itemListeners.itemStateChanged(new ItemEvent(this,
                        ItemEvent.ITEM_STATE_CHANGED,
                        oldSelectedNode,
                        ItemEvent.DESELECTED));

            if (selectedNode != null)
                itemListeners.itemStateChanged(new ItemEvent(this,
                        ItemEvent.ITEM_STATE_CHANGED,
                        selectedNode,
                        ItemEvent.SELECTED));
        }

        if (newIndex != -1)
        {
            // make sure ancestors are visible/expanded
            expandAncestors(node);
            setHoverNode(node);

            // A row above the view becomes the top row and the method returns early;
            // setHoverNode's refresh has already scheduled a full redraw.
            if (newIndex < scrollOffset)
            {
                scrollOffset = newIndex;
                scrollBar.setValue(scrollOffset);
                invalidate();
                return;
            }

            // adjust scroll position if necessary
            int endIndex = getLastFullyVisibleIndex();
            // A row below the view scrolls just far enough to become the last full row: with
            // offset 0, 10 rows and new index 12, endIndex is 9 and the offset becomes 3.
            if (newIndex > endIndex)
            {
                scrollOffset += newIndex - endIndex;
                scrollBar.setValue(scrollOffset);
                invalidate();
            }
        }

        if (!isValid() && isShowing() && offscreenImage != null)
        {
            // while the tree is invalid, repaint only the old and the new
            // selection rows into the offscreen image instead of rendering
            // the whole tree again
            Graphics g = offscreenImage.getGraphics();

            if (oldIndex != -1)
                paintRow(g, oldIndex, false);

            if (newIndex != -1)
                paintRow(g, newIndex, true);

            repaint();
        }
        else
            refresh();

        // A hidden panel puts the selection at the top row for when it is next shown. A selection
        // not in the row cache leaves the offset as it is.
        if (!isShowing() && newIndex != -1)
            scrollOffset = newIndex;
    }

    public void update(Graphics g)
    {
        // Calls paint directly and skips the default background clear before the offscreen image
        // is copied.
        paint(g);
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        // Layout comes first so renderTree sees the current rows, scroll offset and image size.
        updateLayout();

        // An invalid component stands for a stale offscreen image; validate clears that state, so
        // later paints only copy the image.
        if (!isValid())
        {
            validate();
            renderTree();
        }

        Insets insets = getInsets();
        g.drawImage(offscreenImage, insets.left, insets.top, this);
    }

    public void refresh()
    {
        invalidate();
        repaint();
    }

    public int getLastVisibleIndex()
    {
        // Includes the partly visible row below the last full one: 25 rows, offset 3 and room for
        // 10 rows give min(24, 13) = 13, while getLastFullyVisibleIndex gives 12.
        return Math.min(visibleNodes.size() - 1, scrollOffset + imageHeight / rowHeight);
    }

    public int getLastFullyVisibleIndex()
    {
        return Math.min(visibleNodes.size() - 1, scrollOffset + imageHeight / rowHeight - 1);
    }

    public void renderTree()
    {
        Graphics g = offscreenImage.getGraphics();

        Color b = getBackground();
        g.setColor(b);
        g.fillRect(0, 0, imageWidth, imageHeight);

        TreeNode node, last;
        int i, j, x, y;

        int endIndex = getLastVisibleIndex();
        int halfRow = rowHeight / 2;
        int halfLine = rowHeight / 4;

        // Icons of the visible rows are fully loaded before drawing; waitForAll blocks the
        // painting thread until they finish, and an interrupted wait is only printed.
        MediaTracker iconTracker = new MediaTracker(this);

        for (i = scrollOffset; i <= endIndex; i++)
        {
            node = (TreeNode) visibleNodes.elementAt(i);

            if (node.getCurrentIcon() != null)
                iconTracker.addImage(node.getCurrentIcon(), i);
        }

        try
        {
            iconTracker.waitForAll();
        }
        catch (Exception e_)
        {
            System.out.println(e_);
        }

        for (i = scrollOffset; i <= endIndex; i++)
        {
            node = (TreeNode) visibleNodes.elementAt(i);

            // x is where the label starts, one indent per depth level plus one, and y is the row
            // top; depth 2 with 18-pixel rows gives x = 54.
            x = rowHeight * (node.getDepth() + 1);
            y = (i - scrollOffset) * rowHeight;

            g.setColor(getForeground());

            // dotted line down to the next sibling
            if (node.nextSibling != null)
            {
                // Scans forward to the next sibling's row, which always follows in pre-order; the
                // scan stops one row past the last visible row, so the vertical line reaches the
                // sibling or runs off the bottom.
                j = i;

                while ((TreeNode) visibleNodes.elementAt(j) != node.nextSibling && j <= endIndex)
                    j++;

                drawDottedLine(g,
                        x - halfRow,
                        y + halfRow,
                        x - halfRow,
                        y + halfRow + (j - i) * rowHeight);
            }

            // dotted line from a previous sibling scrolled out of view
            j = 0;

            // Draws the line in from the top edge when this node's previous sibling is above the
            // view; every earlier row is checked, so this costs time linear in i for each row.
            while (j < i)
            {
                last = (TreeNode) visibleNodes.elementAt(j);
                if (last.nextSibling == node && j < scrollOffset)
                    drawDottedLine(g,
                            x - halfRow,
                            0,
                            x - halfRow,
                            y + halfRow);
                j++;
            }

            // line down to the first child
            if (node.isExpanded())
                drawDottedLine(g,
                        x + halfRow,
                        y + rowHeight,
                        x + halfRow,
                        y + rowHeight + halfRow);

            g.setColor(getForeground());

            // line to icon
            drawDottedLine(g,
                    x - halfRow,
                    y + halfRow,
                    x + halfRow,
                    y + halfRow);

            // The expand box is centered in the indent column left of x: at depth 2 with rowHeight
            // 18 and boxSize 8 it starts at x 41 and y + 5, and it holds a minus sign plus a
            // vertical bar when the node is collapsed.
            if (node.hasChildren())
            {
                int boxX = rowHeight * node.getDepth() + (rowHeight - boxSize) / 2;
                int boxY = y + (rowHeight - boxSize) / 2;

                g.setColor(b);
                g.fillRect(boxX, boxY, boxSize, boxSize);

                g.setColor(getForeground());
                g.drawRect(boxX, boxY, boxSize, boxSize);

                g.drawLine(boxX + 2, y + halfRow, boxX + boxSize - 2, y + halfRow);

                if (!node.isExpanded())
                    g.drawLine(boxX + boxSize / 2, boxY + 2, boxX + boxSize / 2, boxY + boxSize - 2);
            }

            g.setColor(getForeground());
            // Every visible row is drawn with the active flag set.
            paintRow(g, i, true);
        }
        g.dispose();
    }

    private void drawDottedLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        int i;

        // Draws one-pixel dots two pixels apart along a horizontal or vertical segment; the
        // coordinates must increase from the first point to the second, or nothing is drawn.
        if (y1 == y2)
        {
            for (i = x1; i < x2; i += 2)
                g.drawLine(i, y1, i, y2);
        }
        else
        {
            for (i = y1; i < y2; i += 2)
                g.drawLine(x1, i, x2, i);
        }
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(175, 125);
    }

    public Dimension getMinimumSize()
    {
        return new Dimension(50, 50);
    }

    private TreeNode nodeAt(int x, int y)
    {
        // Finds the row under y, ignoring x, and returns null outside the rows.
        int index = (y / rowHeight) + scrollOffset;

        if (index > visibleNodes.size() - 1 || index < 0)
            return null;
        else
            return (TreeNode) visibleNodes.elementAt(index);
    }

    private void paintNode(Graphics g, TreeNode node, int x, int y, boolean isSelected, boolean isActive, boolean isFocus)
    {
        Dimension size = getSize();
        Insets insets = getInsets();

        // Clips to the area left of the scrollbar so the renderer cannot draw over it.
        g.clipRect(insets.left,
                insets.top,
                size.width - scrollBar.getSize().width - 1,
                size.height - insets.bottom);

        // The renderer's component is shared by every row, so configuring and painting it must
        // happen as one step.
        synchronized (renderer)
        {
            // configure cell renderer
            renderer.render(node, isSelected, isActive, isFocus);
            Component cell = renderer.getComponent();
            cell.setBackground(getBackground());
            cell.setLocation(x, y);

            // paint node
            cell.paint(g);
        }
    }

    private void paintRow(Graphics g, int index, boolean focus)
    {
        g.setColor(getForeground());
        TreeNode node = (TreeNode) visibleNodes.elementAt(index);
        int x = (node.getDepth() + 1) * rowHeight; // indent by depth
        int y = (index - scrollOffset) * rowHeight;
        // Selected and hover states come from the panel, and focus is passed as the active flag,
        // so setSelectedNode draws the old row inactive and the new one active.
        paintNode(g, node, x, y, (node == selectedNode), focus, (node == focusNode));
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
        boolean ret = super.imageUpdate(img, infoflags, x, y, width, height);

        // A redraw follows only those updates to the offscreen image for which the superclass
        // still wants more updates.
        if (img == offscreenImage && ret)
            refresh();

        return ret;
    }

    // implementation of ItemSelectable interface
    public synchronized void addItemListener(ItemListener l)
    {
        itemListeners = AWTEventMulticaster.add(itemListeners, l);
    }

    public synchronized void removeItemListener(ItemListener l)
    {
        itemListeners = AWTEventMulticaster.remove(itemListeners, l);
    }

    public Object[] getSelectedObjects()
    {
        // Returns null rather than an empty array when nothing is selected.
        Object selection[] = null;

        TreeNode node = getSelectedNode();
        if (node != null)
        {
            selection = new Object[1];
            selection[0] = node;
        }

        return selection;
    }

    // Accessors for the mouse and key handler of this package.

    static TreeNode getSelected(TreePanel that)
    {
        return that.selectedNode;
    }

    static TreeMouseListener getMouseHandler(TreePanel that)
    {
        return that.mouseHandler;
    }

    static Vector getVisibleNodes(TreePanel that)
    {
        return that.visibleNodes;
    }

    static int getRowHeight(TreePanel that)
    {
        return that.rowHeight;
    }

    static int getScrollOffset(TreePanel that)
    {
        return that.scrollOffset;
    }

    static Scrollbar getScrollBar(TreePanel that)
    {
        return that.scrollBar;
    }

    static long getTimestamp(TreePanel that)
    {
        return that.timestamp;
    }

    static void setTimestamp(TreePanel that, long timestamp)
    {
        that.timestamp = timestamp;
    }

    static int getPollInterval(TreePanel that)
    {
        return that.pollInterval;
    }

    static void fireActionFor(TreePanel that, ActionEvent evt)
    {
        that.fireAction(evt);
    }

    /**
     * The visible node on the row at y, or null below the last row.
     */
    static TreeNode nodeAtPoint(TreePanel that, int x, int y)
    {
        // y / rowHeight truncates toward zero, so with 18-pixel rows y from 0 to 17 is the top
        // row, and y = 40 at offset 3 gives row 5.
        int row = y / that.rowHeight + that.scrollOffset;
        if (row < 0 || row >= that.visibleNodes.size())
            return null;
        return (TreeNode) that.visibleNodes.elementAt(row);
    }
}
