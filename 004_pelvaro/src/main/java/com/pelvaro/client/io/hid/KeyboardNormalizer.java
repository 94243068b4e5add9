/*
 * Sits in a chain of key and mouse handlers and rewrites keyboard events so that the handler
 * behind it sees a consistent sequence. Each key event runs through the modifier, Caps Lock, Num
 * Lock and special-key filters, and key releases also run through the function-key checks. A
 * filter may send synthesized events downstream itself and report the original as intercepted.
 * Otherwise the original is forwarded with a modifier mask rebuilt from tracked state. Mouse
 * press, scroll and drag events first reconcile the tracked modifiers with the event's mask, which
 * can synthesize modifier presses or releases. All output goes to an internal HandlerChain whose
 * target is set through setNextHandler.
 */
package com.pelvaro.client.io.hid;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.ResourceLoader;
import com.pelvaro.client.icaprofile.IcaProfile;
import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * KeyboardNormalizer - Normalizes Java keyboard event sequences before passing them on.
 *
 * Handles modifier keys (including AltGr), Caps Lock, and Num Lock.
 * This handler is very sensitive to the event sequence, change it cautiously.
 */
public class KeyboardNormalizer implements KeyEventHandler {
    /**
     * Always refers to chain after construction, so every event sent downstream goes through the
     * chain's current next handler.
     */
    private KeyEventHandler next;
    /**
     * Owns the link to the downstream handler; getNextHandler and setNextHandler delegate to it,
     * so replacing the target never requires touching next.
     */
    private HandlerChain chain;
    /**
     * Key code of the most recent key down, recorded only on the OS/2 path and never for key code
     * 18; handleFunctionKeys compares releases against it.
     */
    private int lastKeyCode = 0;
    /**
     * Read once from the profile; handleSpecialKey skips its plugin remapping when ResourceLoader
     * reports this layout as set.
     */
    private String keyboardLayout;
    private boolean escapePending = false;
    /**
     * Character already emitted as a typed event on the Mac plugin path; the next type-3 typed
     * event carrying the same character is dropped.
     */
    private char pendingChar;
    /**
     * Set by sendChar after it emits its own typed event, so the platform's typed event that
     * follows the same key down is not forwarded twice; cleared at each key down.
     */
    private boolean charSuppressed = false;
    // === Lock states ===
    private volatile boolean capsLockOn = false;
    /**
     * Like capsLockOn, this is the lock state as last sent downstream; the filters send a lock key
     * tap whenever an incoming key implies a different state, then update the flag.
     */
    private volatile boolean numLockOn = false;
    /**
     * Modifier key states indexed by modifier type:
     * [0]=shift, [1]=ctrl, [2]=alt, [3]=meta
     */
    private boolean[] modifierHeld = new boolean[4];
    /**
     * Entries are set by modifier events of type 2, while modifierHeld tracks every other type;
     * modifierState ORs both arrays, so either one makes the modifier count as down.
     */
    private boolean[] modifierSticky = new boolean[4];
    /**
     * Marks a modifier whose key down was synthesized by releaseModifier rather than typed, so a
     * later type-2 release can close it directly.
     */
    private boolean[] modifierSent = new boolean[4];
    /**
     * Button recorded at the last press on the Apple path, reused for the moves and releases that
     * follow so they match the press.
     */
    private int lastButton;

    public KeyboardNormalizer(IcaProfile profile) {
        super();
        // Falls back to "(Server Default)" when the profile has no KeyboardLayout entry.
        keyboardLayout = profile.getValue("user", "WFClient", "KeyboardLayout", "(Server Default)");
        chain = new HandlerChain();
        next = chain;
    }

    // === Handler identity ===

    public String getName() {
        return "Normalizing";
    }

    public KeyEventHandler getNextHandler() {
        return chain.getNextHandler();
    }

    public void setNextHandler(KeyEventHandler handler) {
        chain.setNextHandler(handler);
    }

    // === KeyEventHandler interface - delegates after filtering ===

