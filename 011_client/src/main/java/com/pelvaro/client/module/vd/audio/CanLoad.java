/*
 * Lets the audio driver load when the profile's ClientAudio flag is true, falling back to the user
 * WFClient ClientAudio value and then to false.
 */
package com.pelvaro.client.module.vd.audio;

import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.module.DriverModule;

public final class CanLoad extends DriverModule
{
    public boolean canLoad(ProfileSettings sessionProfile) 
    {
        return sessionProfile.getBoolean(
                        "ClientAudio",
                        sessionProfile.getBoolean("user", "WFClient", "ClientAudio", false));
    }
}
