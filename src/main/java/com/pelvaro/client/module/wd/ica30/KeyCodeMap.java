/*
 * Translates an AWT virtual key code into a short key code for the session through one switch in
 * mapKey, reached from translateKey, which WdInputFilter calls for each key press and release. The
 * variant argument picks between paired keys that share one AWT code: 3 selects numpad Enter, and
 * 2 selects the right-hand Shift, Ctrl or Alt. Codes without a case return -1, and -2 and -3 mark
 * keys the caller handles itself. WdInputFilter tests results against these negative values and
 * against 10 and 37 as literals, so changing any of those constants here needs matching changes
 * there.
 */
package com.pelvaro.client.module.wd.ica30;

import java.awt.event.KeyEvent;

/**
 * Converts from java.awt.Event keycodes to ICA 3.x keyboard events.
 * <p/>
 * A variant argument distinguishes such pairs of keys as numpad
 * ENTER and normal ENTER, or left and right control keys.
 */
class KeyCodeMap {
    /**
     * Session key codes returned by mapKey, grouped by key type rather than ordered by value; no
     * two constants share a value.
     */
    private static final short KEY_BACKSPACE = 0x01;
    private static final short KEY_TAB = 0x02;
    private static final short KEY_ENTER = 0x03;
    /**
     * Escape uses 0, so 0 is a real key code and cannot mean "no mapping"; KEY_NONE (-1) does
     * that.
     */
    private static final short KEY_ESCAPE = 0x00;
    private static final short KEY_LEFT_SHIFT = 0x05;
    private static final short KEY_LEFT_CTRL = 0x04;
    private static final short KEY_LEFT_ALT = 0x08;
    private static final short KEY_RIGHT_SHIFT = 0x06;
    private static final short KEY_RIGHT_CTRL = 0x33;
    private static final short KEY_RIGHT_ALT = 0x35;
    /**
     * WdInputFilter tests for this value, 10, to toggle its caps-lock LED state instead of sending
     * a key.
     */
    private static final short KEY_CAPS_LOCK = 0x0A;
    private static final short KEY_F1 = 0x0B;
    private static final short KEY_F2 = 0x0C;
    private static final short KEY_F3 = 0x0D;
    private static final short KEY_F4 = 0x0E;
    private static final short KEY_F5 = 0x0F;
    private static final short KEY_F6 = 0x10;
    private static final short KEY_F7 = 0x11;
    private static final short KEY_F8 = 0x12;
    private static final short KEY_F9 = 0x13;
    private static final short KEY_F10 = 0x14;
    private static final short KEY_F11 = 0x23;
    private static final short KEY_F12 = 0x24;
    /**
     * WdInputFilter tests for this value, 37, to toggle its num-lock LED state, and sends the key
     * only when the driver's numLockCorrection is set.
     */
    private static final short KEY_NUM_LOCK = 0x25;
    private static final short KEY_NUMPAD0 = 0x1F;
    private static final short KEY_NUMPAD1 = 0x1C;
    private static final short KEY_NUMPAD2 = 0x1D;
    private static final short KEY_NUMPAD3 = 0x1E;
    private static final short KEY_NUMPAD4 = 0x19;
    private static final short KEY_NUMPAD5 = 0x1A;
    private static final short KEY_NUMPAD6 = 0x1B;
    private static final short KEY_NUMPAD7 = 0x16;
    private static final short KEY_NUMPAD8 = 0x17;
    private static final short KEY_NUMPAD9 = 0x18;
    private static final short KEY_NUMPAD_ENTER = 0x32;
    private static final short KEY_NUMPAD_DECIMAL = 0x22;
    private static final short KEY_NUMPAD_SUBTRACT = 0x20;
    private static final short KEY_NUMPAD_ADD = 0x21;
    private static final short KEY_NUMPAD_MULTIPLY = 0x07;
    private static final short KEY_NUMPAD_DIVIDE = 0x34;
    private static final short KEY_DELETE = 0x39;
    private static final short KEY_INSERT = 0x36;
    private static final short KEY_PAGE_UP = 0x38;
    private static final short KEY_PAGE_DOWN = 0x3B;
    private static final short KEY_LEFT = 0x3D;
    private static final short KEY_UP = 0x3C;
    private static final short KEY_RIGHT = 0x3F;
    private static final short KEY_DOWN = 0x3E;
    private static final short KEY_END = 0x3A;
    private static final short KEY_HOME = 0x37;
    private static final short KEY_PRINT_SCREEN = 0x44;
    private static final short KEY_SCROLL_LOCK = 0x15;
    private static final short KEY_PAUSE = 0x43;
    private static final short KEY_SPECIAL_ONE = 0x45;
    private static final short KEY_SPECIAL_TWO = 0x46;
    private static final short KEY_SPECIAL_THREE = 0x47;
    private static final short KEY_SPECIAL_FOUR = 0x48;
    /**
     * Negative codes are never sent as they stand: WdInputFilter turns -2 into key code 0x0A
     * before sending it.
     */
    private static final short KEY_ACTION_SPECIAL = -2;
    /**
     * On -3, WdInputFilter sends key 69 (the same value as KEY_SPECIAL_ONE), and only when the
     * driver's keyboardLayoutName is not empty.
     */
    private static final short KEY_SPECIAL_FIVE = -3;
    /**
     * Returned for any key code with no case; the caller then drops the event and clears its
     * key-pressed state.
     */
    private static final short KEY_NONE = -1;


