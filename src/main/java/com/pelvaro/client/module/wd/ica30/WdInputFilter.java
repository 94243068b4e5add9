/*
 * Receives mouse, pointer, wheel and keyboard events as the last sink in a chain and turns them
 * into driver calls. Pointer positions go through scaleToAbsolute, which clamps them to the size
 * set by resize and scales them into cursorPoint; wheel events reuse the last stored point. Key
 * events go through KeyCodeMap, with Caps Lock and Num Lock tracked here and reported as LED bits,
 * and typed characters are dropped while the last mapped key event was a press.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.SizeListener;
import com.pelvaro.client.io.hid.HidEventSink;
import com.pelvaro.client.module.winstation.WinstationFlags;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Translates java events into WFICA 3.x 16-bit keyboard and mouse (pointer)
 * event messages, forwarding them to the specified WinstationDriver.
 */
public class WdInputFilter implements HidEventSink, WinstationFlags, SizeListener {
    /**
     * LED bits sent by modifierBits(): 0x40 while capsLockOn is set, 0x20 while numLockOn is
     * set.
     */
    private static final byte FLAG_CAPS_LOCK = (byte) 0x40;
    private static final byte FLAG_NUM_LOCK = (byte) 0x20;

    private ICA30WinstationDriver driver;
    /**
     * Set true by a mapped key press, cleared by a release or by an unmapped key; onKeyTyped sends
     * characters only while it is false.
     */
    private boolean keyPressed = false;
    private Dimension displaySize = new Dimension();
    /**
     * Last scaled position, reused by the wheel handlers; it stays at 0,0 until a pointer event
     * arrives with a positive display size.
     */
    private final Point cursorPoint = new Point();
    /**
     * Indexed by the count argument of the mouse handlers, so count must be 0, 1 or 2; releases
     * shift the flag left once, so 2 becomes 4.
     */
    private static final int[] buttonFlags = {2, 32, 8};
    private boolean capsLockOn = false;
    private boolean numLockOn = false;

    public WdInputFilter(ICA30WinstationDriver driver) {
        this.driver = driver;
    }


    public String getName() {
        return "WD";
    }


    public HidEventSink getNext() {
        return null;
    }


    /**
     * Any non-null sink throws, and null is accepted, so this filter always stays last.
     */
    public void setNext(HidEventSink sink) {
        if (sink != null) {
            throw new IllegalArgumentException("Cannot add an InputDriverFilter to the WDInputDriverFilter");
        }
    }


    /**
     * Copies width and height into the existing Dimension, so later changes to the caller's object
     * do not affect scaling.
     */
    void applySize(Dimension displaySize) {
        this.displaySize.setSize(displaySize);
    }


    /**
     * Applies a new display size.
     *
     * @param size Size of the resized window.
     */
    public void resize(Dimension size) {
        applySize(size);
    }


    /**
     * Converts the specified point from an absolute pixel coordinate to a
     * relative coordinate, scaled to the display size, and stores it in
     * cursorPoint. Nothing is stored while the display size is empty.
     *
     * @param input Absolute pixel coordinates (0, 0 is top/left).
     */
    private void scaleToAbsolute(Point input) {
        int pixelWidth = displaySize.width;
        int pixelHeight = displaySize.height;

        // A zero size would divide by zero below, so cursorPoint keeps its previous value instead.
        if ((pixelWidth > 0) && (pixelHeight > 0)) {
            int input_x = input.x;
            int input_y = input.y;

            // Clamp to the display bounds:
            if (input_x < 0)
                input_x = 0;

            if (input_x >= pixelWidth)
                input_x = pixelWidth - 1;

            if (input_y < 0)
                input_y = 0;

            if (input_y >= pixelHeight)
                input_y = pixelHeight - 1;

            // Scale to 0-65535 range:
            final int cursorX = (input_x * 65536) / pixelWidth;
            // Clamping to size minus one keeps results below 65536: x 799 on an 800-pixel width
            // gives 799 * 65536 / 800 = 65454, and x 399 gives 32686.
            final int cursorY = (input_y * 65536) / pixelHeight;

            cursorPoint.setLocation(cursorX, cursorY);
        }
    }


