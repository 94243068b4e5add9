package com.pelvaro.client.icaprofile;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.util.HexCodec;
import com.pelvaro.client.util.CaseInsensitiveString;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** 
 * In-memory profile store without persistent storage.  Values are
 * either global keys or addressed as <profile>.<section>.<key>.
 */
public class LightweightProfile implements IcaProfileWriter {
	private static final String LOG_PREFIX = "LightweightICAProf> ";
	private static final char SEPARATOR_CHAR = '.';

	private Hashtable sections;
	private Hashtable globalValues;
	

	public LightweightProfile() {
		sections = new Hashtable();
		globalValues = new Hashtable();
	}


	/**
	 * Parse out a key path. This method splits the given key path string into
	 * its parts. 
	 *
	 * @param sectionPath section path to parse in the format <profile>.<section>.<key>
	 * @return KeyPath object, or null if the path does not have that format.
	 */
	KeyPath parseKeyPath(String sectionPath) {
		// The first and last dots split the path, so any extra dots end up in the section. For
		// example, "h.a.b.k" gives profile "h", section "a.b" and key "k".
		int firstSeparator = sectionPath.indexOf(SEPARATOR_CHAR);
		int secondSeparator = sectionPath.lastIndexOf(SEPARATOR_CHAR);


		// Basic validation.
		if ((firstSeparator <= 0) || (secondSeparator <= firstSeparator)) {
			// This is not a full dotted path (key path).
			return null;
		}

		//
		// Build path elements.
		//
		return new KeyPath(sectionPath.substring(0, firstSeparator),
		                   sectionPath.substring(firstSeparator + 1, secondSeparator),
		                   sectionPath.substring(secondSeparator + 1));
	}


	/**
	 * Parse out a section path. This method splits the given key path string into
	 * its parts. 
	 * @param sectionPath section path to parse in the format <profile>.<section>
	 * @return KeyPath object, or null if the path does not have that format.
	 */
	KeyPath parseSectionPath(String sectionPath) {
		// Only the first dot splits the path, so "h.a.b" gives profile "h" and section "a.b".
		// Callers try parseKeyPath first, so in practice this only sees paths with exactly one
		// dot.
		int separator = sectionPath.indexOf(SEPARATOR_CHAR);


		// Basic validation.
		if (separator <= 0) {
			// This is not a path to a section (must have the format profile.section).
			return null;
		}

		//
		// Build path elements.
		//
		return new KeyPath(sectionPath.substring(0, separator),
		                   sectionPath.substring(separator + 1, sectionPath.length()),
		                   null);
	}


	/**
	 * get section
	 * @param section
	 * @param createIfMissing
	 * @return Hashtable or null
	 */
	private Hashtable getSection(CaseInsensitiveString section, boolean createIfMissing) {
      // Keys in sections are CaseInsensitiveString profile names, and each value is a table of
      // section tables.
      Hashtable result = (Hashtable)sections.get(section);
      if (result == null && createIfMissing) {
      	result = new Hashtable();
      	sections.put(section, result);
      }
      return result;
	}


	/**
	 * Return a subtable of a section within the profile.  If no such
	 * subtable exists and createIfMissing is set, a new one is created
	 * and returned.
	 * @param sectionName  name of the section to look up
	 * @return subsection table, or null.  Keys are of type
	 * CaseInsensitiveString; values are of type String.
	 */
	private Hashtable getSubtable(Hashtable profile, CaseInsensitiveString sectionName,
			boolean createIfMissing) {
		Hashtable result = (Hashtable)profile.get(sectionName);
		if (result == null && createIfMissing) {
			result = new Hashtable();
			profile.put(sectionName, result);
		}
		return result;
	}

	
	public void save() {

	}


