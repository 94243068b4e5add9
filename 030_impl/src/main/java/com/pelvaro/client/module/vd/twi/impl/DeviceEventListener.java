package com.pelvaro.client.module.vd.twi.impl;

import com.pelvaro.client.io.hid.HidListener;

/**
 * Forwards HID events to the host's target until the host is closed.
 */
class DeviceEventListener implements HidListener {
    
    private final DeviceHost owner;
    
    DeviceEventListener(final DeviceHost owner) {
        this.owner = owner;
    }

    public void onEvent() {
        // Events that arrive after close are dropped.
        if (!DeviceHost.isClosed(owner)) {
            DeviceHost.getTarget(owner).update();
        }
    }

}
