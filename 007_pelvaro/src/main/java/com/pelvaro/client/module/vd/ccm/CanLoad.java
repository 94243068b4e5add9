package com.pelvaro.client.module.vd.ccm;

import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.client.util.PlatformInfo;

/**
 * Checks whether Connection Center Module should be loaded.
 */
public class CanLoad extends BaseCanLoad {

    /**
     * Connection Center is loaded only if the platform check passes and the
     * driver class can be found.
     * 
     * @see com.pelvaro.client.module.BaseCanLoad#isLoadable()
     */
    public boolean isLoadable() {
        if (!PlatformInfo.isCommApi())
            return false;

        // Only exceptions are caught here, so a missing driver class makes the module unloadable,
        // while errors raised by the class itself still propagate.
        try {
            Class.forName("com.pelvaro.client.module.vd.ccm.ComVirtualDriver");
            return true;
        } catch (Exception e) {
            return false;
        }

    }

}
