/*
 * Sits between the input source and another InputHandler and forwards each event to the delegate
 * unless the window manager vetoes it. Mouse presses, releases, clicks, moves and drags aimed at a
 * TwiObserver target first go to one of the manager's handle methods, and they pass on only when
 * that call returns true. Enter, exit and modifier events always pass through. Key events aimed at
 * a TwiObserver pass on only while the manager reports a drag. Without a window manager every
 * event is forwarded unchanged. setDelegate must be called before the first event, because every
 * path dereferences the delegate.
 */
package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.io.hid.InputHandler;

import java.awt.Point;
import java.awt.Window;

public class DragPolicy implements InputHandler {
    /**
     * Optional; while it is null, no event is filtered.
     */
    private WindowManager windowManager;
    private InputHandler delegate;

    @Override // com.pelvaro.client.io.hid.InputHandler
    public String getName() {
        return "TWI";
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    /**
     * Builds a full click by sending a press and then a release straight to the delegate, with
     * zero time, click count and modifiers. This skips the window manager's veto.
     */
    void clickAt(Object target, int button, Point coord) {
        this.delegate.mousePressed(target, 0L, button, 0, 0, coord, false);
        this.delegate.mouseReleased(target, 0L, button, 0, 0, coord, false);
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void mousePressed(Object target, long time, int button, int clickcount, int modifiers, Point coord, boolean acquireFocus) {
        boolean allowed = true;
        // Only TwiObserver targets are offered to the manager, and they are cast to Window, so any
        // TwiObserver that reaches here must also be a Window.
        if (this.windowManager != null && (target instanceof TwiObserver)) {
            allowed = this.windowManager.handleButtonDown((Window) target, button, coord);
        }
        // A false answer swallows the event, and the delegate never sees it; the same pattern
        // repeats for the other filtered mouse events.
        if (allowed) {
            this.delegate.mousePressed(target, time, button, clickcount, modifiers, coord, acquireFocus);
        }
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void mouseReleased(Object target, long time, int button, int clickcount, int modifiers, Point coord, boolean acquireFocus) {
        boolean allowed = true;
        if (this.windowManager != null && (target instanceof TwiObserver)) {
            allowed = this.windowManager.handleMove((Window) target, coord);
        }
        if (allowed) {
            this.delegate.mouseReleased(target, time, button, clickcount, modifiers, coord, acquireFocus);
        }
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void mouseClicked(Object target, long time, int button, int clickcount, int modifiers, Point coord, boolean acquireFocus) {
        boolean allowed = true;
        if (this.windowManager != null && (target instanceof TwiObserver)) {
            allowed = this.windowManager.handlePress((Window) target, button, coord);
        }
        if (allowed) {
            this.delegate.mouseClicked(target, time, button, clickcount, modifiers, coord, acquireFocus);
        }
    }

    /**
     * Enter and exit events are never filtered.
     */
    @Override // com.pelvaro.client.io.hid.InputHandler
    public void mouseEntered(Object target, long time, Point coord) {
        this.delegate.mouseEntered(target, time, coord);
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void mouseExited(Object target, long time, Point coord) {
        this.delegate.mouseExited(target, time, coord);
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void mouseMoved(Object target, long time, int clickcount, int modifiers, Point coord, boolean acquireFocus) {
        boolean allowed = true;
        if (this.windowManager != null && (target instanceof TwiObserver)) {
            allowed = this.windowManager.handleEnter((Window) target, coord);
        }
        if (allowed) {
            this.delegate.mouseMoved(target, time, clickcount, modifiers, coord, acquireFocus);
        }
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void mouseDragged(Object target, long time, int clickcount, int modifiers, Point coord, boolean acquireFocus) {
        boolean allowed = true;
        if (this.windowManager != null && (target instanceof TwiObserver)) {
            allowed = this.windowManager.handleRelease((Window) target, clickcount, coord);
        }
        if (allowed) {
            this.delegate.mouseDragged(target, time, clickcount, modifiers, coord, acquireFocus);
        }
    }

    /**
     * Modifier changes always reach the delegate, even while key events for the same target are
     * held back.
     */
    @Override // com.pelvaro.client.io.hid.InputHandler
    public void modifierDown(Object target, long time, int modifiers) {
        this.delegate.modifierDown(target, time, modifiers);
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void modifierUp(Object target, long time, int modifiers) {
        this.delegate.modifierUp(target, time, modifiers);
    }

    /**
     * True when there is no manager, when the target is not a TwiObserver, or when the manager
     * reports a drag. Keys for managed windows are therefore dropped except during a drag.
     */
    private boolean allowsInput(Object target) {
        return this.windowManager == null || !(target instanceof TwiObserver) || this.windowManager.isDragging();
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void keyPressed(Object target, long time, int type, int value, char c, int modifiers) {
        if (allowsInput(target)) {
            this.delegate.keyPressed(target, time, type, value, c, modifiers);
        }
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void keyReleased(Object target, long time, int type, int value, char c, int modifiers) {
        if (allowsInput(target)) {
            this.delegate.keyReleased(target, time, type, value, c, modifiers);
        }
    }

    @Override // com.pelvaro.client.io.hid.InputHandler
    public void keyTyped(Object target, long time, int in, char c, int maxkeysyms) {
        if (allowsInput(target)) {
            this.delegate.keyTyped(target, time, in, c, maxkeysyms);
        }
    }

    public InputHandler getDelegate() {
        return this.delegate;
    }

    public void setDelegate(InputHandler delegate) {
        this.delegate = delegate;
    }
}