	/**
	* Define properties.
	 * @param profileName  name of host
	 * @param sectionOrValue  section under host
	 * @param key  key to set (absolute or relative to section)
	 * @param value  value to set key to (null removes the key)
	 * @param persistent must be false, no persistent storage is supported
	 */
	public void setStringInSection(String profileName, String sectionOrValue, String key,
			String value, boolean persistent) {
		// This store only keeps values in memory, so asking for persistence is rejected before any
		// change is made.
		if (persistent) {
			throw new IllegalArgumentException("LightweightICAProfile does no persistent storage");
		}

		// an obfuscated password is stored decoded under the plain password key
		if ("obfuscatedpassword".equalsIgnoreCase(key)) {
			key = "password";
			value = HexCodec.decodeString(value);
		}

		// validate params.
		if (profileName == null || sectionOrValue == null || key == null) {
			return;
		}

		// A null value deletes the key instead of storing null. Hashtable does not accept null
		// values.
		if (value == null) {
			// We are removing this property.
			removeProperty(profileName, sectionOrValue, key, false);
			return;
		}

		// All three parts are trimmed, so " h " and "h" address the same entry.
		CaseInsensitiveString profileNameKey = new CaseInsensitiveString(profileName.trim());
		CaseInsensitiveString sectionNameKey = new CaseInsensitiveString(sectionOrValue.trim());
		CaseInsensitiveString valueKey = new CaseInsensitiveString(key.trim());

		Hashtable section = getSection(profileNameKey, true);
		Hashtable subsection = getSubtable(section, sectionNameKey, true);
		subsection.put(valueKey, value);
	}

	
	/**
	* Define properties.
	* @param sectionOrValueorsection a global key, a <profile>.<section>.<key> path
	* or a <profile>.<section> path
	* @param value_orblankforsection the value to store, or for a section path a
	* comma separated list of keys to add with empty values
	*/
	public void setString(String sectionOrValueorsection, String value_orblankforsection) {
		// validate params.
		if (sectionOrValueorsection == null) {
			return;
		}

		// The path is trimmed as a whole. Spaces around inner dots remain until the five-argument
		// form trims each part.
		String sectionOrValue = sectionOrValueorsection.trim();

		// an obfuscated password is stored decoded under the plain password key
		if ("obfuscatedpassword".equalsIgnoreCase(sectionOrValue)) {
			sectionOrValue = "password";
			value_orblankforsection = HexCodec.decodeString(value_orblankforsection);
		}

		KeyPath keyPath;

		keyPath = parseKeyPath(sectionOrValue);

		if (keyPath != null) {
			// same for the key part of a key path
			if ("obfuscatedpassword".equalsIgnoreCase(keyPath.key)) {
				keyPath.key = "password";
				value_orblankforsection = HexCodec.decodeString(value_orblankforsection);
			}

			//
			// Set property in section.
			//
			setStringInSection(keyPath.profile, keyPath.section, keyPath.key,
				value_orblankforsection, false);
			return;
		}


		// This branch is reached only when there is exactly one dot, because parseKeyPath already
		// took every path with two or more dots.
		keyPath = parseSectionPath(sectionOrValue);

		if (keyPath != null) {
			// 
			// Add list of keys to section, comma delimited list.
			//
			StringTokenizer st = new StringTokenizer( value_orblankforsection, "," );
			while (st.hasMoreTokens()) {
				//
				// Add key to section, set value as empty string, we don't know it yet.
				//
				setStringInSection(keyPath.profile, keyPath.section, st.nextToken(), "", false);
			}

			return;
		}

		//
		// No dotted path, this is a global key.
		//
        if (value_orblankforsection == null) {
            removeKey(sectionOrValue);
            return;
        }

        globalValues.put(new CaseInsensitiveString(sectionOrValue), value_orblankforsection);

	}


	
	/**
	 * Remove properties.
	 * @param profileName  name of host
	 * @param sectionOrValue  section under host
	 * @param key to remove (absolute or relative to section)
	 * @param persistent must be false, no persistent storage is supported
	 */
	public void removeProperty(String profileName, String sectionOrValue, String key, boolean persistent) {

		if (persistent) {
			throw new IllegalArgumentException("LightweightICAProfile does no persistent storage");
		}

		// validate params.
		if (profileName == null || sectionOrValue == null || key == null) {
			return;
		}

		CaseInsensitiveString profileNameKey = new CaseInsensitiveString(profileName.trim());

		
		// A missing profile or section means there is nothing to remove, and this is not an error.
		Hashtable section = getSection(profileNameKey, false);

		if (section == null) {
			// Entry not found.
			return;
		}

		CaseInsensitiveString sectionNameKey = new CaseInsensitiveString(sectionOrValue.trim());
	
		
		Hashtable subsection = getSubtable(section, sectionNameKey, false);

		if (subsection == null) {
			// Entry not found.
			return;
		}

		CaseInsensitiveString valueKey = new CaseInsensitiveString(key.trim());
		subsection.remove(valueKey);

		// An emptied section table is dropped, and then an emptied profile. Empty tables therefore
		// never remain, and a later hasValue returns false for them.
		if (subsection.isEmpty()) {
			// Keep removing "up" from this sub section.
			section.remove(sectionNameKey);
		}

		if (section.isEmpty()) {
			sections.remove(profileNameKey);
		}
	}


   /**
	* Remove properties.
	* @param sectionOrValue_orsection a <profile>.<section>.<key> path or a global key
    */
	public void removeKey(String sectionOrValue_orsection) {
		// validate params
		if (sectionOrValue_orsection == null) {
			return;
		}

		String sectionOrValue = sectionOrValue_orsection.trim();

		// A section path with one dot is not treated specially here. It falls through and is
		// removed as a global key with that literal name.
		KeyPath keyPath = parseKeyPath(sectionOrValue);

		if (keyPath != null) {
			//
			// Remove property in a section.
			//
			removeProperty(keyPath.profile, keyPath.section, keyPath.key, false);
			return;
		}

		// Global key.
		globalValues.remove(new CaseInsensitiveString(sectionOrValue));
	}


