/*
 * Copies every parsed INI entry into a profile under the INS name, keeping the entry's original
 * section; section headers alone store nothing.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.icaprofile.IniHandler;
import com.pelvaro.client.icaprofile.IniReader;
import com.pelvaro.client.icaprofile.LightweightProfile;

class InsProfileListener implements IniHandler {
    private final LightweightProfile profile;

    InsProfileListener(LightweightProfile profile)
    {
        this.profile = profile;
    }

    /**
     * Nothing to do here, because each entry arrives with its own section name.
     */
    public void onSection(IniReader reader, String name)
    {
    }

    public void onEntry(IniReader reader, String section, String entry, String value)
    {
        profile.setStringInSection(
                "INS", section, entry, value, false);
    }
}
