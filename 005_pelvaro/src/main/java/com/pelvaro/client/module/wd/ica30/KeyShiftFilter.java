package com.pelvaro.client.module.wd.ica30;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 *  This class forwards key events to a target listener. Characters that need
 *  the shift key are not forwarded on press; instead, when they are typed, they
 *  are forwarded as a key press with the shift modifier set.
 */
public final class KeyShiftFilter implements KeyListener {
    //
    // Private members
    //
    private KeyListener target;
    //
    // This constructor just takes the target to which it forwards events.
    //
    public KeyShiftFilter(KeyListener target) {
        this.target = target;
    }

    //
    // Unshifted keys are forwarded as they are; shifted characters are
    // sent later from keyTyped.
    //
    public final void keyPressed(KeyEvent e) {
        // Filter out shifted.
        if (!isUpper(e) && !needsShift(e)) {
            target.keyPressed(e);
            // Caps Lock also gets an immediate release
            if (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
                target.keyReleased(e);
            }
        }
    }

    //
    // Shifted characters are forwarded as a press with the shift modifier set.
    //
    public final void keyTyped(KeyEvent e) {
        // A shifted character never reached the target on press, so it is sent here as a press
        // with the shift bit set; no matching release is sent from this filter.
        if (isUpper(e) || needsShift(e)) {
            // Indicate shift key on
            e.setModifiers(e.getModifiers() | KeyEvent.SHIFT_MASK);
            target.keyPressed(e);
        }
    }

    //
    // On release, forward it on; Caps Lock also gets a press first.
    //
    public final void keyReleased(KeyEvent e) {
        // Caps Lock is sent as a full press then release on both its press and its release.
        if (e.getKeyCode() == KeyEvent.VK_CAPS_LOCK) {
            target.keyPressed(e);
        }
        target.keyReleased(e);
    }
    //
    // Returns true for upper case characters.
    //
    private final static boolean isUpper(KeyEvent e) {
        return Character.isUpperCase(e.getKeyChar());
    }

    //
    // Returns true for shifted punctuation.
    //
    private final static boolean needsShift(KeyEvent e) {
        boolean retval = false;
        switch (e.getKeyChar()) {
        case '!':
        case '@':
        case '#':
        case '$':
        case '%':
        case '^':
        case '&':
        case '*':
        case '(':
        case ')':
        case '_':
        case '+':
        case ':':
        case '?':
        case '~':
        case '"':
        case '>':
        case '<':
            retval = true;
            break;
        }
        return (retval);
    }
}
