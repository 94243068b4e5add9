package com.pelvaro.client.module.vd.printer;

import com.pelvaro.client.Platform;
import com.pelvaro.client.module.ModuleLoadCheck;

/**
 * Use this module to check if the PrinterVirtualDriver can actually load
 * for this JVM.
 */
public class CanLoad extends ModuleLoadCheck {
    /**
     * The PrinterVirtualDriver is not loaded on a sandboxed, restricted runtime.
     *
     * @return true if the driver class can be loaded on this platform
     */
    public final boolean canLoad() {
        // The driver is ruled out only when the runtime is both sandboxed and restricted.
        if (Platform.isSandboxed() && Platform.isRestrictedRuntime()) {
            return false;
        }

        // Loading the driver class by name finds out here whether this JVM rejects it;
        // ClassFormatError is an Error, not an Exception, so it needs its own catch.
        try {
            Class.forName("com.pelvaro.client.module.vd.printer.PrinterVirtualDriver");
        } catch (Exception e) {
            return false;
        } catch (ClassFormatError cfe) {
            // The driver class cannot be loaded by this JVM
            return false;
        }
        return true;
    }
}
