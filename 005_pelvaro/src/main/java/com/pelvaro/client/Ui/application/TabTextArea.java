package com.pelvaro.client.Ui.application;

import java.awt.Component;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * public class TabTextArea.  TextArea that will tab to the given component
 *
 * A key listener that catches the tabs and gives focus to the appropriate item.
 */
public class TabTextArea extends java.awt.TextArea implements KeyListener {
	private static final String logPrefix = "TabTextArea>        ";

	/**
	 * Component to which focus is given on tab.
	 */
	private Component focusTarget;

	/**
	 * Constructor.
	 */
	public TabTextArea(Component focusTarget) {
		// This constructor does not add itself as a key listener, so keyPressed runs only after a
		// caller registers it.
		this.focusTarget = focusTarget;
	}

	// KeyListener (interface) stuff

	/**
	 * Catches tab presses and transfers focus appropiately.
	 */
	public void keyPressed(KeyEvent keyEvent) {
		// The event is not consumed, and with a null target tab keeps its default handling.
		if ((focusTarget != null) && (keyEvent.getKeyCode() == KeyEvent.VK_TAB)) {
			focusTarget.requestFocus();
		}
	}

	public void keyReleased(KeyEvent keyEvent) {
	}

	public void keyTyped(KeyEvent keyEvent) {
	}

}