	/**
	 * Retrieve all keys in this profile, under the given prefix
	 * @param profileName profile to enumerate under
	 * @param sectionName section to enumerate under (e.g. "reliability" or ...)
	 * @return names of keys, or null if not found
	 */
	public String[] getValues(String profileName, String sectionName) {
		// A null result means the profile or section is missing. An existing section always has at
		// least one key, because empty ones are removed.
		String[] result = null;	

		if (profileName == null || sectionName == null) {
			//
			// Invalid key requested, return null.
			//
			return result;
		}

		Hashtable section = getSection(new CaseInsensitiveString(profileName.trim()), false);
		
		if (section == null) {
			return result;
		}
		
		Hashtable subsection = getSubtable(section,
			new CaseInsensitiveString(sectionName.trim()), false);
		
		if (subsection == null) {
			return result;
		}

		Enumeration keys;
		
		int count;

		// Count number of available keys.
  	synchronized (subsection) {
		  keys = subsection.keys();
		  count = subsection.size();
	  }

		result = new String[count];

		for (int i = 0; i < count; i++) {
			result[i] = ((CaseInsensitiveString)keys.nextElement()).toString();
		}

		return result;
	}

	
	
	/**
	 * Is a value present in this profile.
	 * @param sectionOrValue a global key or a path in the format <profile>.<section>.<key>
	 * @return true if the value is present, false if not.
	 */
	public boolean hasSection(String sectionOrValue) {
		// validate params
		if (sectionOrValue == null) {
			return false;
		}

		// Only the whole string is trimmed before parsing; each part is trimmed again in the
		// three-argument form.
		sectionOrValue = sectionOrValue.trim();

		KeyPath keyPath = parseKeyPath(sectionOrValue);

		if (keyPath != null) {
			//
			// Check if value is present in a section.
			//
			return hasValue(keyPath.profile, keyPath.section, keyPath.key);
		}

		// Check if this is a global key.
		return globalValues.containsKey(new CaseInsensitiveString(sectionOrValue));
	}


	/**
	 *	Check if a key is present in a section of a profile.
	 */
	public boolean hasValue(String profileName, String sectionName, String subkey) {
		// validate params
		if (profileName == null || sectionName == null || subkey == null) {
			return false;
		}

		Hashtable section = getSection(new CaseInsensitiveString(profileName.trim()), false);

		if (section == null) {
			return false;
		}

		Hashtable subsection = getSubtable(section, new CaseInsensitiveString(sectionName.trim()), false);

		if (subsection == null) {
			return false;
		}

		return subsection.containsKey(new CaseInsensitiveString(subkey.trim()));
	}


	/**
	 * String value
	 */
	public String getString(String sectionOrValueOptionallyInsection, String defaultValue) {

		if (sectionOrValueOptionallyInsection == null) {
			return defaultValue;
		}

		String result;

		// Dotted paths go to the sectioned store, and anything else goes to the global table. The
		// two namespaces never fall back to each other.
		String sectionOrValue = sectionOrValueOptionallyInsection.trim();           
	
		KeyPath keyPath = parseKeyPath(sectionOrValue);

		if (keyPath != null) {
			//
			// This is a profile path.
			//
			return getStringWithDefault(keyPath.profile, keyPath.section, keyPath.key, defaultValue);
		}		

		//
		// Fall back on global keys.
		//
		CaseInsensitiveString key = new CaseInsensitiveString(sectionOrValue);
	
		// Global values are never null because of the removal rule in setString, so null here
		// always means absent.
		if ((result = (String)globalValues.get(key)) != null) {
			return result;
		}

		return defaultValue;
	}

	
		
	/**
	 * String value
	 */
	public String getStringWithDefault(String profileName, String sectionName, String key, String defaultValue) {

		if (profileName == null || sectionName == null || key == null) {
			return defaultValue;
		}

		Hashtable section = getSection(new CaseInsensitiveString(profileName.trim()), false);

		if (section == null) {
			return defaultValue;
		}

		Hashtable subsection = getSubtable(section, new CaseInsensitiveString(sectionName.trim()), false);

		if (subsection == null) {
			return defaultValue;
		}

		String result;

		// Stored values are never null, so null means the key is absent.
		if ((result = (String)subsection.get(new CaseInsensitiveString(key.trim()))) == null) {
			// No value found.
			return defaultValue;
		}

		return result;
	}

	
	/**
	 * Get long
	 */
	public long getLong(String sectionOrValue, int radix, long defValue) {
	 
		// defValue is returned both for a missing key and, through StringUtils.parseLong, for text
		// it cannot parse.
		long value = defValue;

		if (sectionOrValue == null) {
			return defValue;
		}

		sectionOrValue = sectionOrValue.trim(); // just in case...

		KeyPath keyPath = parseKeyPath(sectionOrValue);

		if (keyPath != null) {
			// Return long from section.
			return getLongInSection(keyPath.profile, keyPath.section, keyPath.key, radix, defValue);
		}

		// Return global value.
		
		String sval = getString(sectionOrValue, null);

		if (sval != null) {
			value = StringUtils.parseLong(sval, radix, defValue);
		}

		return value;

	}

