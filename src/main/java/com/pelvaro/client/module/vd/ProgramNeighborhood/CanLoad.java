/*
 * Marks the module as loadable: isAvailable defers to canLoad, which returns true unconditionally.
 */
package com.pelvaro.client.module.vd.ProgramNeighborhood;

import com.pelvaro.client.module.ModuleFeature;

public class CanLoad extends ModuleFeature {
    public static boolean canLoad() {
        return true;
    }

    public boolean isAvailable() {
        return canLoad();
    }
}