    /**
     * Handles mouse press events. Syncs the modifier state, then delegates
     * to the next handler if not consumed.
     */
    public void onMousePress(Object src, long when, int button, int modifiers, int clickCount, Point extraInfo, boolean inputWindow) {
        // Key code 0 sends handleModifierKey into its default branch, which compares the event's
        // mask with tracked state; e.g. a click with SHIFT_MASK while no Shift is tracked first
        // synthesizes a Shift key down.
        handleModifierKey(true, src, when, modifiers, 0, '\uFFFF', -1);
        // The filter returns true only when it already forwarded a remapped press, so the original
        // is then withheld.
        if (!filterMousePress(src, when, button, modifiers, clickCount, extraInfo, inputWindow)) {
            next.onMousePress(src, when, button, modifiers, clickCount, extraInfo, inputWindow);
        }
    }

    /**
     * Handles mouse release events.
     */
    public void onMouseRelease(Object src, long when, int button, int modifiers, int clickCount, Point extraInfo, boolean inputWindow) {
        if (!filterMouseRelease(src, when, button, modifiers, clickCount, extraInfo, inputWindow)) {
            // On the Apple path the release carries the button stored at press time, so a press
            // remapped to 2 is also released as 2.
            if (PlatformInfo.isAppleVendorFlag()) button = lastButton;
            next.onMouseRelease(src, when, button, modifiers, clickCount, extraInfo, inputWindow);
        }
    }

    /**
     * Handles mouse move events.
     */
    public void onMouseMove(Object src, long when, int button, int modifiers, int clickCount, Point extraInfo, boolean inputWindow) {
        if (!filterMouseMove(src, when, button, modifiers, clickCount, extraInfo, inputWindow)) {
            if (PlatformInfo.isAppleVendorFlag()) button = lastButton;
            next.onMouseMove(src, when, button, modifiers, clickCount, extraInfo, inputWindow);
        }
    }

    /**
     * Handles mouse enter events.
     */
    public void onMouseEnter(Object src, long when, Point extraInfo) {
        next.onMouseEnter(src, when, extraInfo);
    }

    /**
     * Handles mouse exit events.
     */
    public void onMouseExit(Object src, long when, Point extraInfo) {
        next.onMouseExit(src, when, extraInfo);
    }

    /**
     * Handles mouse scroll events.
     */
    public void onMouseScroll(Object src, long when, int detail, int modifiers, Point extraInfo, boolean inputWindow) {
        // Reconciles modifiers from the scroll's mask, then forwards the event with its original
        // modifiers.
        handleModifierKey(true, src, when, modifiers, 0, '\uFFFF', -1);
        next.onMouseScroll(src, when, detail, modifiers, extraInfo, inputWindow);
    }

    /**
     * Handles mouse drag events.
     */
    public void onMouseDrag(Object src, long when, int detail, int modifiers, Point extraInfo, boolean inputWindow) {
        handleModifierKey(true, src, when, modifiers, 0, '\uFFFF', -1);
        next.onMouseDrag(src, when, detail, modifiers, extraInfo, inputWindow);
    }

    public void onActivate(Object src, long when, int modifiers) {
        // The mask is built from tracked state rather than from the event, and the original
        // modifiers are forwarded unchanged.
        handleModifierKey(true, src, when, modifierState(), 0, '\uFFFF', -1);
        next.onActivate(src, when, modifiers);
    }

    public void onDeactivate(Object src, long when, int modifiers) {
        handleModifierKey(true, src, when, modifierState(), 0, '\uFFFF', -1);
        next.onDeactivate(src, when, modifiers);
    }

    /**
     * Handles key down events. Applies normalization corrections
     * then delegates.
     */
    public void onKeyDown(Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        // Reset first so that only a sendChar triggered by this key down can suppress its typed
        // event.
        charSuppressed = false;
        if (PlatformInfo.isOs2Java12() && keyCode != 18) {
            lastKeyCode = keyCode;
        }
        // When no filter intercepts, the key is forwarded with modifierState(), so downstream sees
        // tracked modifiers rather than the platform mask.
        if (!handleKeyDown(src, when, modifiers, keyCode, keyChar, type)) {
            next.onKeyDown(src, when, modifierState(), keyCode, keyChar, type);
        }
        // On the Mac plugin, a type-3 key down with code 92 emits its typed event at once;
        // onKeyTyped later discards the matching platform copy.
        if (PlatformInfo.isMacJava142Plugin() && type == 3 && keyCode == 92) {
            next.onKeyTyped(src, when, modifierState(), keyChar, -1);
            escapePending = true;
            pendingChar = keyChar;
        }
    }

