/*
 * Decides which encryption level and protocol driver a session uses, based on profile settings.
 * getEncryptionLevel resolves a level through a chain of profile lookups and forces anything
 * outside 0 to 5 to 5. getDriverClassName maps 0 and 1 to the basic driver and every other level
 * to the SecureICA one. loadOptions picks the option list by whether two classes can be loaded.
 */
package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.icaprofile.IcaProfileReader;

public class EncryptionSelector
{
	public static final String SECURE_ICA_PACKAGE = "com.pelvaro.client.module.pd.encrypt.SecureICA.";
	public static final String DH_RC5_OPTIONS = "DHRC5Options";

	private static final String RSA_PROVIDER_CLASS = "com.rsa.b.hk";

	private EncryptionSelector(){}

	public static EncryptionOptions loadOptions() {
		try
		{
			// Both classes must load; any failure caught below, including instantiation errors,
			// falls through to the basic options.
			Class clazz = Class.forName(SECURE_ICA_PACKAGE + "SecureIcaFactory");
			Class.forName(RSA_PROVIDER_CLASS);
			return (EncryptionOptions) clazz.newInstance();
		}
		catch (ClassNotFoundException cnfe) { }
		catch (IllegalAccessException iae) { }
		catch (InstantiationException ie) { }
		catch (ClassFormatError cfe) { }

		return new BasicEncryptionOptions();
	}

	public static int getEncryptionLevel(IcaProfileReader iniProps)
	{
		int encryptionLevel = resolveLevel(iniProps, iniProps.findBoolean("UseDefaultEncryption"));
		// Example: EncryptionLevel=9 fails the check and becomes 5.
		if (!isValidLevel(encryptionLevel)) {
			encryptionLevel = 5;
		}
		
		return encryptionLevel;
	}

	private static int resolveLevel(IcaProfileReader iniProps, Boolean useDefault)
	{
		// -1 means no level has been found yet; each later step runs only while it still holds.
		int encryptionLevel = -1;
		String encryptionLevelSession = null;
				
		// With no UseDefaultEncryption setting the order is: unsectioned EncryptionLevel, user
		// WFClient EncryptionLevelSession, user WFClient EncryptionLevel, unsectioned
		// EncryptionLevelSession, then 1.
		if (useDefault == null) { // generic
			
			encryptionLevel = iniProps.getInt("EncryptionLevel", 
					10, -1);
			
			if (encryptionLevel == -1) {
				encryptionLevelSession = iniProps.getStringWithDefault("user", 
						"WFClient", "EncryptionLevelSession", null);
				
				// Once a session name is found, parseLevel returns a value from 0 to 5, so the
				// later lookups are skipped.
				if (encryptionLevelSession != null) {
					encryptionLevel = parseLevel(encryptionLevelSession);
				}
			}
			
			if (encryptionLevel == -1) {
				encryptionLevel = iniProps.getIntInSection("user", 
						"WFClient", "EncryptionLevel", 
						10, -1);
			}
			
			if (encryptionLevel == -1) {
				encryptionLevelSession = iniProps.getString("EncryptionLevelSession", 
						null);
				
				if (encryptionLevelSession != null) {
					encryptionLevel = parseLevel(encryptionLevelSession);
				}
			}
			
			if (encryptionLevel == -1) {
				encryptionLevel = 1;
			}
		}
		else { //Specific
			
			// true reads only the user WFClient section and false reads only the unsectioned keys;
			// the fallback is also 1.
			if (useDefault) {
				encryptionLevel = iniProps.getIntInSection("user", 
						"WFClient", "EncryptionLevel", 
						10, -1);
			}
			else {
				encryptionLevel = iniProps.getInt("EncryptionLevel", 
						10, -1);
			}
			
			if (encryptionLevel == -1) {
				if (useDefault) {
					encryptionLevelSession = iniProps.getStringWithDefault("user", 
							"WFClient", "EncryptionLevelSession", null);
				}
				else {
					encryptionLevelSession = iniProps.getString("EncryptionLevelSession", 
							null);
				}
				
				if (encryptionLevelSession != null) {
					encryptionLevel = parseLevel(encryptionLevelSession);
				}
				else {
					encryptionLevel = 1;
				}
			}
		}
		
		return encryptionLevel;
	}

	private static boolean isValidLevel(int encryptionLevel)
	{
		switch (encryptionLevel)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return true;
			default:
				break;
		}
		
		return false;
	}

	public static String getDriverClassName(IcaProfileReader iniProps)
	{
		String className;
		
		switch (getEncryptionLevel(iniProps))
		{
			case 0:
			case 1:
				className = "pd.encrypt.EncryptProtocolDriver";
				break;
			default:
				className = "pd.encrypt.SecureICA.SecureICAProtocolDriver";
				break;
		}
		
		return className;
	}

	/**
	 * Example: EncRC5-56 gives 4, which getDriverClassName maps to the SecureICA driver; an
	 * unrecognized name gives 1.
	 */
	private static int parseLevel(String encryptionLevelSession)
	{
		int encryptionLevel = 1;
		
		if ("None".equals(encryptionLevelSession)) {
			encryptionLevel = 0;
		} else if ("Basic".equals(encryptionLevelSession)) {
			encryptionLevel = 1;
		} else if ("EncRC5-0".equals(encryptionLevelSession)) {
			encryptionLevel = 2;
		} else if ("EncRC5-40".equals(encryptionLevelSession)) {
			encryptionLevel = 3;
		} else if ("EncRC5-56".equals(encryptionLevelSession)) {
			encryptionLevel = 4;
		} else if ("EncRC5-128".equals(encryptionLevelSession)) {
			encryptionLevel = 5;
		}

		return encryptionLevel;
	}
}
