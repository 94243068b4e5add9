package com.pelvaro.client.module.vd.twi.impl;

/**
 * Background thread that applies a pending focus change only after it has stayed unchanged for
 * more than DELAY_MS, so rapid focus flips collapse into one focusWindow call.
 */
public class FocusManager extends Thread {

    private static final boolean ENABLED = true;

    private static final boolean DEBUG = false;

    private static final long DELAY_MS = 150;

    private static final int FLAG_NONE = 0;

    private volatile boolean suspended = false;

    private volatile boolean stopped = false;

    private final FocusSink target;

    private volatile long lastChangeTime;

    private volatile boolean pending;

    private FocusTarget pendingTarget = null;

    private FocusTarget lastActive = null;

    private FocusTarget activeTarget = null;

    FocusManager(final FocusSink target) {
        super("TWI FocusManager");
        this.target = target;
    }

    synchronized void activate(final FocusTarget target) {
        tryActivate(target, true);
    }

    synchronized void release(final FocusTarget target) {
        tryActivate(target, false);
    }

    /**
     * Behaves the same as release: the target becomes active only if it already reports focus.
     */
    synchronized void unfocus(final FocusTarget target) {
        tryActivate(target, false);
    }

    /**
     * A focused target is scheduled as the new focus; an unfocused one has its focus cancelled and
     * any pending change dropped.
     */
    synchronized void retire(final FocusTarget target) {
        if (target.isFocused()) {
            setTarget(target);
        } else {
            target.cancelFocus();
            clearPending();
        }
    }

    synchronized void clearIfFocused(final FocusTarget target) {
        if (target.isFocused()) {
            setTarget(null);
        }
    }

    /**
     * Returns to the last non-null target that became active.
     */
    synchronized void restoreLast() {
        setTarget(lastActive);
    }

    synchronized void clearFocus() {
        setTarget(null);
    }

    /**
     * While suspended, setTarget ignores every request, so no new focus change is scheduled.
     */
    synchronized void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }

    public void run() {
        try {
            while (!stopped) {

                // Polls at half the delay, so a change is applied between 150 and about 225 ms
                // after its last update.
                Thread.sleep(DELAY_MS / 2);

                if (!pending) {
                    continue;
                }

                synchronized (this) {

                    // The pending target became active in the meantime, so there is nothing to
                    // send.
                    if (activeTarget == pendingTarget) {
                        pending = false;
                        continue;
                    }

                    long now = System.currentTimeMillis();

                    if (now - lastChangeTime > DELAY_MS) {
                        notifyListener(pendingTarget);
                        // Records the target as active when it is null or already focused;
                        // otherwise pending stays set and the next poll sends the same target
                        // again.
                        tryActivate(pendingTarget, false);
                    }
                }
            }

        } catch (InterruptedException ex) {
        } catch (Throwable uex) {
            // Rethrows so the thread dies visibly; an interrupt from shutdown ends the loop
            // quietly.
            throw uex;
        }
    }

    public void shutdown() {
        stopped = true;
        interrupt();
    }

    private synchronized void notifyListener(final FocusTarget target) {
        // A null target is sent as window id 0.
        int windowId = 0;

        if (target != null) {
            windowId = target.getWindowId();
        }

        this.target.focusWindow(windowId);
    }

    private synchronized void setTarget(final FocusTarget target) {

        // Requests made while suspended or stopped are dropped, not queued.
        if (suspended || stopped) {
            return;
        }

        pendingTarget = target;

        // Every new target restarts the delay, so only a target that stays unchanged for DELAY_MS
        // is sent.
        if (pendingTarget != activeTarget) {
            lastChangeTime = System.currentTimeMillis();
            pending = true;
        } else {
            clearPending();
        }
    }

    private synchronized void clearPending() {
        pending = false;
    }

    /**
     * Callers must hold the monitor. With checkFlags, a modal target with none of the three Bau
     * flags is accepted even when it is not focused.
     */
    private void tryActivate(final FocusTarget target, final boolean checkFlags) {

        if (target == null || target.isFocused()
                || checkFlags && target.isModal() && !target.hasBau() && !target.hasBauDialog()
                        && !target.hasBauPanel()) {

            activeTarget = target;

            if (target != null) {
                lastActive = target;
            }

            clearPending();
        }
    }
}