    /**
     * Only static methods are used; no instances are made.
     */
    private KeyCodeMap() {
    }


    /**
     * Looks scan up in the switch and returns the matching session code, or KEY_NONE. keyVariant
     * changes the result only for Enter, Shift, Ctrl, Alt and Meta.
     */
    private static short mapKey(int scan, char unicode, int keyVariant) {
        short wfKey;

        switch (scan) {
            // VK_CANCEL and VK_PAUSE both give KEY_PAUSE, so the session cannot tell them apart.
            case KeyEvent.VK_CANCEL:
                wfKey = KEY_PAUSE;
                break;
            case KeyEvent.VK_BACK_SPACE:
                wfKey = KEY_BACKSPACE;
                break;
            case KeyEvent.VK_TAB:
                wfKey = KEY_TAB;
                break;
            // Example: VK_ENTER with keyVariant 3 gives KEY_NUMPAD_ENTER (0x32); with any other
            // variant, 0 included, it gives KEY_ENTER (0x03).
            case KeyEvent.VK_ENTER:
                // Could be Enter or Numpad Enter.

                wfKey = (keyVariant == 3) ?
                        KEY_NUMPAD_ENTER : KEY_ENTER;
                break;
            // Only variant 2 picks the right-hand key; any other value, 3 included, falls back to
            // the left one.
            case KeyEvent.VK_SHIFT:
                // Could be Left or Right Shift.

                wfKey = (keyVariant == 2) ?
                        KEY_RIGHT_SHIFT : KEY_LEFT_SHIFT;
                break;
            case KeyEvent.VK_CONTROL:
                // Could be Left or Right Ctrl.

                wfKey = (keyVariant == 2) ?
                        KEY_RIGHT_CTRL : KEY_LEFT_CTRL;
                break;
            case KeyEvent.VK_ALT:
            // Meta falls through to the Alt mapping, so a Meta key reaches the session as Alt.
            case KeyEvent.VK_META:

                // Could be Left or Right Alt.

                wfKey = (keyVariant == 2) ?
                        KEY_RIGHT_ALT : KEY_LEFT_ALT;
                break;
            case KeyEvent.VK_PAUSE:
                wfKey = KEY_PAUSE;
                break;
            case KeyEvent.VK_CAPS_LOCK:
                wfKey = KEY_CAPS_LOCK;
                break;
            // Raw key codes with no named constant map onto the special keys, and several codes
            // share a result, as 28, 256 and 257 all give KEY_SPECIAL_THREE, and 29 and 30 both
            // give KEY_SPECIAL_TWO.
            case 21:
                wfKey = KEY_SPECIAL_FOUR;
                break;
            case 25:
                wfKey = KEY_SPECIAL_FIVE;
                break;
            case KeyEvent.VK_ESCAPE:
                wfKey = KEY_ESCAPE;
                break;
            case 28:
            case 256:
            case 257:
                wfKey = KEY_SPECIAL_THREE;
                break;
            case 29:
                wfKey = KEY_SPECIAL_TWO;
                break;
            case 30:
                wfKey = KEY_SPECIAL_TWO;
                break;
            case 31:
                wfKey = KEY_SPECIAL_ONE;
                break;

            // Navigation keys map one to one, each to its own session code.
            case KeyEvent.VK_PAGE_UP:
                wfKey = KEY_PAGE_UP;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                wfKey = KEY_PAGE_DOWN;
                break;
            case KeyEvent.VK_END:
                wfKey = KEY_END;
                break;
            case KeyEvent.VK_HOME:
                wfKey = KEY_HOME;
                break;
            case KeyEvent.VK_LEFT:
                wfKey = KEY_LEFT;
                break;
            case KeyEvent.VK_UP:
                wfKey = KEY_UP;
                break;
            case KeyEvent.VK_RIGHT:
                wfKey = KEY_RIGHT;
                break;
            case KeyEvent.VK_DOWN:
                wfKey = KEY_DOWN;
                break;

            // Keypad digits and operators map to the KEY_NUMPAD codes; keypad Enter is not here
            // because it arrives as VK_ENTER and the variant decides.
            case KeyEvent.VK_NUMPAD0:
                wfKey = KEY_NUMPAD0;
                break;
            case KeyEvent.VK_NUMPAD1:
                wfKey = KEY_NUMPAD1;
                break;
            case KeyEvent.VK_NUMPAD2:
                wfKey = KEY_NUMPAD2;
                break;
            case KeyEvent.VK_NUMPAD3:
                wfKey = KEY_NUMPAD3;
                break;
            case KeyEvent.VK_NUMPAD4:
                wfKey = KEY_NUMPAD4;
                break;
            case KeyEvent.VK_NUMPAD5:
                wfKey = KEY_NUMPAD5;
                break;
            case KeyEvent.VK_NUMPAD6:
                wfKey = KEY_NUMPAD6;
                break;
            case KeyEvent.VK_NUMPAD7:
                wfKey = KEY_NUMPAD7;
                break;
            case KeyEvent.VK_NUMPAD8:
                wfKey = KEY_NUMPAD8;
                break;
            case KeyEvent.VK_NUMPAD9:
                wfKey = KEY_NUMPAD9;
                break;
            case KeyEvent.VK_MULTIPLY:
                wfKey = KEY_NUMPAD_MULTIPLY;
                break;
            case KeyEvent.VK_ADD:
                wfKey = KEY_NUMPAD_ADD;
                break;
            case KeyEvent.VK_SUBTRACT:
                wfKey = KEY_NUMPAD_SUBTRACT;
                break;
            case KeyEvent.VK_DECIMAL:
                wfKey = KEY_NUMPAD_DECIMAL;
                break;
            case KeyEvent.VK_DIVIDE:
                wfKey = KEY_NUMPAD_DIVIDE;
                break;

            // F1 to F10 take the consecutive codes 0x0B to 0x14, but F11 and F12 jump to 0x23 and
            // 0x24, so F-key codes cannot be computed from one offset.
            case KeyEvent.VK_F1:
                wfKey = KEY_F1;
                break;
            case KeyEvent.VK_F2:
                wfKey = KEY_F2;
                break;
            case KeyEvent.VK_F3:
                wfKey = KEY_F3;
                break;
            case KeyEvent.VK_F4:
                wfKey = KEY_F4;
                break;
            case KeyEvent.VK_F5:
                wfKey = KEY_F5;
                break;
            case KeyEvent.VK_F6:
                wfKey = KEY_F6;
                break;
            case KeyEvent.VK_F7:
                wfKey = KEY_F7;
                break;
            case KeyEvent.VK_F8:
                wfKey = KEY_F8;
                break;
            case KeyEvent.VK_F9:
                wfKey = KEY_F9;
                break;
            case KeyEvent.VK_F10:
                wfKey = KEY_F10;
                break;
            case KeyEvent.VK_F11:
                wfKey = KEY_F11;
                break;
            case KeyEvent.VK_F12:
                wfKey = KEY_F12;
                break;

            case KeyEvent.VK_DELETE:
                wfKey = KEY_DELETE;
                break;
            case KeyEvent.VK_NUM_LOCK:
                wfKey = KEY_NUM_LOCK;
                break;
            case KeyEvent.VK_SCROLL_LOCK:
                wfKey = KEY_SCROLL_LOCK;
                break;
            case KeyEvent.VK_PRINTSCREEN:
                wfKey = KEY_PRINT_SCREEN;
                break;
            case KeyEvent.VK_INSERT:
                wfKey = KEY_INSERT;
                break;

            // Input-method keys:
            case 240:
            // These raw codes share results with earlier cases: 241, 242, 245, 246 and 259 give
            // KEY_SPECIAL_FOUR like 21, and 263 gives KEY_SPECIAL_FIVE like 25.
            case 258:
                wfKey = KEY_ACTION_SPECIAL;
                break;
            case 241:
            case 242:
            case 245:
            case 246:
            case 259:
                wfKey = KEY_SPECIAL_FOUR;
                break;
            case 243:
            case 244:
                wfKey = KEY_SPECIAL_ONE;
                break;
            case 263:
                wfKey = KEY_SPECIAL_FIVE;
                break;

            // Anything else, letters and digits included, yields KEY_NONE; WdInputFilter then
            // drops the press and leaves the character to onKeyTyped.
            default:
                wfKey = KEY_NONE;
                break;
        }

        return wfKey;
    }

    /// Public entry point.
    static short translateKey(int scan, char unicode, int keyVariant) {
        // WdInputFilter.dispatchKey calls this, passing the listener's modifiers argument as
        // keyVariant.
        return mapKey(scan, unicode, keyVariant);
    }
}
