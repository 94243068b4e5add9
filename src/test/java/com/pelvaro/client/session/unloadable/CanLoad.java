package com.pelvaro.client.session.unloadable;

import com.pelvaro.client.module.ModuleFeature;
import com.pelvaro.client.module.ModuleWithMessage;

/** The check of this package's drivers: none can load, as the encryption library is not there. */
public class CanLoad extends ModuleFeature implements ModuleWithMessage {
    public boolean isAvailable() {
        return false;
    }

    public String getMessage() {
        return "EXC_SICA_LIBRARY_NOT_AVAILABLE";
    }
}
