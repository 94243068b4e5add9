/*
 * Callback that ModuleBase.notifyListeners invokes with each new state value.
 */
package com.pelvaro.client.module.framing;

public interface StatusListener {
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_IDLE = 2;

    public void onStateChanged(int newState);
}
