package com.pelvaro.client;

import java.io.UnsupportedEncodingException;

public class BuildInfo {
	/**
	 * Returned as is by getBuildDate.
	 */
	private static String buildDate = "09/10/2002:14:02:18";
	/**
	 * -1 means not loaded yet; getOemVersion loads lazily while the value is negative.
	 */
	private static int oemVersion = -1;
	
	private static void loadOemVersion() {
		try {
			// check for oemid
			Class oemv = Class.forName("com.pelvaro.client.oemid.oemid");
			// Each field is a static byte array read by reflection; a missing field or class falls
			// back to 261 below.
			byte[] b1 = (byte[]) oemv.getField("_1").get(null);
			byte[] b2 = (byte[]) oemv.getField("_2").get(null);
			byte[] b3 = (byte[]) oemv.getField("_3").get(null);
			byte[] b4 = (byte[]) oemv.getField("_4").get(null);
			byte[] b5 = (byte[]) oemv.getField("_5").get(null);
			byte[] b6 = (byte[]) oemv.getField("_6").get(null);
			// might as well unscramble them here.

			String oemName = "";
			String oemId = "";
			String oemOS = "";
			String oemOSVer = "";
			String oemVersionString = "";
			String oemBuild = "";
			try {
			// Every field is unscrambled with the same key, 27.
			oemId = new String(unscrambleBytes(b1, (byte) 27), "UTF8");
			oemOS = new String(unscrambleBytes(b2, (byte) 27), "UTF8");
			oemOSVer = new String(unscrambleBytes(b3, (byte) 27), "UTF8");
			oemName = new String(unscrambleBytes(b4, (byte) 27), "UTF8");
			oemVersionString = new String(unscrambleBytes(b5, (byte) 27), "UTF8");
			oemBuild = new String(unscrambleBytes(b6, (byte) 27), "UTF8");
			} catch (UnsupportedEncodingException ignore) { 
				// The marker never matches the environment signature, so the default build is
				// used.
				oemId = oemOS = oemOSVer = oemName = oemVersionString = oemBuild = "broken";
			}
			
			//      build the signature stored in the oemid class
			String oemInfo = "" + oemName + "##" + oemId + "::" + oemOS + "::" + oemOSVer
				+ "--[" + oemVersionString + "]";
			
			//      build the same signature from the running environment
			String envOS = System.getProperty("os.name");
			String envOSVer = System.getProperty("os.arch");
			String envOSBuild = System.getProperty("os.version");
			String envClnt = System.getProperty("java.vendor");
			// Kept in step with ClientConstants.VERSION_STRING; if they differ, no signature can
			// match.
			String envVersion = "6.30";
			
			String envInfo = "" + envClnt + "##" + envOS + "::" + envOSVer + "::" + envOSBuild
				+ "--[" + envVersion + "]";
			
			//      on a match use the stored build number,
			//      otherwise fall back to the default
			if (envInfo.equals(oemInfo)) {				
				// Integer.decode also accepts hex or octal prefixes. A non-numeric build throws
				// NumberFormatException, which none of the catches below handle.
				oemVersion = Integer.decode(oemBuild).intValue();
			} else {
				oemVersion = 261;
			}
			
		} catch (ClassNotFoundException e) {
			oemVersion = 261;
		} catch (NoSuchFieldException e) {
			oemVersion = 261;
		} catch (SecurityException e) {
			oemVersion = 261;
		} catch (IllegalAccessException e) {
			oemVersion = 261;
		} catch (ClassFormatError e) {
			oemVersion = 261;
		}
		
		
	}
	
	private static final byte[] unscrambleBytes(byte[] inBytes, byte key) {
		// With key 27 the OR leaves the value unchanged, since 27 already has bits 0x18 set.
		byte shiftedKey = (byte) (key | 0x18);
		// Empty input returns an empty array, so the last-index access below is never reached with
		// length 0.
		if (inBytes.length == 0) {
			return new byte[0];
		}
		byte[] retVal = new byte[inBytes.length];
		//Get start value...
		byte previousByte = inBytes[inBytes.length - 1];
		//This byte only gets XOR'd by shiftedKey
		retVal[inBytes.length - 1] = (byte) (inBytes[inBytes.length - 1] ^ shiftedKey);
		//We've already used the last byte of the input array
		//Each remaining byte is XOR'd with the following scrambled byte and the key
		for (int x = inBytes.length - 2; x >= 0; x--) {
			//store the unchanged byte
			byte old = inBytes[x];
			//decrypt the byte and store it into retVal
			retVal[x] = (byte) (inBytes[x] ^ (previousByte ^ shiftedKey));
			//store the unchanged byte
			previousByte = old;
		}
		return retVal;
	}
	
	/**
	 * @return Returns the buildDate.
	 */
	public static String getBuildDate() {
	    return buildDate;
	}
	
	public static int getOemVersion() {
		// This check is not synchronized, so concurrent first calls may each run loadOemVersion;
		// all of them write the same result.
		if (oemVersion < 0) {
			loadOemVersion();
		}
		return oemVersion;
	}
}
