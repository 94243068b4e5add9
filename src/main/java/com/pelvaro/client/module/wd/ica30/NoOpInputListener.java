/*
 * Hotkey action whose perform does nothing; it only keeps the driver it was built with.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.io.hid.HotkeyAction;

class NoOpInputListener implements HotkeyAction {
    private final ICA30WinstationDriver driver;

    NoOpInputListener(ICA30WinstationDriver driver) {
        this.driver = driver;
    }

    public void perform() {
    }
}
