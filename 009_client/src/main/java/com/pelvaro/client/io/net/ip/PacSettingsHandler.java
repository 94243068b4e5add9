/*
 * Copies every entry parsed from an auto-configuration INI file into an IniFile under the "INS"
 * scope, keeping each entry's own section name, so section headers need no handling.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.icaprofile.IniParser;
import com.pelvaro.client.icaprofile.IniParserListener;

class PacSettingsHandler implements IniParserListener {

	private final com.pelvaro.client.icaprofile.IniFile profile;

	PacSettingsHandler(com.pelvaro.client.icaprofile.IniFile profile) {
		this.profile = profile;
	}

	public void onSection(IniParser parser, String section) {
	}

	public void onEntry(IniParser parser, String section, String name, String value) {
		profile.setValue("INS", section, name, value, false);
	}
}
