package com.pelvaro.client.module.vd.audio;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.ModuleFeature;

/**
 * The audio module can load when JavaSound or Sun audio support is
 * available and the AudioVirtualDriver class can be found.
 */

public final class CanLoad extends ModuleFeature
{
    @Override
    public boolean isAvailable()
    {
        boolean hasJavaSound = !PlatformInfo.isLinuxUpTo14() && PlatformInfo.hasJavaSound();
        boolean hasSunSupport = PlatformInfo.hasSunAudioSupport();
        if (!hasJavaSound && !hasSunSupport)
        {
            return false;
        }
        try
        {
            // Loaded by name so a class that cannot be found or defined reports false instead of
            // propagating.
            Class.forName ( "com.pelvaro.client.module.vd.audio.AudioVirtualDriver");
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
        catch (ClassFormatError cfe)
        {
            return false;
        }
    }

    public boolean acceptsProfile ( IcaProfileReader profile)
    {
        /*
         * Uses the ClientAudio setting if present; otherwise falls back to
         * ClientAudio in the WFClient section of the user settings, which
         * defaults to false.
         */
        return profile.getBoolean ( "ClientAudio", profile.getBooleanInSection ( "user", "WFClient", "ClientAudio", false));
    }

}
