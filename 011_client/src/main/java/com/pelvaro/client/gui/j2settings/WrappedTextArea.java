/*
 * A JTextArea with the given text that reports itself as never focusable, so keyboard focus passes
 * over it.
 */
package com.pelvaro.client.gui.j2settings;

import javax.swing.JTextArea;

class WrappedTextArea extends JTextArea {
	private final ProxySettingsPanel owner;

	WrappedTextArea(ProxySettingsPanel owner, String text) {
		super(text);
		this.owner = owner;
	}

	public boolean isFocusable() {
		return false;
	}
}
