package com.pelvaro.client.icaprofile;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.ScreenBounds;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * A collection of utility functions used when reading ICA profiles.
 */
public final class IcaProfileHelper implements ConfigurableItem
{
	/** Prevent instantiation. */
	private IcaProfileHelper()
	{
	}

	/**
	 * 2^32-1. When both DesiredHRes and DesiredVRes equal it, the full screen size is used.
	 */
	private static final long UNSIGNED_INT_MAX = 4294967295L;
	private static final String ANON_NAME = "AnonJava";

	public static final int INDEX_FIRST = 0;
	public static final int INDEX_SECOND = 1;

	/**
	 * Get the client name for this profile.
	 * 
	 * @return the string client name to identify the client to the server
	 */
	public static final String getClientName(IcaProfileReader profile)
	{
		String name = null;
		// Order: the user section's ClientName, then the client section's ClientName only if
		// UseHostname is false (default true), then the host name, then "AnonJava".
		name = profile.getStringWithDefault(IcaProfileReader.SECTION_USER, "WFClient", "ClientName",
			name);
		if (name == null
			&& !profile.getBooleanInSection(IcaProfileReader.SECTION_CLIENT, "WFClient",
				"UseHostname", true))
			name = profile.getStringWithDefault(IcaProfileReader.SECTION_CLIENT, "WFClient",
				"ClientName", name);
		if (name == null)
			name = StringUtils.getHostName();
		if (name == null)
			name = ANON_NAME;
		return name;
	}

	/**
	 * Read a list of strings from a section. If max is not positive, the list
	 * is read until the first missing key.
	 * 
	 * @param section
	 *          the section holding the strings
	 * @param key2
	 *          the key within the section
	 * @param key
	 *          the name of the first key in the list
	 * @param max
	 *          the suggested maximum length of the list (-1 for no max)
	 * @return the list of strings, or null if empty
	 */
	public static final String[] readIndexedValues(IcaProfileReader profile,
		String section, String key2, String key, int max)
	{
		// Counts key, key2, key3 and so on, stopping at the first missing one. The second key is
		// key+"2", not key+"1". For example: Server, Server2, Server3.
		if (max <= 0)
		{
			for (max = 0;; ++max)
			{
				String v = profile.getStringWithDefault(section, key2,
					max == 0 ? key : (key + (max + 1)), null);
				if (v == null)
					break;
			}
		}
		if (max == 0)
		{
			return null;
		}
		// With an explicit max, missing entries stay null in the array.
		String list[] = new String[max];
		for (int i = 0; i < max; ++i)
		{
			String v = profile.getStringWithDefault(section, key2, i == 0 ? key
				: key + (i + 1), null);
			list[i] = v;
		}
		return list;
	}

	/**
	 * Get the long command line string.
	 * 
	 * @return the LongCommandLine.
	 */
	public static final String getCommandLine(IcaProfileReader profile)
	{
		/* The long command line may be split over several numbered LongCommandLine keys. */
		/* We don't know exactly how many there are so keep trying till no more. */
		String commandLine = profile.getString("LongCommandLine", null);
		// Without LongCommandLine, "param" is used and no numbered parts are appended.
		if (commandLine == null)
		{
			commandLine = profile.getString("param", null);
		}
		else
		{
			for (int i=0;;i++)
			{
				String suffix = Integer.toString(i);
				// Four-digit suffix: i=0 gives "LongCommandLine0000" and i=10 gives
				// "LongCommandLine0010". Parts are appended in order until the first one is
				// missing.
				String c = profile.getString("LongCommandLine" + ("000".substring(suffix.length() - 1))
						+ suffix, null);
				if (c != null)
				{
					commandLine += c;
				}
				else
					break;
			}
			
		}
		return commandLine;

	}


	/**
	 * Read a list of strings. If max is not positive, the list is read until
	 * the first missing key.
	 *
	 * @param key
	 *          the name of the first key in the list
	 * @param max
	 *          the suggested maximum length of the list (-1 for no max)
	 * @return the list of strings, or null if none found
	 */
	public static final String[] readNumberedValues(IcaProfileReader profile, String key,
		int max)
	{
		if (max <= 0)
		{
			for (max = 0;; ++max)
			{
				String v = profile.getString(max == 0 ? key : (key + (max + 1)),
					null);
				if (v == null)
					break;
			}
		}
		if (max == 0)
		{
			return null;
		}
		// With an explicit max, an array holding only nulls is returned as null.
		boolean all = false;
		String list[] = new String[max];
		for (int i = 0; i < max; ++i)
		{
			String v = profile.getString(i == 0 ? key : key + (i + 1), null);
			list[i] = v;
			if (v != null)
				all = true;
		}
		// make sure there is at least one non-null string in array
		return all ? list : null;
	}


	public static Dimension getWindowSize(IcaProfileReader profile)
	{
		return computeWindowSize(profile, 640, 480);
	}

