package com.pelvaro.client.icaprofile;

/**
 * Represents a source of ICA Profile data.  This interface allows
 * retrieving preferences that are hierarchically structured with
 * a tree-like structure.  Preferences relating to a host, protocol,
 * widget, etc. can be grouped in sections.  Section names and host
 * names are case-insensitive.  Section names are dot-separated
 * hierarchies.
 */
public interface ProfileReader {
	/**
	 * Retrieve all keys in this profile, under the given prefix
	 * @param hostName host to search under (e.g. "host1" or "host1.server2")
	 * @param section section to enumerate under (e.g. "reliability" or "tcpip")
	 * @return names of keys
	 */
	public String[] getKeys(String hostName, String section);

	/**
	 * is any value present in the current profile stack.
	 * @param section could be a global value, but it could be of the form section.key
	 * @return true if the value is present in any of the profiles in the stack, else false
	 */
	public boolean hasProperty(String section);

	/**
	 *	check if a property is available in the profile stack.
	 */
	public boolean hasProperty(String hostName, String section, String key);

	/**
	 * Get String value from the profile.
	 * @param section section name - either a global key or host.key
	 * @param defaultValue value to return if key not found
	 * @return value as a String
	 */
	public String getString(String section, String defaultValue);

	/**
	 * Get String value from the profile.
	 * @param hostName name of host looking up
	 * @param section section name
	 * @param walkFrom key within section
	 * @return value as a String
	 */
	public String getString(String hostName, String section, String walkFrom, String defaultValue);

	/**
	 * Get long
	 * @param section section name - either a global key or host.key
	 * @param radix number system base (mostly base 16 and 10)
	 * @param defaultValue value to return if key not found
	 * @return long value of specified key
	 */
	public long getLong(String section, int radix, long defaultValue);

	/**
	 * Get long
	 * @param hostName name of host looking up
	 * @param section section name
	 * @param walkFrom key within section
	 * @param radix conversion radix (16 and 10 typically)
	 * @param defaultValue value to return if key not found
	 * @return value as a long
	 */
	public long getLong(String hostName, String section, String walkFrom, int radix, long defaultValue);

	/**
	 * get int value from profile
	 * @param section section name - either a global key or host.key
	 * @param radix from string
	 * @param defValue value to return if key not found
	 * @return value as an int
	 */
	public int getInt(String section, int radix, int defValue);

	/**
	 * Get int value from profile
	 * @param hostName name of host looking up
	 * @param section section name
	 * @param walkFrom key within section
	 * @param radix conversion radix (16 and 10 typically)
	 * @param defValue value to return if key not found
	 * @return value as an int
	 */
	public int getInt(String hostName, String section, String walkFrom, int radix, int defValue);

	/**
	 * Get boolean value
	 * @param section section name - either a global key or host.key
	 * @param defValue value to return if key not found
	 * @return boolean value of specified key
	 */
	public boolean getBoolean(String section, boolean defValue);

	/**
	 * Get boolean value from profile
	 * @param hostName name of host looking up
	 * @param section section name
	 * @param walkFrom key within section
	 * @param defValue value to return if key not found
	 * @return value as a boolean
	 */
	public boolean getBoolean(String hostName, String section, String walkFrom, boolean defValue);
}
