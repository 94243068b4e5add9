package com.pelvaro.client.module.vd.cdm;

/**
 * Create a client drive mapping for the home directory based on what's in
 * the ICA profile for this connection.
 */
public class ClientDriveMapper implements com.pelvaro.client.ConfigurableItem {
	/**
	 * Create the home drive map entry if the ICA profile asks for it.
	 * @param icab ica file buffer containing mappings
	 */
	public static void detectDrives(com.pelvaro.client.icaprofile.IcaProfileWriter icab) {
		// Platforms for which isMsOrOs2 holds get no home-drive entries, and the profile is left
		// unchanged.
		if (com.pelvaro.client.PlatformInfo.isMsOrOs2()) {
			return;
		}
		if (icab.getBooleanInSection("user", "WFClient", "DriveMappingAutoDetectHome", true)) {
			String letter = icab.getStringWithDefault("user", "WFClient", "DriveMappingHomeDrive", "H");
			letter = letter.toUpperCase();
			// An empty DriveMappingHomeDrive value falls back to H.
			if (letter.length() < 1) {
				letter = "H";
			}
			char letterChar = letter.charAt(0);
			// Only a single letter A-Z is mapped. For example "h" becomes "H" and maps, while "HH"
			// or "1" maps nothing.
			if (letter.length() == 1 && (letterChar >= 'A' && letterChar <= 'Z')) {
				mapHomeDrive(icab, letter);
			}
		}
	}

	/**
	 * Map the drive for the home directory, unless the profile already
	 * configures that drive or the home directory is on drive A: or B:.
	 */
	private static void mapHomeDrive(
			com.pelvaro.client.icaprofile.IcaProfileWriter icab, String letter) {
		// Any existing key for this letter, even one of the five, leaves the profile untouched.
		if (!isDriveConfigMissing(icab, letter)) {
			return;
		}
		String home = System.getProperty("user.home");
		if (com.pelvaro.client.PlatformInfo.isWindows()) {
			String upperHome = home.toUpperCase();
			// On Windows, a home directory on A: or B: is never mapped.
			if (upperHome.startsWith("A:") || upperHome.startsWith("B:")) {
				return;
			}
		}
		writeDriveSettings(icab, letter, home, true);
		// The profile is saved only after entries were written.
		icab.save();
	}

	/**
	 * profile does not include an entry of any kind
	 */
	private static boolean isDriveConfigMissing(
			com.pelvaro.client.icaprofile.IcaProfileWriter icab, String letter) {
		// True only when all five keys for the letter are missing or empty.
		return com.pelvaro.client.StringUtils.isEmpty(
				icab.getStringWithDefault("user", "WFClient", "DrivePath" + letter, null))
			&& com.pelvaro.client.StringUtils.isEmpty(
				icab.getStringWithDefault("user", "WFClient", "DriveEnabled" + letter, null))
			&& com.pelvaro.client.StringUtils.isEmpty(
				icab.getStringWithDefault("user", "WFClient", "DriveReadAccess" + letter, null))
			&& com.pelvaro.client.StringUtils.isEmpty(
				icab.getStringWithDefault("user", "WFClient", "DriveWriteAccess" + letter, null))
			&& com.pelvaro.client.StringUtils.isEmpty(
				icab.getStringWithDefault("user", "WFClient", "DriveRemovable" + letter, null));
	}

	/**
	 * Install drive mapping entries for the named drive, mapped to the
	 * given directory.
	 */
	private static void writeDriveSettings(
			com.pelvaro.client.icaprofile.IcaProfileWriter icab, String letter, String path, boolean readwrite) {
		// The path is stored with a trailing separator, so /home/u becomes /home/u/.
		if (!path.endsWith(java.io.File.separator)) {
			path = path + java.io.File.separator;
		}
		icab.setStringInSection("user", "WFClient", "DrivePath" + letter, path, true);
		icab.setStringInSection("user", "WFClient", "DriveEnabled" + letter, "yes", true);
		icab.setStringInSection("user", "WFClient", "DriveReadAccess" + letter, "0", true);
		// Read access is always written as "0". Write access is "0" when readwrite is set,
		// otherwise "1".
		icab.setStringInSection("user", "WFClient", "DriveWriteAccess" + letter, readwrite ? "0" : "1", true);
		icab.setStringInSection("user", "WFClient", "DriveRemovable" + letter, "false", true);
	}

}
