/*
 * Marks this module package as loadable, since isLoadable always returns true.
 */
package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.BaseCanLoad;

public class CanLoad extends BaseCanLoad {
    public final boolean isLoadable() {
        return true;
    }
}
