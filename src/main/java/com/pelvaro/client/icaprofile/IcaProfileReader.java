package com.pelvaro.client.icaprofile;

/**
 * A public interface into the ICA profile.
 * 
 */
public interface IcaProfileReader
{
	/** The user profile */
	public static final String SECTION_USER = "user";

	/** The system profile */
	public static final String SECTION_SYSTEM = "system";

	/** The global module profile */
	public static final String SECTION_GLOBAL = "global";

	/** The client profile */
	public static final String SECTION_CLIENT = "client";

	/** The UI profile */
	public static final String SECTION_UI = "ui";

	/**
	 * Get the list of values associated with a key.
	 * 
	 * @param section
	 *          the section to search in
	 * @param key
	 *          the key to look for
	 * @return an array of value for the given key
	 */
	public String[] getValues(String section, String key);

	/**
	 * Does the section of this name exist?
	 * 
	 * @param name
	 *          the section name
	 * @return true if the section exists
	 */
	public boolean hasSection(String name);

	/**
	 * Does this profile have a value in the given section of the give name?
	 * 
	 * @param section
	 *          the name of the section
	 * @param key
	 *          a key
	 * @param name
	 *          a name
	 * @return true if the value exists, else false
	 */
	public boolean hasValue(String section, String key, String name);

	/**
	 * Find a string value. If not found, return the default.
	 * 
	 * @param name
	 *          the name of the value
	 * @param defValue
	 *          a default value to use if not found
	 * @return the string value if it exists, or the default
	 */
	public String getString(String name, String defValue);

	/**
	 * Find a string value within the section. If not found, return the default.
	 * 
	 * @param section
	 *          the section to look in
	 * @param key
	 *          the key to look in
	 * @param name
	 *          the name of the value
	 * @param defValue
	 *          a default value to use if not found
	 * @return the string value if it exists, or the default
	 */
	public String getStringWithDefault(String section, String key, String name,
		String defValue);

	/**
	 * Find a string value and translate it into a long value. If the value does
	 * not translate to a long value, return the default.
	 * 
	 * @param name
	 *          the name of the value
	 * @param radix
	 *          the radix for the conversion
	 * @param defValue
	 *          a default value to use if not found or illegal
	 * @return the long value if it exists, or the default
	 */
	public long getLong(String name, int radix, long defValue);

	/**
	 * Find a string value with the section and translate it into a long value. If
	 * the value does not translate to a long value, return the default.
	 * 
	 * @param section
	 *          the section to look in
	 * @param key
	 *          the key to look in
	 * @param name
	 *          the name of the value
	 * @param radix
	 *          the radix for the conversion
	 * @param defValue
	 *          a default value to use if not found or illegal
	 * @return the long value if it exists, or the default
	 */
	public long getLongInSection(String section, String key, String name,
		int radix, long defValue);

	/**
	 * Find a string value and translate it into a int value. If the value does
	 * not translate to a int value, return the default.
	 * 
	 * @param name
	 *          the name of the value
	 * @param radix
	 *          the radix for the conversion
	 * @param defValue
	 *          a default value to use if not found or illegal
	 * @return the int value if it exists, or the default
	 */
	public int getInt(String name, int radix, int defValue);

	/**
	 * Find a string value with the section and translate it into a int value. If
	 * the value does not translate to a int value, return the default.
	 * 
	 * @param section
	 *          the section to look in
	 * @param key
	 *          the key to look in
	 * @param name
	 *          the name of the value
	 * @param radix
	 *          the radix for the conversion
	 * @param defValue
	 *          a default value to use if not found or illegal
	 * @return the int value if it exists, or the default
	 */
	public int getIntInSection(String section, String key, String name,
		int radix, int defValue);

	/**
	 * Find a string value and translate it into a boolean value. If the value
	 * does not translate to a boolean value, return the default.
	 * 
	 * @param name
	 *          the name of the value
	 * @param defValue
	 *          a default value to use if not found or illegal
	 * @return the boolean value if it exists, or the default
	 */
	public boolean getBoolean(String name, boolean defValue);

	/**
	 * Find a string value within a given section and translate it into a boolean
	 * value. If the value does not translate to a boolean value, return the
	 * default.
	 * 
	 * @param section
	 *          the section to look in
	 * @param key
	 *          the key to look in
	 * @param name
	 *          the name of the value
	 * @param defValue
	 *          a default value to use if not found or illegal
	 * @return the boolean value if it exists, or the default
	 */
	public boolean getBooleanInSection(String section, String key, String name,
		boolean defValue);

	/**
	 * Find a string value and translate it into a boolean value.
	 * 
	 * @param name
	 *          the name of the value
	 * @return the boolean value
	 */
	public Boolean findBoolean(String name);

	/**
	 * Find a string value within a given section and translate it into a
	 * boolean value.
	 * 
	 * @param section
	 *          the section to look in
	 * @param key
	 *          the key to look in
	 * @param name
	 *          the name of the value
	 * @return the boolean value
	 */
	public Boolean findBooleanInSection(String section, String key,
		String name);

}
