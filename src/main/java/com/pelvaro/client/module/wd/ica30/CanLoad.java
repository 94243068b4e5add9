package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.module.ModuleFeature;

public class CanLoad extends ModuleFeature {

    /**
     * Determines whether feature is available on this platform.
     *
     * @return true if feature is supported on this platform.
     */
    public boolean isAvailable() {
        return true;
    }
}
