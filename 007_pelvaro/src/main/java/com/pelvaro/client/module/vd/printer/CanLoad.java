/*
 * Reports the printing module as loadable only when neither file access is limited nor connecting
 * is denied, and the PrinterVirtualDriver class can be found; any exception from that lookup
 * yields false.
 */
package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.module.BaseCanLoad;

public class CanLoad extends BaseCanLoad {

    public final boolean isLoadable() {
        if (PrivilegeState.isFileAccessLimited() || PrivilegeState.isConnectDenied()) {
            return false;
        }

        try {
            Class.forName("com.pelvaro.client.module.vd.printer.PrinterVirtualDriver");
            return true;
        } catch (Exception ex) { }
        return false;
    }
}
