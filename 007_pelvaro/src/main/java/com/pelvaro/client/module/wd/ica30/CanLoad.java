/*
 * Extends BaseCanLoad; its isLoadable method returns true without checking anything.
 */
package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.module.BaseCanLoad;

public class CanLoad extends BaseCanLoad {

    public boolean isLoadable() {
        return true;
    }
}