    /**
     * Handles key typed events. Forwards character input unless it was
     * already sent or suppressed.
     */
    public void onKeyTyped(Object src, long when, int modifiers, char keyChar, int type) {
        // Drops the duplicate typed event for the character already emitted in onKeyDown and
        // clears the pending character.
        if (PlatformInfo.isMacJava142Plugin() && type == 3 && keyChar == pendingChar) {
            escapePending = false;
            pendingChar = '\0';
            return;
        }
        // charSuppressed is checked first, so characters already sent by sendChar never reach
        // handleKeyTyped or next.
        if (!charSuppressed && !handleKeyTyped(src, when, modifiers, keyChar, type)) {
            next.onKeyTyped(src, when, modifierState(), keyChar, type);
        }
    }

    /**
     * Handles key up events.
     */
    public void onKeyUp(Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        if (!handleKeyUp(src, when, modifiers, keyCode, keyChar, type)) {
            next.onKeyUp(src, when, modifierState(), keyCode, keyChar, type);
        }
    }

    /**
     * Produces the InputEvent-style mask: Shift 1, Ctrl 2, Meta 4, Alt 8. For example, held Shift
     * plus sticky Alt gives 1 | 8 = 9.
     */
    private int modifierState() {
        return (modifierHeld[0] ? 1 : 0)    // Shift
                | (modifierHeld[1] ? 2 : 0)    // Ctrl
                | (modifierHeld[2] ? 8 : 0)    // Alt
                | (modifierHeld[3] ? 4 : 0)    // Meta
                | (modifierSticky[0] ? 1 : 0)  // Sticky Shift
                | (modifierSticky[1] ? 2 : 0)  // Sticky Ctrl
                | (modifierSticky[2] ? 8 : 0)  // Sticky Alt
                | (modifierSticky[3] ? 4 : 0);  // Sticky Meta
    }

    // === Pre-dispatch filters ===

    private boolean handleKeyDown(Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        boolean intercepted = false;
        // |= does not short-circuit, so every filter runs and updates its state even after an
        // earlier one intercepted. The modifier filter runs first so that the Caps Lock check sees
        // the current Shift state.
        intercepted |= handleModifierKey(true, src, when, modifiers, keyCode, keyChar, type);
        intercepted |= handleCapsLock(true, src, when, modifiers, keyCode, keyChar, type);
        intercepted |= handleNumLock(true, src, when, modifiers, keyCode, keyChar, type);
        intercepted |= handleSpecialKey(true, src, when, modifiers, keyCode, keyChar, type);
        return intercepted;
    }

    private boolean handleKeyUp(Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        boolean intercepted = false;
        intercepted |= handleModifierKey(false, src, when, modifiers, keyCode, keyChar, type);
        intercepted |= handleCapsLock(false, src, when, modifiers, keyCode, keyChar, type);
        intercepted |= handleNumLock(false, src, when, modifiers, keyCode, keyChar, type);
        intercepted |= handleSpecialKey(false, src, when, modifiers, keyCode, keyChar, type);
        // Runs only on release and always returns false, so it can add a key down ahead of the
        // release but never withholds it.
        intercepted |= handleFunctionKeys(src, when, modifiers, keyCode, keyChar, type);
        return intercepted;
    }

    private boolean handleKeyTyped(Object src, long when, int modifiers, char keyChar, int type) {
        // Typed events are filtered only through charSuppressed and the Mac plugin check, never
        // here.
        return false;
    }

    // === Modifier state management ===

