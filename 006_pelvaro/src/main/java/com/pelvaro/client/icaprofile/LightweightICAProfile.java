/*
 * Keeps profile values in memory only, in two stores: names of the form section.id.key go into
 * nested tables (section to id to key), and any other name goes into a flat table of top-level
 * values. Every name part is trimmed and wrapped in a ProfileKey before lookup or storage.
 * Persistent writes and deletes throw IllegalArgumentException, while save, clear, getText and the
 * stream methods do nothing or return null. The typed getters read through getEntry or getValue
 * and parse the text with ProxyUtils.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.util.PasswordCodec;
import com.pelvaro.client.util.ProfileKey;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * An in-memory ICA profile that only holds the keys and values set on it; it
 * does no persistent storage.
 * 
 */
public class LightweightICAProfile implements Profile {
	private final static String LOG_PREFIX = "LightweightICAProf> ";

	/**
	 * Splits dotted names in parseFullKey and parseSectionKey and joins the parts in the four-part
	 * getInt.
	 */
	private final static char SEPARATOR = '.';

	/**
	 * Hashtable with ProfileKey section keys and values being Hashtables of
	 * ProfileKey ids, each mapping ProfileKey keys to String values.
	 */
	private Hashtable sections;

	/**
	 * ProfileKey to String for names that are not in section.id.key form.
	 */
	private Hashtable topLevelValues;

	public LightweightICAProfile() {
		this.sections = new Hashtable();
		this.topLevelValues = new Hashtable();
	}

	/**
	 * With create false a missing section returns null; with create true an empty one is added and
	 * returned.
	 */
	private Hashtable getSection(ProfileKey key, boolean create) {
		Hashtable section = (Hashtable) this.sections.get(key);
		if (section == null && create) {
			section = new Hashtable();
			this.sections.put(key, section);
		}
		return section;
	}

	private Hashtable getTable(Hashtable parent, ProfileKey key, boolean create) {
		Hashtable table = (Hashtable) parent.get(key);
		if (table == null && create) {
			table = new Hashtable();
			parent.put(key, table);
		}
		return table;
	}

	/**
	 * Splits at the first and last dot, so "a.b.c.d" yields section "a", id "b.c", key "d"; a name
	 * with fewer than two dots or a leading dot gives null.
	 */
	ParsedKey parseFullKey(String key) {
		int i1 = key.indexOf(SEPARATOR);
		int i2 = key.lastIndexOf(SEPARATOR);

		if (i1 > 0 && i2 > i1)
			return new ParsedKey(this, key.substring(0, i1), key.substring(
					i1 + 1, i2), key.substring(i2 + 1));
		else
			return null;
	}

	/**
	 * Splits at the first dot only, so "Apps.List" gives section "Apps" and id "List" with no
	 * entry.
	 */
	private ParsedKey parseSectionKey(String key) {
		int i1 = key.indexOf(SEPARATOR);

		if (i1 > 0)
			return new ParsedKey(this, key.substring(0, i1), key.substring(
					i1 + 1, key.length()), null);
		else
			return null;
	}

	public void save() {
		// Do nothing - can't save
	}

	public void putValue(String section, String id, String key, String value,
			boolean persistent) {
		if (persistent)
			throw new IllegalArgumentException(
					"LightweightICAProfile does no persistent storage");

		if ("obfuscatedpassword".equalsIgnoreCase(key)) {
			key = "password";
			value = PasswordCodec.decode(value);
		} else if ("clearpassword".equalsIgnoreCase(key)) {
			key = "password";
		}

		if (section != null && id != null && key != null) {
			if (value == null) {
				// A null value removes the entry
				deleteValue(section, id, key, false);
			} else {
				ProfileKey sectionKey = new ProfileKey(section.trim());
				ProfileKey idKey = new ProfileKey(id.trim());
				ProfileKey keyKey = new ProfileKey(key.trim());

				Hashtable sectionTable = getSection(sectionKey, true);
				Hashtable idTable = getTable(sectionTable, idKey, true);

				idTable.put(keyKey, value);
			}
		}
	}

