/*
 * Probes by name whether the font driver class loads, returning false if loading fails.
 */
package com.pelvaro.client.module.vd.zlfont;

import com.pelvaro.client.module.ModuleFeature;

public class CanLoad extends ModuleFeature {
    /**
     *
     * @return <code>true</code> if ZLFontVD is available.
     */
    public boolean isAvailable() {
        try {
            Class.forName("com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver");
        }
        catch (Exception ex) {
            return false;
        }
        catch (ClassFormatError e) {
            return false;
        }
        return true;
    }
}