    private boolean handleModifierKey(boolean pressed, Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        // Modifier keys update tracked state; any other key takes the default branch, which
        // reconciles tracked modifiers against the key's own mask before the key is forwarded.
        switch (keyCode) {
            case KeyEvent.VK_SHIFT:
                if (handleModifierSide(pressed, src, when, modifiers, keyCode, keyChar, type, 0, KeyEvent.SHIFT_MASK)) {
                    return true;
                }
                break;
            case KeyEvent.VK_CONTROL:
                if (handleModifierSide(pressed, src, when, modifiers, keyCode, keyChar, type, 1, KeyEvent.CTRL_MASK)) {
                    return true;
                }
                break;
            case KeyEvent.VK_ALT:
                if (handleModifierSide(pressed, src, when, modifiers, keyCode, keyChar, type, 2, KeyEvent.ALT_MASK)) {
                    return true;
                }
                break;
            case KeyEvent.VK_META:
                if (handleModifierSide(pressed, src, when, modifiers, keyCode, keyChar, type, 3, KeyEvent.META_MASK)) {
                    return true;
                }
                break;
            // AltGr is mapped to the Alt index as a type-2 key, so it ends up in
            // modifierSticky[2].
            case KeyEvent.VK_ALT_GRAPH:
                // AltGr is treated as the Alt key of type 2
                if (handleModifierSide(pressed, src, when, modifiers, KeyEvent.VK_ALT, keyChar, 2, 2, KeyEvent.ALT_MASK)) {
                    return true;
                }
                // When handleModifierSide did not consume the event, an Alt key of type 2 is sent
                // in its place, and the AltGr event itself is always reported as intercepted.
                sendKey(src, when, KeyEvent.VK_ALT, 2, pressed);
                return true;
            default:
                int state = modifiers;
                // An AltGr mask counts as Alt, so a character typed with AltGr held does not
                // release the tracked Alt.
                if ((state & KeyEvent.ALT_GRAPH_MASK) != 0) state |= KeyEvent.ALT_MASK;
                releaseModifier(src, when, state, KeyEvent.VK_SHIFT, keyChar, KeyEvent.SHIFT_MASK, 0);
                releaseModifier(src, when, state, KeyEvent.VK_CONTROL, keyChar, KeyEvent.CTRL_MASK, 1);
                releaseModifier(src, when, state, KeyEvent.VK_ALT, keyChar, KeyEvent.ALT_MASK, 2);
                releaseModifier(src, when, state, KeyEvent.VK_META, keyChar, KeyEvent.META_MASK, 3);
        }

        return false;
    }

    /**
     * Returns true when the modifier event must not be forwarded. Releases for a modifier that is
     * not tracked as down are swallowed, which drops duplicate or unpaired key ups.
     */
    private boolean handleModifierSide(boolean pressed, Object src, long when, int modifiers, int keyCode, char keyChar, int keyLocation, int modIndex, int modMask) {
        // Type-2 presses only mark the modifier sticky. A type-2 release clears sticky and
        // forwards if sticky was set; otherwise it closes a held modifier.
        if (keyLocation == 2) {
            if (pressed) {
                modifierSticky[modIndex] = true;
            } else {
                if (!modifierSticky[modIndex]) {
                    if (modifierHeld[modIndex]) {
                        // A synthesized press is closed by sending the release straight to next,
                        // after clearing held so that the mask in that release no longer includes
                        // it.
                        if (modifierSent[modIndex]) {
                            modifierHeld[modIndex] = false;
                            next.onKeyUp(src, when, modifierState(), keyCode, keyChar, -1);
                            modifierSent[modIndex] = false;
                            return true;
                        }
                        // Held but not synthesized: releaseModifier sends a release only if the
                        // event's mask no longer shows the modifier.
                        releaseModifier(src, when, modifiers, keyCode, keyChar, modMask, modIndex);
                        return true;
                    }
                    return true;
                }
                modifierSticky[modIndex] = false;
            }
        } else if (pressed) {
            modifierHeld[modIndex] = true;
        } else {
            if (!modifierHeld[modIndex]) {
                // A release of another type while only the sticky flag is set goes through
                // releaseModifier, which can emit a type-2 release to clear it.
                if (modifierSticky[modIndex]) {
                    releaseModifier(src, when, modifiers, keyCode, keyChar, modMask, modIndex);
                    return true;
                }
                return true;
            }
            modifierHeld[modIndex] = false;
            // Clearing sent here means a later type-2 release no longer takes the direct path.
            modifierSent[modIndex] = false;
        }

        return false;
    }