	public static Dimension computeWindowSize(IcaProfileReader profile, int defw,
		int defh)
	{
		long width = -1;
		long height = -1;
		if (profile != null)
		{
			// TWI mode returns the screen size without the 16..2048 clamp below.
			if (PlatformInfo.hasTwiSupport() && profile.getBoolean("TWIMode", false))
			{
				// TWI mode: use the screen bounds
				Rectangle sr = ScreenBounds.getWorkArea();
				return new Dimension(sr.width, sr.height);
			}

			width = profile.getLong("width", 10, -1);
			// A width equal to the default counts as unset, so DesiredWinType and the other
			// settings decide the size.
			if (width == defw)
			{
				// the default value counts as unset
				width = -1;
			}
			height = profile.getLong("height", 10, -1);
			if (height == defh)
			{
				// the default value counts as unset
				height = -1;
			}
			// Each side is capped at 2048 here.
			if (height > 15 && width > 15)
			{
				return new Dimension((int) Math.min(width, 2048), (int) Math.min(
					height, 2048));
			}
			else
			{
				int window = profile.getInt("DesiredWinType", 10, -1);
				if (window == -1)
				{
					// Guess based on the screen size and optional percentage.
					Dimension d = ScreenBounds.getWorkArea().getSize();
					int percent = profile.getInt("ScreenPercent", 10, 0);
					// A percent outside 1..100 is ignored.
					if (percent > 100 || percent < 1)
					{
						percent = 0;
					}
					if (percent != 0)
					{
						// The square root scales the area. For example, 25% gives p=0.5, and
						// 1280x1024 becomes 640x512.
						double p = Math.sqrt(percent / 100.0);
						width = (long) (d.width * p);
						height = (long) (d.height * p);
					}
					else
					{
						// fall back through the system and global Thinwire3.0 sections
						width = profile.getLong("DesiredHRes", 10, profile
							.getLongInSection(IcaProfileReader.SECTION_SYSTEM, "Thinwire3.0",
								"DesiredHRes", 10, profile.getLongInSection(
									IcaProfileReader.SECTION_GLOBAL, "Thinwire3.0", "DesiredHRes", 10, width)));
						height = profile.getLong("DesiredVRes", 10, profile
							.getLongInSection(IcaProfileReader.SECTION_SYSTEM, "Thinwire3.0",
								"DesiredVRes", 10, profile.getLongInSection(
									IcaProfileReader.SECTION_GLOBAL, "Thinwire3.0", "DesiredVRes", 10, height)));
						if (width == UNSIGNED_INT_MAX && height == UNSIGNED_INT_MAX)
						{
							width = d.width;
							height = d.height;
						}
					}
				}
				else
				{
					// Type 6 scales each side linearly, with ScreenPercent defaulting to 100. For
					// example, 50 turns 1280x1024 into 640x512. Type 7 uses the full screen. No
					// range check is made here; the final clamp applies.
					if (window == 6 || window == 7)
					{
						// size from the screen, scaled by ScreenPercent for type 6
						Dimension d = ScreenBounds.getWorkArea().getSize();
						if (window == 6)
						{
							// Scale down the screen size
							int percent = profile.getInt("ScreenPercent", 10, 100);
							d.height = (d.height * percent) / 100;
							d.width = (d.width * percent) / 100;
						}
						width = d.width;
						height = d.height;
					}
					if (width == -1)
					{
						width = profile.getLong("DesiredHRes", 10, -1);
					}
					if (width == -1)
					{
						width = profile.getLongInSection(IcaProfileReader.SECTION_SYSTEM, "Thinwire3.0",
							"DesiredHRes", 10, -1);
					}
					if (width == -1)
					{
						width = profile.getLongInSection(IcaProfileReader.SECTION_GLOBAL, "Thinwire3.0",
							"DesiredHRes", 10, -1);
					}
					if (height == -1)
					{
						height = profile.getLong("DesiredVRes", 10, -1);
					}
					if (height == -1)
					{
						height = profile.getLongInSection(IcaProfileReader.SECTION_SYSTEM, "Thinwire3.0",
							"DesiredVRes", 10, -1);
					}
					if (height == -1)
					{
						height = profile.getLongInSection(IcaProfileReader.SECTION_GLOBAL, "Thinwire3.0",
							"DesiredVRes", 10, -1);
					}
				}
			}
		}
		// Anything outside 16..2048 falls back to the default.
		if (width <= 15 || width > 2048)
		{
			width = defw;
		}
		if (height <= 15 || height > 2048)
		{
			height = defh;
		}
		return new Dimension((int) width, (int) height);
	}

	/**
	 * Get the window title. Try the titele for the window, and fall back to the
	 * program if no title exists.
	 * 
	 * @return the title of the window
	 */
	public static String getWindowTitle(IcaProfileReader profile)
	{
		String title = profile.getString("Title", null);
		if (title == null)
		{
			title = profile.getString("InitialProgram", null);
			// An empty InitialProgram counts as missing. A leading '#' is dropped, so "#Notepad"
			// becomes "Notepad".
			if ("".equals(title))
				title = null;
			if (title != null && title.startsWith("#"))
				title = title.substring(1);
			if (title == null)
			{
				title = profile.getString("Address", null);
			}
		}
		return title;
	}

