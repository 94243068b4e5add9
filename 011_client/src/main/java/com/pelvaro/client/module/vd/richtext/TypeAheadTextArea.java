package com.pelvaro.client.module.vd.richtext;

import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Document;

/**
 * The specialized TextArea for TypeAheadWindow. This version overrides processKeyBinding to
 * prevent the text area taking its default reactions to keystrokes.
 */
class TypeAheadTextArea extends JTextArea {
    private final TypeAheadWindow owner; // the window that contains this text area.

    TypeAheadTextArea (final TypeAheadWindow owner, final Document document,
        final String s, final int width, final int height) {
        super (document, s, width, height);
        this.owner = owner;
    }

    /**
     * Returning false tells Swing that no binding handled the key, so the area never edits itself
     * from a keystroke, not even to type a character.
     */
    public boolean processKeyBinding (final KeyStroke ks, final KeyEvent e,
        final int condition, final boolean pressed) {
        return false; // always report the text area didn't process it.
    }
}
