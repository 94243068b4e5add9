package com.pelvaro.client.Ui.application;

import java.awt.Component;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Command-line text entry area that transfers focus
 * to another component when pressing tab.
 */
public class TabTextArea extends TextArea implements KeyListener {

    private static final String LOG_TAG = "TabTextArea>        ";

    private Component nextFocus;

    /**
     * Tab handling only works once this object is registered as a key listener; the constructor
     * does not register it.
     */
    public TabTextArea(Component nextFocusItem) {
        super();
        this.nextFocus = nextFocusItem;
    }

    /** {@inheritDoc} */
    public void keyPressed(KeyEvent e) {

        // Transfer focus to the next component on tab.

        if (nextFocus != null) {
            // The key event is not consumed.
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                nextFocus.requestFocus();
            }
        }
    }

    /** {@inheritDoc} */
    public void keyReleased(KeyEvent e) {
    }

    /** {@inheritDoc} */
    public void keyTyped(KeyEvent e) {
    }
}