	/**
	 * Tries the name forms in order: section.id.key stores one entry; section.id treats the value
	 * as a comma-separated list and stores each item as a key with an empty value, e.g.
	 * "Apps.List" with "x,y" gives keys x and y; anything else goes to the top-level store, where
	 * a null value removes it.
	 */
	public void setValue(String keyName, String sub) {
		if (keyName == null)
			return;

		keyName = keyName.trim();
		if ("obfuscatedpassword".equalsIgnoreCase(keyName)) {
			keyName = "password";
			sub = PasswordCodec.decode(sub);
		}
		ParsedKey parsedKey = parseFullKey(keyName);

		if (parsedKey != null) {
			// The entry is renamed before putValue is called, so putValue does not decode the
			// value a second time.
			if ("obfuscatedpassword".equalsIgnoreCase(parsedKey.entry)) {
				parsedKey.entry = "password";
				sub = PasswordCodec.decode(sub);
			}
			putValue(parsedKey.section, parsedKey.key, parsedKey.entry, sub,
					false);
		} else if ((parsedKey = parseSectionKey(keyName)) != null) {
			StringTokenizer tokens = new StringTokenizer(sub, ",");
			while (tokens.hasMoreTokens()) {
				putValue(parsedKey.section, parsedKey.key, tokens.nextToken(),
						"", false);
			}
		} else {
			if (sub == null)
				removeValue(keyName);
			else
				this.topLevelValues.put(new ProfileKey(keyName), sub);
		}
	}

	/**
	 * After removal, an emptied id table and then an emptied section are removed, so lookups and
	 * getKeys treat them as missing rather than empty.
	 */
	public void deleteValue(String section, String id, String key,
			boolean persistent) {
		if (persistent)
			throw new IllegalArgumentException(
					"LightweightICAProfile does no persistent storage");

		if (section != null && id != null && key != null) {
			ProfileKey sectionKey = new ProfileKey(section.trim());
			Hashtable sectionTable = getSection(sectionKey, false);

			if (sectionTable != null) {
				ProfileKey idKey = new ProfileKey(id.trim());
				Hashtable idTable = getTable(sectionTable, idKey, false);

				if (idTable != null) {
					ProfileKey keyKey = new ProfileKey(key.trim());

					idTable.remove(keyKey);

					if (idTable.isEmpty())
						sectionTable.remove(idKey);

					if (sectionTable.isEmpty())
						this.sections.remove(sectionKey);
				}
			}
		}
	}

	/**
	 * Names not in section.id.key form are removed from the top-level store only.
	 */
	public void removeValue(String key) {
		if (key != null) {
			key = key.trim();

			ParsedKey pkey = parseFullKey(key);
			if (pkey != null) {
				deleteValue(pkey.section, pkey.key, pkey.entry, false);
			} else {
				this.topLevelValues.remove(new ProfileKey(key));
			}
		}
	}

	/**
	 * Returns null when the section or id does not exist, otherwise the key names in Hashtable
	 * enumeration order.
	 */
	public String[] getKeys(String section, String id) {
		String[] result = null;

		if (section != null && id != null) {
			ProfileKey sectionKey = new ProfileKey(section.trim());
			Hashtable sectionTable = this.getSection(sectionKey, false);

			if (sectionTable != null) {
				ProfileKey idKey = new ProfileKey(id.trim());
				Hashtable idTable = this.getTable(sectionTable, idKey, false);

				if (idTable != null) {
					Enumeration keys;
					int i, n;

					// Enumeration and size are taken together while holding the table's lock.
					synchronized (idTable) {
						keys = idTable.keys();
						n = idTable.size();
					}

					result = new String[n];
					for (i = 0; i < n; ++i)
						result[i] = ((ProfileKey) keys.nextElement()).toString();
				}
			}
		}

		return result;
	}

	public boolean hasValue(String key) {
		boolean result = false;

		if (key != null) {
			key = key.trim();

			ParsedKey parsedKey = parseFullKey(key);

			if (parsedKey != null)
				result = hasEntry(parsedKey.section, parsedKey.key,
						parsedKey.entry);
			else
				result = this.topLevelValues.containsKey(new ProfileKey(key));
		}

		return result;
	}

	public boolean hasEntry(String section, String id, String key) {
		boolean result = false;

		if (section != null && id != null && key != null) {
			ProfileKey sectionKey = new ProfileKey(section.trim());
			Hashtable sectionTable = this.getSection(sectionKey, false);

			if (sectionTable != null) {
				ProfileKey idKey = new ProfileKey(id.trim());
				Hashtable idTable = this.getTable(sectionTable, idKey, false);

				if (idTable != null) {
					ProfileKey keyKey = new ProfileKey(key.trim());

					result = idTable.containsKey(keyKey);
				}
			}
		}

		return result;
	}

