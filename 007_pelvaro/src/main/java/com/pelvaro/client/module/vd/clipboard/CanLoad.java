/*
 * Reports the clipboard module as loadable only when clipboard access is not denied and the driver
 * class can be resolved by name.
 */
package com.pelvaro.client.module.vd.clipboard;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.module.BaseCanLoad;

/**
 * Checks whether the Clipboard Module should be loaded
 */
public class CanLoad extends BaseCanLoad {

	public boolean isLoadable() {

		// A denied clipboard privilege short-circuits before any class lookup is attempted.
		if (PrivilegeState.isClipboardDenied())
            return false;

        // Any failure to resolve the driver class, not just a missing class, makes the module
        // count as not loadable.
        try {
            Class.forName("com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver");
            return true;
        } catch (Exception e) {
            return false;
        }

	}

}
