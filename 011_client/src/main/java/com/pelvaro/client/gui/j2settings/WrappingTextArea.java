/*
 * A JTextArea that is never focusable, so keyboard traversal skips it.
 */
package com.pelvaro.client.gui.j2settings;

import javax.swing.JTextArea;

class WrappingTextArea extends JTextArea {
	public boolean isFocusable() {
		return false;
	}
}