    /**
     * Brings tracked state in line with one bit of a mask. If the bit is set and nothing is
     * tracked, a press is synthesized. If the bit is clear, a release is sent for each of held and
     * sticky that is still set.
     */
    private void releaseModifier(Object src, long when, int modifiers, int keyCode, char keyChar, int modMask, int modIndex) {
        if ((modifiers & modMask) != 0) {
            if (!modifierHeld[modIndex] && !modifierSticky[modIndex]) {
                // Goes through this.onKeyDown rather than next, so the synthesized press passes
                // the filters and sets modifierHeld before being forwarded; modifierSent is marked
                // afterwards.
                onKeyDown(src, when, 0, keyCode, keyChar, -1);
                modifierSent[modIndex] = true;
            }
        } else {
            if (modifierHeld[modIndex]) {
                onKeyUp(src, when, 0, keyCode, keyChar, -1);
            }
            if (modifierSticky[modIndex]) {
                // Type 2 routes the release into the sticky branch of handleModifierSide, which
                // clears modifierSticky and forwards it.
                onKeyUp(src, when, 0, keyCode, keyChar, 2);
            }
        }
    }

    // === Caps Lock / Num Lock ===

    private boolean handleCapsLock(boolean pressed, Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        // On these platforms Caps Lock down means on and up means off. A state change is sent as a
        // full down/up tap, and events that match the current state are swallowed.
        if (PlatformInfo.isSolarisOrMacOs() && keyCode == KeyEvent.VK_CAPS_LOCK) {
            if (pressed == capsLockOn) {
                return true;
            }
            capsLockOn = pressed;
            next.onKeyDown(src, when, modifiers, keyCode, keyChar, type);
            next.onKeyUp(src, when, modifiers, keyCode, keyChar, type);
            return true;
        }

        // Elsewhere each Caps Lock press toggles the tracked state, and the key still passes
        // through.
        if (pressed && keyCode == KeyEvent.VK_CAPS_LOCK) {
            capsLockOn = !capsLockOn;
            return false;
        }

        // Letters only, with codes below 64046. A mismatch between the letter's case and the
        // tracked state sends a Caps Lock tap before the key is forwarded, because the filter
        // returns false.
        if (!PlatformInfo.isNullOrMaxChar(keyChar) && (keyChar & '\uFFFF') < 64046) {
            if (Character.isLetter(keyChar)) {
                // Here the expected case is Caps Lock XOR Shift, checked on presses only. For
                // example, with Shift up and Caps Lock off, an 'A' gives capsLockOn == shiftDown,
                // so a tap is sent and capsLockOn becomes true.
                if (PlatformInfo.isLegacyDesktop()) {
                    if (pressed) {
                        boolean shiftDown = modifierHeld[0] || modifierSticky[0];
                        if (Character.isUpperCase(keyChar)) {
                            if (capsLockOn == shiftDown) {
                                sendCapsLockTap(src, when);
                                capsLockOn = !shiftDown;
                                return false;
                            }
                        } else if (Character.isLowerCase(keyChar) && capsLockOn != shiftDown) {
                            sendCapsLockTap(src, when);
                            capsLockOn = shiftDown;
                            return false;
                        }
                    }
                } else {
                    // On other desktops Caps Lock OR Shift counts as upper case, and both presses
                    // and releases are checked. For example, 'A' with neither active sends a tap
                    // and sets capsLockOn.
                    boolean upperCaseActive = capsLockOn || modifierHeld[0] || modifierSticky[0];
                    if (Character.isUpperCase(keyChar)) {
                        if (!upperCaseActive) {
                            sendCapsLockTap(src, when);
                            capsLockOn = true;
                            return false;
                        }
                    } else if (Character.isLowerCase(keyChar) && upperCaseActive) {
                        sendCapsLockTap(src, when);
                        capsLockOn = false;
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sent directly to next with no modifiers, so it bypasses this normalizer's own Caps Lock
     * toggling.
     */
    private void sendCapsLockTap(Object src, long when) {
        next.onKeyDown(src, when, 0, KeyEvent.VK_CAPS_LOCK, '\uFFFF', -1);
        next.onKeyUp(src, when, 0, KeyEvent.VK_CAPS_LOCK, '\uFFFF', -1);
    }

    private boolean handleNumLock(boolean pressed, Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        // A real Num Lock press only flips the tracked state and is forwarded.
        if (pressed && keyCode == KeyEvent.VK_NUM_LOCK) {
            numLockOn = !numLockOn;
            return false;
        }

        // A digit character whose key code lies outside VK_0..VK_9 requires Num Lock on; a tap is
        // sent first if it is tracked as off.
        if (keyChar >= '0' && keyChar <= '9') {
            if (keyCode < KeyEvent.VK_0 || keyCode > KeyEvent.VK_9) {
                if (!numLockOn) {
                    next.onKeyDown(src, when, 0, KeyEvent.VK_NUM_LOCK, '\uFFFF', -1);
                    next.onKeyUp(src, when, 0, KeyEvent.VK_NUM_LOCK, '\uFFFF', -1);
                }
                numLockOn = true;
            }
        } else {
            // Navigation keys of type 3, and keypad digit codes without a digit character, require
            // Num Lock off; a tap is sent if it is tracked as on.
            switch (keyCode) {
                case KeyEvent.VK_PAGE_UP:
                case KeyEvent.VK_PAGE_DOWN:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_END:
                case 127:
                case 155:
                    if (type == 3) {
                        if (numLockOn) {
                            next.onKeyDown(src, when, 0, KeyEvent.VK_NUM_LOCK, '\uFFFF', -1);
                            next.onKeyUp(src, when, 0, KeyEvent.VK_NUM_LOCK, '\uFFFF', -1);
                        }
                        numLockOn = false;
                    }
                    break;
                case KeyEvent.VK_NUMPAD0:
                case KeyEvent.VK_NUMPAD1:
                case KeyEvent.VK_NUMPAD2:
                case KeyEvent.VK_NUMPAD3:
                case KeyEvent.VK_NUMPAD4:
                case KeyEvent.VK_NUMPAD5:
                case KeyEvent.VK_NUMPAD6:
                case KeyEvent.VK_NUMPAD7:
                case KeyEvent.VK_NUMPAD8:
                case KeyEvent.VK_NUMPAD9:
                    if (numLockOn) {
                        next.onKeyDown(src, when, 0, KeyEvent.VK_NUM_LOCK, '\uFFFF', -1);
                        next.onKeyUp(src, when, 0, KeyEvent.VK_NUM_LOCK, '\uFFFF', -1);
                    }
                    numLockOn = false;
                    break;
            }
        }

        return false;
    }

    // === Special keys and helpers ===

    private boolean handleSpecialKey(boolean pressed, Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        // A space arriving without a usable character is re-sent with ' ' and intercepted.
        if (PlatformInfo.isNullOrMaxChar(keyChar) && keyCode == KeyEvent.VK_SPACE) {
            sendChar(src, when, keyCode, ' ', pressed);
            return true;
        }

        // Character 0x1c is re-sent as '#' for codes 520 and 222, or as '\\' for codes 92 and 220.
        // This branch does not intercept, so the original key down still follows, while its typed
        // event is suppressed.
        if (keyChar == '\u001c') {
            if (keyCode != 520 && keyCode != 222) {
                if (keyCode == 92 || keyCode == 220) {
                    sendChar(src, when, keyCode, '\\', pressed);
                }
            } else {
                sendChar(src, when, keyCode, '#', pressed);
            }
        }

        // These remaps apply only in the plugin runtime when no keyboard layout is configured, and
        // each one intercepts the original key.
        if (PlatformInfo.isJavaPluginRuntime() && !ResourceLoader.isKeyboardLayoutSet(keyboardLayout)) {
            if (PlatformInfo.isNullOrMaxChar(keyChar) && keyCode == KeyEvent.VK_0) {
                sendChar(src, when, keyCode, '\uFF66', pressed);
                return true;
            }

            if (PlatformInfo.isMacOsPlatform() && keyCode == KeyEvent.VK_0 && (modifiers & KeyEvent.SHIFT_MASK) != 0) {
                sendChar(src, when, keyCode, '\uFF66', pressed);
                return true;
            }

            if (keyChar == '\\') {
                char normalizedChar;
                // Codes 226 and VK_BACK_SLASH always become char 65435; other backslash keys keep
                // '\\' only where keepsBackslashKey is true.
                if (keyCode != 226 && keyCode != KeyEvent.VK_BACK_SLASH) {
                    if (PlatformInfo.keepsBackslashKey()) {
                        normalizedChar = keyChar;
                    } else {
                        normalizedChar = 65435;
                    }
                } else {
                    normalizedChar = 65435;
                }

                sendChar(src, when, keyCode, normalizedChar, pressed);
                return true;
            }
        }

        return false;
    }

    /**
     * A press emits both key down and typed and sets charSuppressed, so the platform's own typed
     * event for this key is dropped. A release emits only the key up.
     */
    private void sendChar(Object src, long when, int keyCode, char keyChar, boolean pressed) {
        if (pressed) {
            next.onKeyDown(src, when, modifierState(), keyCode, keyChar, -1);
            next.onKeyTyped(src, when, modifierState(), keyChar, -1);
            charSuppressed = true;
        } else {
            next.onKeyUp(src, when, modifierState(), keyCode, keyChar, -1);
        }
    }

    /**
     * Carries no character, and keeps the given type so that downstream sees the key at that type.
     */
    private void sendKey(Object src, long when, int keyCode, int type, boolean pressed) {
        if (pressed) {
            next.onKeyDown(src, when, modifierState(), keyCode, '\uFFFF', type);
        } else {
            next.onKeyUp(src, when, modifierState(), keyCode, '\uFFFF', type);
        }
    }

    private boolean handleFunctionKeys(Object src, long when, int modifiers, int keyCode, char keyChar, int type) {
        // OS/2 with Alt down: a release of F4..F11 that differs from the last recorded key down is
        // preceded by a synthesized key down.
        if (PlatformInfo.isOs2Java12() && (modifierHeld[2] || modifierSticky[2])) {
            if (lastKeyCode != keyCode && keyCode >= KeyEvent.VK_F4 && keyCode <= KeyEvent.VK_F11) {
                next.onKeyDown(src, when, modifierState(), keyCode, '\uFFFF', type);
            }
        }

        // Key code 154 on a Windows host gets the same treatment, compared against lastKeyCode.
        if (PlatformInfo.isWindowsHost() && lastKeyCode != keyCode && keyCode == 154) {
            next.onKeyDown(src, when, modifierState(), keyCode, '\uFFFF', type);
        }

        return false;
    }

    // === Mouse filtering ===

    private boolean filterMousePress(Object src, long when, int button, int modifiers, int clickCount, Point extraInfo, boolean inputWindow) {
        // The OR with false leaves the result equal to what dispatchMouse returns; 501 marks a
        // press, 502 a release and 500 a move within dispatchMouse.
        return false | dispatchMouse(501, src, when, button, modifiers, clickCount, extraInfo, inputWindow);
    }

    private boolean filterMouseRelease(Object src, long when, int button, int modifiers, int clickCount, Point extraInfo, boolean inputWindow) {
        return false | dispatchMouse(502, src, when, button, modifiers, clickCount, extraInfo, inputWindow);
    }

    private boolean filterMouseMove(Object src, long when, int button, int modifiers, int clickCount, Point extraInfo, boolean inputWindow) {
        return false | dispatchMouse(500, src, when, button, modifiers, clickCount, extraInfo, inputWindow);
    }

    /**
     * Returns true only when it remapped the button and forwarded the event itself; otherwise the
     * caller forwards the original.
     */
    private boolean dispatchMouse(int type, Object src, long when, int button, int modifiers, int clickCount, Point extraInfo, boolean inputWindow) {
        int actualButton = button;

        if (PlatformInfo.isAppleVendorFlag()) {
            // Modifier bit 4 on a button-less event is mapped to button 2
            if (button == 0 && (modifiers & 4) != 0) {
                actualButton = 2;
            }
            if (type == 501) {
                lastButton = actualButton;
            }
        }

        // Unchanged buttons are left to the caller, which on the Apple path still substitutes
        // lastButton for moves and releases.
        if (actualButton == button) {
            return false;
        }
        // Remapped moves and releases carry lastButton on the Apple path; presses carry the
        // remapped button itself.
        if (type == 500) {
            if (PlatformInfo.isAppleVendorFlag()) {
                actualButton = lastButton;
            }
            next.onMouseMove(src, when, actualButton, modifiers, clickCount, extraInfo, inputWindow);
        } else if (type == 501) {
            next.onMousePress(src, when, actualButton, modifiers, clickCount, extraInfo, inputWindow);
        } else if (type == 502) {
            if (PlatformInfo.isAppleVendorFlag()) {
                actualButton = lastButton;
            }
            next.onMouseRelease(src, when, actualButton, modifiers, clickCount, extraInfo, inputWindow);
        } else {
            return false;
        }
        return true;
    }
}
