/*
 * Turns mouse, key and focus events on a TreeView into selection changes, expand and collapse,
 * action events and listener calls. It reaches the tree's rows, top row, row height, active node
 * and last click time through TreeView's static accessors. The last click time is shared across
 * presses to detect double clicks. Context popups are fired from both the press and release paths
 * through fireContextClick.
 */
package com.pelvaro.client.widgets.conncenter.tree;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeInputHandler extends MouseAdapter implements KeyListener, FocusListener {
	private final TreeView tree;

    TreeInputHandler(TreeView tree) {
        this.tree = tree;
    }

    public void focusGained(FocusEvent event) {

        // Temporary focus changes are ignored, so the focused node is kept while focus is only
        // briefly away.
        if (!event.isTemporary()) {
            tree.setFocusedNode(tree.getSelectedNode());            
        }
    }

    public void focusLost(FocusEvent event) {
        if (!event.isTemporary()) {
            tree.setFocusedNode((TreeNode) null);            
        }
    }

    public void mouseReleased(MouseEvent event) {
        int mouseX = event.getX();
        int mouseY = event.getY();
        
        TreeNode node = TreeView.getNodeAt(tree, mouseX, mouseY);
        fireContextClick(event, node);
    }

    private void fireContextClick(MouseEvent event, TreeNode node) {
        // Fires when AWT reports a popup trigger, or on macOS when button 1 is held with
        // BUTTON3_MASK set. In AWT that mask shares its bit with META_MASK, so a Command-click
        // counts. Nothing fires without a tree listener.
        if (TreeView.getTreeListener(tree) != null
                && (event.isPopupTrigger() || (com.pelvaro.client.Platform.isMacOS()
                        && (getMouseButton(event) == 0) && (event
                        .getModifiers() & InputEvent.BUTTON3_MASK) != 0))) {
            TreeView.getTreeListener(tree).popupTriggered(event, (TreeView) event.getSource(), node);
        }
    }

    private int getMouseButton(MouseEvent event) {
        int mouseButton = 0; 

        int mods = event.getModifiers();
        
        // Button 1 is checked first, so it wins when several bits are set; with no button bit set,
        // the result is also 0.
        if ((mods & InputEvent.BUTTON1_MASK) != 0) {
            mouseButton = 0;
        } else if ((mods & InputEvent.BUTTON2_MASK) != 0) {
            mouseButton = 1;
        } else if ((mods & InputEvent.BUTTON3_MASK) != 0) {
            mouseButton = 2;
        }
        
        return mouseButton;
    }

    public void mousePressed(MouseEvent event) {
        int mouseX = event.getX();
        int mouseY = event.getY();

        // The row index is y divided by row height, plus the top row: with height 20, top row 5
        // and y 47, this is 2 + 5 = 7. Presses below the last row are ignored.
        int row = mouseY / TreeView.getRowHeight(tree) + TreeView.getTopRow(tree);
        if (row < 0 || row > (TreeView.getRows(tree).size() - 1))
            return;

        TreeNode node;
        // Read before selectNode, so the double-click test compares against the node that was
        // active before this press.
        TreeNode oldActiveNode = TreeView.getActiveNode(tree);
        node = (TreeNode) TreeView.getRows(tree).elementAt(row);

        int level = node.getLevel();
        tree.selectNode(node);

        // The toggle box is a square one row high at x = rowHeight * level. At level 2 with height
        // 20, it spans x 40 to 59 on the pressed row.
        Rectangle open = new Rectangle(TreeView.getRowHeight(tree) * level,
                (row - TreeView.getTopRow(tree)) * TreeView.getRowHeight(tree),
                TreeView.getRowHeight(tree), TreeView.getRowHeight(tree));
        if (open.contains(mouseX, mouseY)) {
            // toggle the node
            TreeView.setLastClickTime(tree, 0L);
            node.toggle();
            tree.refreshRows();
            tree.refreshScrollbar();
        } else if (tree.isEnabled()) {
           // A double click needs the same node as before and a gap shorter than the tree's
           // interval. It clears the click time so a third press starts afresh, then fires the
           // action before calling the listener.
           long when = event.getWhen(); 
            
            // not defining anything specific - so activate the item
            if (node == oldActiveNode && event.getWhen() - TreeView.getLastClickTime(tree) < TreeView.getDoubleClickInterval(tree)) {
                // fire an action for the double click
                // make sure we do not double click now
               TreeView.setLastClickTime(tree, 0L);
                // update the screen
                tree.repaint();
                // propagate to the different listeners
                TreeView.fireAction(tree, new ActionEvent(event.getSource(),
                        ActionEvent.ACTION_PERFORMED, TreeView.getActiveNode(tree)
                                .getActionCommand()));
                if (TreeView.getTreeListener(tree) != null) {
                    TreeView.getTreeListener(tree).nodeDoubleClicked(event, (TreeView) event.getSource(), node);
                }
            }
            else if (event.getClickCount() == 1) {
                
                // setup for potential double click
               TreeView.setLastClickTime(tree, event.getWhen());
             
                // A single click records its time for a possible double click and also checks for
                // a context click.
                if (TreeView.getTreeListener(tree) != null) {
                    TreeView.getTreeListener(tree).nodeClicked(event, (TreeView) event.getSource(), node);
                    fireContextClick(event, node);
                    
                }
            }
            tree.requestFocus();
        }
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

    /**
     * Handle the keypresses. Move the selection up & down the tree,
     * expand or collapse nodes and fire actions.
     */
    public void keyPressed(KeyEvent event) {
        int key = event.getKeyCode();
        
        int linesToScroll = 0;

        switch (key) {
        case KeyEvent.VK_HOME:
            // Home moves by minus the row count, which the clamp below always turns into row 0.
            linesToScroll = -TreeView.getRows(tree).size();
            break;
        case KeyEvent.VK_END:
            // End's distance is measured from the top row; the clamp keeps the result at or before
            // the last row.
            linesToScroll = TreeView.getRows(tree).size() - 1 - TreeView.getTopRow(tree);
            break;
        case KeyEvent.VK_PAGE_DOWN:
            linesToScroll = TreeView.getScrollbar(tree).getBlockIncrement();
            break;
        case KeyEvent.VK_PAGE_UP:
            linesToScroll = -TreeView.getScrollbar(tree).getBlockIncrement();
            break;
        case KeyEvent.VK_RIGHT:
            // Right expands a collapsed parent and does nothing on a leaf. On an expanded parent,
            // it falls through to move down one row.
            if (TreeView.getActiveNode(tree).hasChildren() && !TreeView.getActiveNode(tree).isExpanded()) {
                TreeView.getActiveNode(tree).toggle();
               tree.refreshRows();
               tree.refreshScrollbar();
                break;
            } else if (!TreeView.getActiveNode(tree).hasChildren()) {
                break;
            }
            /* FALL THROUGH!!!*/
        case KeyEvent.VK_DOWN:
            linesToScroll = 1;
            break;
        case KeyEvent.VK_LEFT:
            // Left collapses an expanded node; otherwise it falls through to move up one row.
            if (TreeView.getActiveNode(tree).isExpanded()) {
                TreeView.getActiveNode(tree).toggle();
               tree.refreshRows();
               tree.refreshScrollbar();
                break;
            }
            /* FALL THROUGH!!!*/
        case KeyEvent.VK_UP:
            linesToScroll = -1;
            break;
        case KeyEvent.VK_ENTER:
            // Enter fires the active node's action and leaves linesToScroll at 0, so no selection
            // move follows.
            TreeView.fireAction(tree, new ActionEvent(event.getSource(),
                    ActionEvent.ACTION_PERFORMED, TreeView.getActiveNode(tree).getActionCommand()));
            
        default:
            break;
        }

        if (linesToScroll == 0) {
            return;
        }

        // The position starts at the selected node's index; indexOf gives -1 if the node is
        // absent.
        int position = TreeView.getRows(tree).indexOf(tree.getSelectedNode());

        // If the new position is out of range, place it in the correct bounds.
        position = Math.max(0, Math.min(TreeView.getRows(tree).size() - 1, position
                + linesToScroll));

        
        // With 10 rows, position 8 and a page-down of 5, the clamp gives min(9, 13) = 9.
        tree.selectNode((TreeNode) TreeView.getRows(tree).elementAt(position));
    }
}
