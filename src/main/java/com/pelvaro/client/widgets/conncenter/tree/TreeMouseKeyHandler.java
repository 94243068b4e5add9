package com.pelvaro.client.widgets.conncenter.tree;

import com.pelvaro.client.PlatformInfo;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeMouseKeyHandler
extends MouseAdapter
implements KeyListener, FocusListener
{
    /** Tree for which this mouse and key instance is bound to an action dispatch. **/
    private final TreePanel tree;

    TreeMouseKeyHandler(TreePanel tree) {
        this.tree = tree;
    }

    /**
     * Hover the selected node when the tree gains focus.
     */
    public void focusGained(FocusEvent e) {
        // Temporary focus changes, such as a popup opening, leave the hover node unchanged.
        if (e.isTemporary() == false) {
            tree.setHoverNode(tree.getSelectedNode());
        }
    }

    /**
     * Clear the hover node when no longer focused.
     */
    public void focusLost(FocusEvent e) {
        if (e.isTemporary() == false) {
            tree.setHoverNode((TreeNode)null);
        }
    }

    public void mouseReleased(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        TreeNode node = TreePanel.nodeAtPoint(tree, x, y);
        dispatchPopup(e, node);
    }

    /**
     * Secondary dispatch event called from up inside the mouse listener classes
     * but used only by this inner class so that we don't have any duplication of
     * popup calling code.
     * @param e MouseEvent dispath to decide popup dispatch.
     * @param node Node that the popup occurred over, possibly null to indicate
     * general blank space popup.
     */
    private void dispatchPopup(MouseEvent e, TreeNode node) {
        // A popup fires on the platform trigger, or on an Apple JVM for a left click with Meta
        // held.
        if (TreePanel.getMouseHandler(tree) != null)
            if (e.isPopupTrigger()
                || (PlatformInfo.isAppleJvm() 
                    && mouseButtonIndex(e) == 0 
                    && (e.getModifiers() & InputEvent.META_MASK) != 0))
            {
                TreePanel.getMouseHandler(tree).mouseReleased(e, (TreePanel)e.getSource(), node);
            }
    }

    /**
     * Helper routine determines which mouse button is being used based on the event.
     * @param e InputEvent to find the button index for.
     * @return Integer <code>1</code> for middle button, <code>2</code> for right
     * button, or <code>0</code> for left button or none.
     */
    private int mouseButtonIndex(MouseEvent e) {
        // When several buttons are flagged, button 1 wins, then 2, then 3.
        int modifiers = e.getModifiers();
        if ((modifiers & InputEvent.BUTTON1_MASK) != 0)
            return 0;
        if ((modifiers & InputEvent.BUTTON2_MASK) != 0)
            return 1;
        if ((modifiers & InputEvent.BUTTON3_MASK) != 0)
            return 2;
        return 0;
    }

    public void mousePressed(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();

        // The row comes from the pixel row plus the scroll offset. For example, y 45 with row
        // height 20 and offset 3 gives row 5.
        int row = y / TreePanel.getRowHeight(tree) + TreePanel.getScrollOffset(tree);

        // Clicks below the last visible node are ignored.
        if (row < 0 || row > TreePanel.getVisibleNodes(tree).size() - 1)
            return;

        TreeNode previousSelected = TreePanel.getSelected(tree);
        TreeNode node = (TreeNode)TreePanel.getVisibleNodes(tree).elementAt(row);
        int depth = node.getDepth();
        tree.setSelectedNode(node);

        // see if the mouse hit the expand/collapse button
        Rectangle handleRect = new Rectangle(TreePanel.getRowHeight(tree) * depth,
            (row - TreePanel.getScrollOffset(tree)) * TreePanel.getRowHeight(tree),
            TreePanel.getRowHeight(tree), TreePanel.getRowHeight(tree));

        // The expand/collapse handle is a row-height square indented by depth. Toggling here
        // resets the timestamp, so it never counts toward a double click.
        if (handleRect.contains(x, y)) {
            TreePanel.setTimestamp(tree, 0);
            node.toggle();
            tree.markDirty();
            tree.refresh();
        }
        else if (tree.isEnabled()) {

            long time = e.getWhen();

            // A second press on the same node within the poll interval of the recorded timestamp
            // counts as activation.
            if (node == previousSelected && (e.getWhen() - TreePanel.getTimestamp(tree)) < TreePanel.getPollInterval(tree)) { 
                TreePanel.setTimestamp(tree, 0);
                tree.repaint();
                TreePanel.fireActionFor(tree, new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, TreePanel.getSelected(tree).getText()));

                if (TreePanel.getMouseHandler(tree) != null)
                    TreePanel.getMouseHandler(tree).mousePressed(e, (TreePanel)e.getSource(), node);
            } 
            else if (e.getClickCount() == 1) {
                // Records the time so the next press can be checked as a double click.
                TreePanel.setTimestamp(tree, e.getWhen());

                if (TreePanel.getMouseHandler(tree) != null) {
                    TreePanel.getMouseHandler(tree).mouseClicked(e, (TreePanel)e.getSource(), node);
                    dispatchPopup(e, node);
                }
            }
            tree.requestFocus();
        }
    }

    public void keyReleased(KeyEvent evt) {
    }

    public void keyTyped(KeyEvent evt) {
    }

    public void keyPressed(KeyEvent evt) {
        int index = 0;
        switch(evt.getKeyCode()) {
            case KeyEvent.VK_HOME:
                // Each index is a delta added to the selected node's position. The clamp below
                // keeps the result in range.
                index = -TreePanel.getVisibleNodes(tree).size();
                break;
            case KeyEvent.VK_END:
                index = (TreePanel.getVisibleNodes(tree).size() - 1) - TreePanel.getScrollOffset(tree);
                break;
            case KeyEvent.VK_PAGE_UP:
                // move up one viewport's worth
                index = -TreePanel.getScrollBar(tree).getBlockIncrement();
                break;
            case KeyEvent.VK_PAGE_DOWN:
                // move down one viewport's worth
                index = TreePanel.getScrollBar(tree).getBlockIncrement();
                break;
            case KeyEvent.VK_LEFT:
                //If the focused tree node is expanded - collapse it
                if (TreePanel.getSelected(tree).isExpanded()){
                    TreePanel.getSelected(tree).toggle();
                    tree.markDirty();
                    tree.refresh();
                    break;
                }
            case KeyEvent.VK_UP:
                // move up one tree item
                index = -1;
                break;
            case KeyEvent.VK_RIGHT:
                // if the focused tree node is collapsed - expand it
                if (TreePanel.getSelected(tree).hasChildren() && !TreePanel.getSelected(tree).isExpanded()){
                    TreePanel.getSelected(tree).toggle();
                    tree.markDirty();
                    tree.refresh();
                    break;
                }
                else if (!TreePanel.getSelected(tree).hasChildren())
                    break; // Nothing have to be done
            case KeyEvent.VK_DOWN:
                // move down one tree item
                index = 1;
                break;
            case KeyEvent.VK_ENTER:
                // Convert the enter key into an action
                TreePanel.fireActionFor(tree, new ActionEvent(evt.getSource(), ActionEvent.ACTION_PERFORMED, TreePanel.getSelected(tree).getText()));
                break;
        }

        // clamp the new selection to the visible rows
        if (index != 0) {

            // The new position is clamped to the visible node list. For example, with 10 nodes at
            // position 8, Page Down by 5 lands on 9.
            int i = Math.max(0, Math.min(
                TreePanel.getVisibleNodes(tree).size() - 1,
                TreePanel.getVisibleNodes(tree).indexOf(tree.getSelectedNode()) + index));

            tree.setSelectedNode((TreeNode)TreePanel.getVisibleNodes(tree).elementAt(i));
        }
    }
}
