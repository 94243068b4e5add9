/*
 * Lets this module load on every platform except one that ClientPlatform reports as unsupported;
 * the profile settings passed in are not read.
 */
package com.pelvaro.client.module.vd.richtext;

import com.pelvaro.client.ClientPlatform;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.ModuleLoadCheck;

public class CanLoad extends ModuleLoadCheck {

    public boolean canLoad(ProfileSettings profilesettings) {
        if (ClientPlatform.isUnsupported())
            return false;
        return true;
    }
}
