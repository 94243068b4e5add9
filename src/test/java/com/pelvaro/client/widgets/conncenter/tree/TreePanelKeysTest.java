package com.pelvaro.client.widgets.conncenter.tree;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import org.junit.Test;

/** The tree's keys, sent to the key listener that the tree panel sets on itself, and its row edits. */
public class TreePanelKeysTest {

    @Test
    public void homeSelectsTheFirstRow() throws Exception {
        final TreePanel tree = new TreePanel();
        final TreeNode first = new TreeNode("a"), second = new TreeNode("b"), third = new TreeNode("c");
        tree.setRoot(first);
        tree.setRoot(second);
        tree.setRoot(third);
        Frame frame = new Frame();
        frame.add(tree);
        frame.setSize(300, 300);
        frame.setVisible(true);
        try {
            // all three rows shown, unscrolled; the last one selected
            Thread.sleep(1000);
            EventQueue.invokeAndWait(() -> tree.setSelectedNode(third));
            EventQueue.invokeAndWait(() -> tree.getKeyListeners()[0].keyPressed(new KeyEvent(tree,
                    KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED)));
            assertSame(first, tree.getSelectedNode());
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void removingTheSelectedLastTopRowSelectsTheRowBefore() {
        TreePanel tree = new TreePanel();
        TreeNode first = new TreeNode("a"), second = new TreeNode("b"), third = new TreeNode("c");
        tree.setRoot(first);
        tree.setRoot(second);
        tree.setRoot(third);
        tree.setSelectedNode(third);
        tree.removeNode(third);
        assertSame(second, tree.getSelectedNode());
        assertSame(null, second.getNextSibling());
    }

    @Test
    public void aTopRowMovesUnderAnotherRow() {
        TreePanel tree = new TreePanel();
        TreeNode first = new TreeNode("a"), second = new TreeNode("b");
        tree.setRoot(first);
        tree.setRoot(second);
        tree.moveNode(second, first, TreePanel.POSITION_CHILD);
        assertSame(second, first.getFirstChild());
        assertSame(null, first.getNextSibling());
    }

    @Test
    public void selectingARowInACollapsedBranchExpandsIt() {
        TreePanel tree = new TreePanel();
        TreeNode parent = new TreeNode("a"), child = new TreeNode("b");
        tree.setRoot(parent);
        tree.moveNode(child, parent, TreePanel.POSITION_CHILD);
        tree.setSelectedNode(child);
        assertTrue(parent.isExpanded());
    }
}
