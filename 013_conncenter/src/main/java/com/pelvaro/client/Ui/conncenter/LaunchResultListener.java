/*
 * Passes one launch result from the session callback to a thread waiting on this object. setResult
 * stores the code, sets done and notifies while holding the object's lock, so a waiter must hold
 * that lock and loop on isDone.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.LaunchCallback;

class LaunchResultListener
        implements LaunchCallback {

    private int result;
    private boolean done;
    private final ConnectionCenterManager manager;

    private LaunchResultListener(ConnectionCenterManager manager) {
        this.manager = manager;
        done = false;
    }

    public void setResult(int result) {
        synchronized (this) {
            this.result = result;
            done = true;
            notify();
        }
    }

    public boolean isDone() {
        return done;
    }

    public int getResult() {
        return result;
    }

    LaunchResultListener(ConnectionCenterManager manager, ConstructorMarker marker) {
        this(manager);
    }
}
