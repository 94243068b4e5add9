/*
 * A background thread that delays and filters focus changes for seamless windows, then reports the
 * chosen window handle through the message writer. Requests record a wanted window in
 * currentFocus, while focus events from local windows set targetFocus. The run loop polls about
 * every 75 ms and sends a request that has differed from the target for more than 150 ms. All
 * focus fields are guarded by this object's monitor. Suspension blocks new requests, and shutdown
 * ends the loop.
 */
package com.pelvaro.client.module.vd.twi.impl;

public class FocusManager extends Thread {

    private static final long FOCUS_DELAY_MS = 150;
    private static final int DEFAULT_MODE = 0;
    private final TwiMessageWriter owner;
    private final SeamlessWindowManager renderer;
    private volatile boolean focusSuspended = false;
    private volatile boolean stopRequested = false;
    private volatile long focusRequestTime;
    private volatile boolean focusChangePending;

    /**
     * Holds the most recently requested window. targetFocus holds the window that focus events
     * last accepted, and lastFocusable keeps the last non-null target for restoreFocus.
     */
    private TwiWindow currentFocus = null;
    private TwiWindow lastFocusable = null;
    private TwiWindow targetFocus = null;

    private static final boolean FLAG_ON = true;
    private static final boolean FLAG_OFF = false;

    FocusManager(TwiMessageWriter owner, SeamlessWindowManager renderer) {
        super("TWI FocusManager");
        this.owner = owner;
        this.renderer = renderer;
    }

    void focusGained(TwiWindow w) {
        setFocusTarget(w, FLAG_ON);
    }

    void focusLost(TwiWindow w) {
        setFocusTarget(w, FLAG_OFF);
    }

    void focusReleased(TwiWindow w) {
        setFocusTarget(w, FLAG_OFF);
    }

    /**
     * Plain windows request focus; any other window drops its modal flag and cancels a pending
     * request instead.
     */
    void updateFocus(TwiWindow w) {
        if (w.isPlainWindow()) {
            requestFocusChange(w);
        } else {
            w.clearModalFlag();
            cancelPendingFocus();
        }
    }

    /**
     * Focus is cleared only when the window is plain, topmost or captionless.
     */
    void clearFocusIfInvalid(TwiWindow w) {
        if (w.isPlainWindow() || w.isTopmost() || w.isCaptionless()) {
            requestFocusChange(null);
        }
    }

    void restoreFocus() {
        requestFocusChange(lastFocusable);
    }

    void clearFocus() {
        requestFocusChange(null);
    }

    synchronized void setSuspended(boolean b) {
        focusSuspended = b;
    }

    public void run() {
        try {
            while (!stopRequested) {
                Thread.sleep(75);
                synchronized (this) {
                    if (focusChangePending) {
                        if (targetFocus != currentFocus) {
                            // Example: a request at t=1000 is checked near 1075 and 1150, where
                            // 150 is not greater than the delay, and is applied near 1225.
                            if (System.currentTimeMillis() - focusRequestTime
                                    > FOCUS_DELAY_MS) {
                                applyFocus(currentFocus);
                            }
                        } else {
                            // Focus events already caught up with the request, so nothing needs to
                            // be sent.
                            focusChangePending = false;
                        }
                    }
                }
            }
        } catch (InterruptedException ie) {
            // bail
        }
    }

    /**
     * The interrupt wakes the sleep, so the loop exits through the InterruptedException path.
     */
    public void shutdown() {
        stopRequested = true;
        interrupt();
    }

    /**
     * A null window sends handle 0. If the renderer returns a flagged node for the window, that
     * node becomes the focus and is hidden. Afterwards target and request match, so the run loop
     * stops retrying.
     */
    private synchronized void applyFocus(
            TwiWindow window) {
        int handle = 0;

        if (window != null) {
            TwiWindow modal = renderer.findNodeWithFlag(window);
            if (modal != null) {
                window = modal;
                currentFocus = window;
                window.hide();
            }
            handle = window.getHandle();
        }
        owner.sendAction(handle);
        // With the modal flag ignored, the window is adopted as the target only if it is null or
        // plain.
        setFocusTarget(window, FLAG_OFF);
        cancelPendingFocus();
    }

    private synchronized void requestFocusChange(
            TwiWindow target) {
        if (stopRequested || focusSuspended) {
            return;
        }
        currentFocus = target;
        if (currentFocus != targetFocus) {
            focusRequestTime = System.currentTimeMillis();
            focusChangePending = true;
        } else {
            cancelPendingFocus();
        }
    }

    private synchronized void cancelPendingFocus() {
        focusChangePending = false;
    }

    /**
     * A window is accepted as the target when it is null or plain, or when the modal flag is
     * honored and set on a window that is not topmost, captionless or borderless. Otherwise the
     * call changes nothing, and any pending request stays pending.
     */
    private synchronized void setFocusTarget(TwiWindow window,
            boolean bHonorModalFlag) {
        if ((window == null) || window.isPlainWindow()
                || (bHonorModalFlag && window.hasModalFlag() && !window.isTopmost()
                && !window.isCaptionless() && !window.isBorderless())) {
            targetFocus = window;
            if (targetFocus != null) {
                lastFocusable = targetFocus;
            }
            cancelPendingFocus();
        }
    }
}
