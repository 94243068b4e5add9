package com.pelvaro.client.module.wd.ica30;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Wrap a Java keyboard handler so that upper-case letters and shifted
 * symbols reach it from keyTyped as a key press with the Shift modifier set.
 */
public final class ShiftingKeyListener implements KeyListener {

    private KeyListener delegate;

    public ShiftingKeyListener(KeyListener delegate) {
        this.delegate = delegate;
    }

    // determine whether a given key is upper case
    private final static boolean isUpperCaseKey(KeyEvent e) {
        // Uses the typed char, which key-press events may not set.
        return Character.isUpperCase(e.getKeyChar());
    }

    private final static boolean isShiftedSymbol(KeyEvent e) {
        boolean value = false;
        switch (e.getKeyChar()) {
            case '"':
            case '_':
            case '+':
            case '%':
            case '~':
            case '!':
            case '&':
            case '?':
            case '*':
            case '@':
            case '#':
            case '(':
            case ')':
            case '$':
            case '^':
            case '<':
            case '>':
            case ':':
                value = true;
                break;
            default:
                break;
        }
        return value;
    }

    public final void keyPressed(KeyEvent e) {
        // Upper-case and shifted keys are left out here because keyTyped sends them with Shift
        // set.
        if (!isUpperCaseKey(e) && !isShiftedSymbol(e)) {
            delegate.keyPressed(e);

            // CAPSLOCK press is followed at once by a release
            if (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
                delegate.keyReleased(e);
            }
         }
    }

    public final void keyTyped(KeyEvent e) {
        if (isUpperCaseKey(e) || isShiftedSymbol(e)) {
           // Changes the event in place, so any later listener also sees Shift set.
           e.setModifiers(e.getModifiers() | KeyEvent.SHIFT_MASK);
           delegate.keyPressed(e);
        }
    }

    public final void keyReleased(KeyEvent e) {
        // CAPSLOCK release is preceded by a press
        if (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
            // The delegate gets a press before every Caps Lock release.
            delegate.keyPressed(e);
        }
        delegate.keyReleased(e);
    }
}
