package com.pelvaro.client.widgets.conncenter.tree;

import static org.junit.Assert.assertSame;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import org.junit.Test;

/** The tree's keys, sent to the key listener that the tree panel sets on itself. */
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
}
