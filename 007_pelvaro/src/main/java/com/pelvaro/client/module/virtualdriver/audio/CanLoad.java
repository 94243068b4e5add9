/*
 * Decides whether the audio module can and should load. isLoadable needs one of the two audio back
 * ends to be available and the named driver class to load. shouldLoad reads ClientAudio from the
 * profile, falling back to the user WFClient setting and then to false.
 */
package com.pelvaro.client.module.virtualdriver.audio;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.BaseCanLoad;
import com.pelvaro.client.util.PlatformInfo;

public final class CanLoad extends BaseCanLoad {

	public boolean isLoadable() {
		boolean audio_j2 = !PlatformInfo.isNetscapeOrLinux()
				&& PlatformInfo.isJavaSound();

		boolean audio_j1 = PlatformInfo.isSunAudio();

		if (!(audio_j2 || audio_j1))
			return false;

		try {
			Class
					.forName("com.pelvaro.client.module.vd.audio.AudioVirtualDriver");
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public boolean shouldLoad(IcaProfile icaprofile) {
		boolean shouldLoad = false;
		boolean load;

		load = icaprofile.getBoolean("ClientAudio",
				icaprofile.getBoolean("user", "WFClient",
						"ClientAudio", shouldLoad));

		return load;
	}

}