    public void onMousePressed(Object source, long when, int count, int buttonDown, int buttonUp, Point location, boolean popupTrigger) {
        int flag = buttonFlags[count];
        scaleToAbsolute(location);
        final int x = cursorPoint.x;
        final int y = cursorPoint.y;

        // A buttonUp of 2 adds 0x80 to the press flag.
        if (buttonUp == 2)
            flag |= 0x80;

        driver.sendPointerEvent(x, y, flag);
    }


    public void onMouseReleased(Object source, long when, int count, int buttonDown, int buttonUp, Point location, boolean popupTrigger) {
        // Example: count 1 gives 32, sent as 64.
        final int flag = buttonFlags[count] << 1;
        scaleToAbsolute(location);
        driver.sendPointerEvent(cursorPoint.x, cursorPoint.y, flag);
    }


    public void onMouseDragged(Object source, long when, int count, int buttonDown, int buttonUp, Point location, boolean popupTrigger) {
    }


    public void onMouseEntered(Object source, long when, Point location) {
    }


    public void onMouseExited(Object source, long when, Point location) {
    }


    public void onPointerDown(Object source, long when, int count, int pressure, Point location, boolean popupTrigger) {
        // Down and up both send flag 1, since onPointerUp just calls this method.
        scaleToAbsolute(location);
        driver.sendPointerEvent(cursorPoint.x, cursorPoint.y, 1);
    }


    public void onPointerUp(Object source, long when, int count, int pressure, Point location, boolean popupTrigger) {
        onPointerDown(source, when, count, pressure, location, popupTrigger);
    }


    public void onKeyDown(Object source, long when, int delta) {
        // Delta is cut to a short and sent with flag 32 at the last stored cursorPoint, not at any
        // new location.
        driver.sendWheelEvent(cursorPoint.x, cursorPoint.y, 32, (short) delta);
    }


    public void onKeyUp(Object source, long when, int delta) {
        driver.sendWheelEvent(cursorPoint.x, cursorPoint.y, 32, (short) delta);
    }


    public void onKeyPressed(Object source, long when, int scan, int keyCode, char keyChar, int modifiers) {
        dispatchKey(source, when, scan, keyCode, keyChar, modifiers, true);
    }


    public void onKeyReleased(Object source, long when, int scan, int keyCode, char keyChar, int modifiers) {
        dispatchKey(source, when, scan, keyCode, keyChar, modifiers, false);
    }


    public void onKeyTyped(Object source, long when, int scan, char keyChar, int modifiers) {
        // The second argument is true only when modifiers equals exactly 100.
        if (!keyPressed && !PlatformInfo.isNullOrMaxChar(keyChar)) {
            driver.sendChar(keyChar, modifiers == 100);
        }
    }


    private void dispatchKey(Object source, long when, int scan, int keyCode, char keyChar, int modifiers, boolean pressed) {
        short sessionKey = KeyCodeMap.translateKey(keyCode, keyChar, modifiers);

        // No mapping for this key:
        if (sessionKey == -1) {
            keyPressed = false;
            return;
        }

        // Set before the special cases, so Caps Lock, Num Lock and -3 presses also hold back
        // onKeyTyped until released.
        keyPressed = pressed;

        if (sessionKey == 10) {
            // Caps lock:
            if (pressed) {
                // Only the press toggles the state; Caps Lock itself is never sent as a key.
                capsLockOn = !capsLockOn;
                driver.sendLeds(modifierBits());
            }
        } else if (sessionKey == 37) {
            // Num lock:
            if (driver.numLockCorrection)
                driver.sendKey(sessionKey, pressed);

            if (pressed) {
                numLockOn = !numLockOn;
                driver.sendLeds(modifierBits());
            }
        } else if (sessionKey == -3) {
            // With an empty layout name the key is swallowed entirely.
            if (!StringUtils.isEmpty(driver.keyboardLayoutName)) {
                driver.sendKey((short) 69, pressed);
            }
        } else {
            // The action-special key is sent as code 0x0A:
            if (sessionKey == -2) {
                sessionKey = 0x0A;
            }

            driver.sendKey(sessionKey, pressed);
        }
    }


    /**
     * Example: both locks on gives 0x40 | 0x20 = 0x60; both off gives 0.
     */
    private byte modifierBits() {
        byte bits = 0;

        bits |= (capsLockOn ? FLAG_CAPS_LOCK : 0);
        bits |= (numLockOn ? FLAG_NUM_LOCK : 0);

        return bits;
    }
}
