/*
 * Debounces focus changes for the managed windows on a background thread. Callers schedule a
 * candidate window, or null for none. The thread wakes every 75 ms, and once a request has waited
 * more than 150 ms without being replaced, it resolves the active child, reports its id through
 * sendDeactivate and clears the request. setFocusCandidate records the window last taken as
 * candidate, and a scheduled request for that same window is dropped instead of sent. All state
 * changes go through the thread's own monitor.
 */
package com.pelvaro.client.module.vd.twi.impl;

public class PointerThread extends Thread {
    private final EventSink session;
    private final WindowManager windows;
    private volatile boolean suspended = false;
    private volatile boolean stopRequested = false;
    /**
     * Time of the latest scheduleFocus call. Each new request resets it, so a burst of requests
     * collapses into the last one.
     */
    private volatile long pendingSince;
    private volatile boolean pending;
    private TwiWindow focused;
    private TwiWindow lastFocused;
    /**
     * Window last recorded by setFocusCandidate; a pending request for it is cancelled instead of
     * applied.
     */
    private TwiWindow lastDeferred;

    PointerThread(EventSink session, WindowManager windows) {
        super("TWI FocusManager");
        this.focused = null;
        this.lastFocused = null;
        this.lastDeferred = null;
        this.session = session;
        this.windows = windows;
    }

    void requestFocus(TwiWindow window) {
        setFocusCandidate(window, true);
    }

    void releaseFocus(TwiWindow window) {
        setFocusCandidate(window, false);
    }

    void dropFocus(TwiWindow window) {
        setFocusCandidate(window, false);
    }

    /**
     * Normal windows get focus scheduled. For other windows the restriction is cleared and any
     * pending request is cancelled with no replacement.
     */
    void handleActivate(TwiWindow window) {
        if (window.isNormal()) {
            scheduleFocus(window);
        } else {
            window.clearRestriction();
            cancelFocus();
        }
    }

    void handleHidden(TwiWindow window) {
        if (window.isNormal() || window.isPersistent() || window.isFloating()) {
            scheduleFocus(null);
        }
    }

    void restoreFocus() {
        scheduleFocus(this.lastFocused);
    }

    void clearFocus() {
        scheduleFocus(null);
    }

    /**
     * While suspended, scheduleFocus ignores every request, but a request that is already pending
     * still fires.
     */
    synchronized void setSuspended(boolean suspend) {
        this.suspended = suspend;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        while (!this.stopRequested) {
            try {
                Thread.sleep(75L);
                synchronized (this) {
                    if (this.pending) {
                        // Timing example: a request made just after a poll is checked about 75 and
                        // 150 ms later and applied at about 225 ms, because 150 is not above the
                        // limit. The delay therefore falls between just over 150 ms and roughly
                        // 225 ms.
                        if (this.focused != null && this.lastDeferred == this.focused) {
                            this.pending = false;
                        } else if (System.currentTimeMillis() - this.pendingSince > 150) {
                            applyFocus(this.focused);
                        }
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void shutdown() {
        this.stopRequested = true;
        interrupt();
    }

    private synchronized void applyFocus(TwiWindow window) {
        int hwnd;
        if (window == null) {
            hwnd = 0;
        } else {
            // When the manager names an active child, focus goes to that child instead, and it
            // becomes the stored candidate.
            TwiWindow active = this.windows.findActiveChild(window);
            if (active != null) {
                window = active;
                this.focused = window;
                window.refreshHandle();
            }
            hwnd = window.getWindowId();
        }
        // A null candidate is sent as id 0.
        this.session.sendDeactivate(hwnd);
        // Records the window just sent, so that a repeated request for it is cancelled instead of
        // sent again.
        setFocusCandidate(window, false);
        cancelFocus();
    }

    private synchronized void scheduleFocus(TwiWindow window) {
        if (!this.stopRequested) {
            if (!this.suspended) {
                this.focused = window;
                if (this.focused == null || this.focused != this.lastDeferred) {
                    this.pendingSince = System.currentTimeMillis();
                    this.pending = true;
                    return;
                }
                cancelFocus();
            }
        }
    }

    private synchronized void cancelFocus() {
        this.pending = false;
    }

    private synchronized void setFocusCandidate(TwiWindow window, boolean active) {
        // Accepts null, normal windows, or, only when activating, restricted windows that are not
        // persistent, floating or popup. Any other window leaves the recorded state and the
        // pending request untouched.
        if (window == null || window.isNormal() || (active && window.isRestricted() && !window.isPersistent() && !window.isFloating() && !window.isPopup())) {
            this.lastDeferred = window;
            if (window != null) {
                this.lastFocused = window;
            }
            cancelFocus();
        }
    }
}