	/**
	 * get the character and shift sequence for the <b>n-th</b> hotkey from the
	 * user section, falling back to the built-in defaults.
	 * 
	 * @param no
	 *          the number of the hot key, starting at 1
	 * @return the character at index 0 and the shift sequence at index 1
	 */
	public static String[] getHotkey(IcaProfileReader profile, int no)
	{
		final String PRE = "Hotkey";
		final String POST_A = "Char";
		final String POST_B = "Shift";

		String key_a = PRE + no + POST_A;
		String key_b = PRE + no + POST_B;

		// first default values of Hotkeys
		String def_a = ConfigurableItem.hotkeyCharTable[--no];
		String def_b = ConfigurableItem.hotkeyShiftTable[no];
		// lookup in the user-defined section as fallback
		String[] value = new String[2];
		value[0] = profile.getStringWithDefault(IcaProfileReader.SECTION_USER, "WFClient", key_a, def_a);
		value[1] = profile.getStringWithDefault(IcaProfileReader.SECTION_USER, "WFClient", key_b, def_b);
		return value;
	}

	/**
	 * store the character and shift sequence for the <b>n-th</b> hotkey in the
	 * user section.
	 * 
	 * @param no
	 *          the number of the hot key
	 */
	public static void setHotkey(IcaProfileWriter profile, int no, String char_value,
		String shift_value)
	{
		final String PRE = "Hotkey";
		final String POST_A = "Char";
		final String POST_B = "Shift";

		String key_a = PRE + no + POST_A;
		String key_b = PRE + no + POST_B;

		// Written with store true, so the value also goes to the user section's ini file.
		profile.setStringInSection("user", "WFClient", key_a, char_value, true);
		profile.setStringInSection("user", "WFClient", key_b, shift_value, true);
	}


	/**
	 * Split a comma-separated value into a series of sub strings.
	 */
	public static String[] readCommaList(IcaProfileReader profile,
		String section, String section2, String key)
	{
		String data = profile.getStringWithDefault(section, section2, key, null);
		if (data == null)
			return null;
		// StringTokenizer drops empty fields, so "a,,b" gives {"a","b"}. Spaces are kept.
		StringTokenizer st = new StringTokenizer(data, ",");
		int cnt = st.countTokens();
		String[] v = new String[cnt];
		for (int n = 0; n < cnt; n++)
			v[n] = st.nextToken();
		return v;
	}

	/**
	 * Does the session size itself to the screen? True in seamless (TWI) mode.
	 */
	public static boolean isAutoSize(IcaProfileReader profile)
	{
		return PlatformInfo.hasTwiSupport() && profile.getBoolean("TWIMode", false);
	}

	/**
	 * Is the settings button shown? The user section's ShowSettingsButton gives the default
	 * (true), and the profile's own ShowSettingsButton wins when present.
	 */
	public static boolean isSettingsButtonShown(IcaProfileReader profile)
	{
		boolean shown = profile.getBooleanInSection(IcaProfileReader.SECTION_USER, "WFClient",
			"ShowSettingsButton", true);
		return profile.getBoolean("ShowSettingsButton", shown);
	}

	/** Does the profile's archive list name the drive mapping archive? */
	public static boolean isCdmArchiveListed(IcaProfileReader profile)
	{
		return isArchiveListed(profile, "JICA-cdmN.jar");
	}

	/** Does the profile's archive list name the client printing archive? */
	public static boolean isPrinterArchiveListed(IcaProfileReader profile)
	{
		return isArchiveListed(profile, "JICA-printerN.jar");
	}

	/* The archive list is the comma separated "archive" value of the page. */
	private static boolean isArchiveListed(IcaProfileReader profile, String archive)
	{
		StringTokenizer st = new StringTokenizer(profile.getString("archive", ""), ",");
		while (st.hasMoreTokens())
		{
			if (st.nextToken().trim().equalsIgnoreCase(archive))
				return true;
		}
		return false;
	}

        /*                                                                              
         * Re-decode a value as UTF-8: on Netscape for Unix each character is taken
         * as one byte, on Mac OS X the value is first encoded as MacRoman.
         */
        public static String fixEncoding(String inValue)
        {
		if (inValue == null)
			return null;
		try
		{
			if (PlatformInfo.isNetscape6Capable())
			{
                byte[] bytes = new byte[inValue.length()];
                for(int i = 0; i < bytes.length; i++)
                {
                    // Keeps the low 8 bits of each char. If an encoding is unsupported, the input
                    // is returned unchanged.
                    bytes[i] = (byte)inValue.charAt(i);
                }

                inValue = new String(bytes,PlatformInfo.getEncodingAlias("UTF8"));
			}
			else if (PlatformInfo.isMacOsWithoutOji())
			{
                byte[] bytes = inValue.getBytes("MacRoman");
                inValue = new String(bytes,PlatformInfo.getEncodingAlias("UTF8"));
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		return inValue;
        }


}