	/**
	 * The default is returned when the name is null or nothing is stored under it.
	 */
	public String getValue(String key, String deflt) {
		String result = deflt;

		if (key != null) {
			key = key.trim();

			ParsedKey parsedKey = parseFullKey(key);
			if (parsedKey != null) {
				result = getEntry(parsedKey.section, parsedKey.key,
						parsedKey.entry, deflt);
			}
			// Keynames that are not in the form section.id.key are kept as
			// top-level values (see setValue)
			else {
				ProfileKey keyKey = new ProfileKey(key);
				String value = (String) this.topLevelValues.get(keyKey);

				if (value != null)
					result = value;
			}
		}

		return result;
	}

	public String getEntry(String section, String id, String key, String deflt) {
		String result = deflt;

		if (section != null && id != null && key != null) {
			ProfileKey sectionKey = new ProfileKey(section.trim());
			Hashtable sectionTable = this.getSection(sectionKey, false);

			if (sectionTable != null) {
				ProfileKey idKey = new ProfileKey(id.trim());
				Hashtable idTable = this.getTable(sectionTable, idKey, false);

				if (idTable != null) {
					ProfileKey keyKey = new ProfileKey(key.trim());
					String value = (String) idTable.get(keyKey);

					if (value != null)
						result = value;
				}
			}
		}

		return result;
	}

	/**
	 * A section.id.key name reads the nested store, any other name the top-level store; a missing
	 * value returns deflt without parsing.
	 */
	public long getLong(String line, int radix, long deflt) {
		long result = deflt;

		if (line != null) {
			line = line.trim();

			ParsedKey parsedLine = parseFullKey(line);
			if (parsedLine != null) {
				result = getLong(parsedLine.section, parsedLine.key,
						parsedLine.entry, radix, deflt);
			} else {
				String value = getValue(line, null);

				if (value != null)
					result = ProxyUtils.parseLong(value, radix, deflt);
			}
		}

		return result;
	}

	public long getLong(String section, String id, String key, int radix,
			long deflt) {
		long result = deflt;
		String value = getEntry(section, id, key, null);

		if (value != null)
			result = ProxyUtils.parseLong(value, radix, deflt);

		return result;
	}

	public int getInt(String section, int radix, int deflt) {
		return (int) getLong(section, radix, (long) deflt);
	}

	/**
	 * Joins the parts with dots and reparses through the single-name getLong, e.g. "ICA", "Srv",
	 * "Port" becomes "ICA.Srv.Port"; the long result is narrowed by a cast.
	 */
	public int getInt(String section, String id, String key, int radix,
			int deflt) {
		return (int) getLong(section + SEPARATOR + id + SEPARATOR + key, radix,
				(long) deflt);
	}

	public boolean getBoolean(String section, boolean deflt) {
		boolean result = deflt;

		if (section != null) {
			section = section.trim();

			ParsedKey parsedKey = parseFullKey(section);
			if (parsedKey != null) {
				result = getBoolean(parsedKey.section, parsedKey.key,
						parsedKey.entry, deflt);
			} else {
				String value = getValue(section, null);

				if (value != null)
					result = ProxyUtils.parseBoolean(value, deflt);
			}
		}

		return result;
	}

	public boolean getBoolean(String section, String id, String key,
			boolean deflt) {
		boolean result = deflt;
		String value = getEntry(section, id, key, null);

		if (value != null)
			result = ProxyUtils.parseBoolean(value, deflt);

		return result;
	}

	/**
	 * Returns null when the name is null or nothing is stored; otherwise the text goes to
	 * ProxyUtils.toBooleanOrNull.
	 */
	public Boolean getBooleanOrNull(String section) {
		Boolean result = null;

		if (section != null) {
			section = section.trim();

			ParsedKey parsedKey = parseFullKey(section);
			if (parsedKey != null) {
				result = getBooleanOrNull(parsedKey.section, parsedKey.key,
						parsedKey.entry);
			} else {
				String value = getValue(section, null);

				if (value != null)
					result = ProxyUtils.toBooleanOrNull(value);
			}
		}
		return result;
	}

	public Boolean getBooleanOrNull(String section, String id, String key) {
		Boolean result = null;
		String value = getEntry(section, id, key, null);

		if (value != null)
			result = ProxyUtils.toBooleanOrNull(value);

		return result;
	}

	/**
	 * No text resources or streams exist in memory, so these methods return null.
	 */
	public String getText(String section, String resource) {
		return null;
	}

	public OutputStream openOutput(String resource) {
		return null;
	}

	public InputStream openInput(String resource) {
		return null;
	}

	public void clear(String key) {
	}
}
