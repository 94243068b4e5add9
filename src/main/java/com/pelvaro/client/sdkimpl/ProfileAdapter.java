package com.pelvaro.client.sdkimpl;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.sdk.ICAProfile;

/** The session's profile as the SDK's channels read it. */
final class ProfileAdapter implements ICAProfile {

	private final IcaProfileReader profile;

	ProfileAdapter(IcaProfileReader profile) {
		this.profile = profile;
	}

	public String getStringProperty(String profileName, String section, String key, String defaultValue) {
		return profile.getStringWithDefault(profileName, section, key, defaultValue);
	}

	public int getIntProperty(String profileName, String section, String key, int radix, int defaultValue) {
		return profile.getIntInSection(profileName, section, key, radix, defaultValue);
	}
}
