/*
 * Wraps one window's dispose call in a Runnable that performs it when run.
 */
package com.pelvaro.client.module.vd.twi.impl;

import java.awt.Window;

class WindowDisposer implements Runnable {
    private final Window window;
    private final TwiWindow2 owner;

    WindowDisposer(TwiWindow2 owner, Window window) {
        this.owner = owner;
        this.window = window;
    }

    public void run() {
        this.window.dispose();
    }
}