	/**
	 * get long
	 * @param profileName name of profile looking up
	 * @param sectionName section name
	 * @param key key within section
	 * @param radix parse value in this radix (normally 10 or 16)
	 * @param defValue value to use if key not found
	 * @return value for the specified key, or default value if not found
	 */
	public long getLongInSection(String profileName, String sectionName, String key, int radix, long defValue) {
		long value = defValue;
		String sval;

		if ((sval = getStringWithDefault(profileName, sectionName, key, null)) != null) {			
			value = StringUtils.parseLong(sval, radix, defValue);
		}

		return value;
	}

	/**
	 * get int value from profile
	 * @param sectionOrValue
	 * @param radix from string
	 * @param defValue
	 * @return int value
	 */
	public int getInt(String sectionOrValue, int radix, int defValue) {
		// The narrowing cast keeps only the low 32 bits of the parsed long.
		return (int)getLong(sectionOrValue, radix, defValue);
	}


	/**
	 * Get int value from profile
	 * @param profileName
	 * @param sectionName
	 * @param key
	 * @param radix from string
	 * @param defValue
	 * @return int value
	 */
	public int getIntInSection(String profileName, String sectionName, String key, int radix, int defValue) {
		// The parts are joined back into a dotted path and parsed again. A key containing a dot is
		// therefore split differently: ("h","s","x.y") is looked up as section "s.x", key "y". A
		// null part becomes the text "null".
		return (int)getLong(new StringBuffer(String.valueOf(profileName)).append(SEPARATOR_CHAR)
			.append(sectionName).append(SEPARATOR_CHAR).append(key).toString(),
			radix, defValue);
	}


	/**
	 * Get Boolean value
	 * @return Boolean value
	 */
	public boolean getBoolean(String sectionOrValue, boolean defValue) {
		boolean value = defValue;

		if (sectionOrValue == null) {
			return defValue;
		}

		sectionOrValue = sectionOrValue.trim();

		// Dotted paths are read from sections, and anything else is read as a global key.
		KeyPath keyPath = parseKeyPath(sectionOrValue);

		if (keyPath != null) {
			// Get boolean from section.
			return getBooleanInSection(keyPath.profile, keyPath.section, keyPath.key, defValue);
		}

		String sval;
  	
		if ((sval = getString(sectionOrValue, null)) != null) {			
			value = StringUtils.parseBoolean(sval, defValue);
		}

		return value;

	}


	/**
	 * Get boolean value from profile
	 * @param profileName profile looking up
	 * @param sectionName section name
	 * @param key
	 * @param defValue
	 * @return value as boolean
	 */
	public boolean getBooleanInSection(String profileName, String sectionName, String key, boolean defValue) {
		boolean value = defValue;
		String sval;
		if ((sval = getStringWithDefault(profileName, sectionName, key, null)) != null) {			
			value = StringUtils.parseBoolean(sval, defValue);
		}
		return value;
	}

	/**
	 * Get Boolean value, or null when the key is missing or not a boolean
	 */
	public Boolean findBoolean(String sectionOrValue) {
		return StringUtils.parseBooleanObject(getString(sectionOrValue, null));
	}

	/**
	 * Get Boolean value from a section, or null when the key is missing or not a boolean
	 */
	public Boolean findBooleanInSection(String profileName, String sectionName, String key) {
		return StringUtils.parseBooleanObject(getStringWithDefault(profileName, sectionName, key, null));
	}

	/**
	 * Remove a key from a section; persistent must be false, no persistent storage is supported
	 */
	public void setBooleanInSection(String profileName, String sectionName, String key, boolean persistent) {
		removeProperty(profileName, sectionName, key, persistent);
	}

	public String getRawValue(String hostAlias, String keyname) {
		return null;
	}


	public void removeSection(String hostAlias) {
		
	}


	public OutputStream openOutputStream(String profileName) {
		return null;
	}


	public InputStream openInputStream(String profileName) {
		return null;
	}

	/**
	 * Fields are public and mutable so that setString can rename the key in place.
	 */
	private class KeyPath {
		public String profile = null;
		public String section = null;
		public String key = null;

		KeyPath(String profileName, String sectionName, String nameKey) {
			profile = profileName;
			section = sectionName;
			key = nameKey;
		}
	}	
}
