package com.pelvaro.client.icaprofile;

import com.pelvaro.client.util.CaseInsensitiveString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Set of profile keys, grouped by section, that can be merged with an
 * INI-style profile read from a stream.
 */
class ProfileFile {
	private static final String EMPTY_MARKER = "\u0000";
	private final static String LINE_SEPARATOR =
		System.getProperty("line.separator", "\n");

	private final Hashtable sections = new Hashtable();


	public ProfileFile() {}


	/**
	 * @return true iff the profile has any sections.
	 */
	public boolean hasSections() {
		if (sections.isEmpty()) {
			return false;
		}
		return true;
	}


	/**
	 * Check if a particular section has any entries.
	 * @param sectionName  section to check under
	 * @return true iff the section exists and has at least one entry.
	 */
	public boolean hasSection(String sectionName) {
		Hashtable subsection = getSection(sectionName, false);
		if (subsection == null || subsection.isEmpty()) {
			return false;
		}
		return true;
	}


	/**
	 * Return the subsection of the profile for the given section.
	 * The section name is case-insensitive.
	 * @param sectionName  name of the section to look up
	 * @param createIfMissing  if true and no such section exists, create it.
	 * @return profile for that section (see {@link #getSubtable}).
	 */
	private Hashtable getSection(String sectionName, boolean createIfMissing) {
		String key = sectionName.toLowerCase();
		Hashtable section = (Hashtable)sections.get(key);
		if (createIfMissing && section == null) {
			section = new Hashtable();
			sections.put(key, section);
		}
		return section;
	}


	/**
	 * Return a subtable of a section within the profile.  If no such
	 * subtable exists and createIfMissing is set, a new one is created
	 * and returned.
	 * @param sectionName  name of the section to look up
	 * @return subsection table, or null.  Keys are of type
	 * CaseInsensitiveString; values are of type String.
	 */
	private static Hashtable getSubtable(Hashtable profile, String sectionName,
			boolean createIfMissing) {
		return getSubtable(profile, new CaseInsensitiveString(sectionName),
				createIfMissing);
	}


	private static Hashtable getSubtable(Hashtable profile,
			CaseInsensitiveString sectionName, boolean createIfMissing) {
		Hashtable result = (Hashtable)profile.get(sectionName);
		if (createIfMissing && result == null) {
			result = new Hashtable();
			profile.put(sectionName, result);
		}
		return result;
	}


	private static String getValue(Hashtable profile, String key) {
		return getValue(profile, new CaseInsensitiveString(key));
	}


	/**
	 * Retrieve a value from the profile.
	 * @param profile  profile to search
	 * @param key  key to look up
	 * @return null if key not found.
	 */
	private static String getValue(Hashtable profile, CaseInsensitiveString key) {
		Object result = profile.get(key);
		return (String)result;
	}


	/**
	 * Removes all the values under a specified section.
	 * @param sectionName  name of section to remove
	 */
	private void removeSection(String sectionName) {
		sections.remove(sectionName.toLowerCase());
	}


	private static void removeKey(Hashtable profile, String key) {
		removeKey(profile, new CaseInsensitiveString(key));
	}


	private static void removeKey(Hashtable profile, CaseInsensitiveString key) {
		profile.remove(key);
	}


	private static void removeEntry(Hashtable profile, String key) {
		removeEntry(profile, new CaseInsensitiveString(key));
	}


	private static void removeEntry(Hashtable profile, CaseInsensitiveString key) {
		profile.remove(key);
	}


	/**
	 * Associate a value with a key.  This is used instead of addKey
	 * when specifying a default value.
	 * @param sectionName  section under which the key should be added
	 * @param secondKey  second-level key (RFA etc.)
	 * @param firstKey  most specific key to add
	 * @param value  value to associate with the key (null stores the empty marker)
	 */
	void putValue(String sectionName, String secondKey, String firstKey,
			String value) {
		if (value == null) {
			value = EMPTY_MARKER;
		}
		Hashtable section = getSection(sectionName, true);
		Hashtable subsection = getSubtable(section, secondKey, true);
		subsection.put(new CaseInsensitiveString(firstKey), value);
	}


	/**
	 * Add a key.  This specifies which keys are to be retrieved.
	 * The key is added with the empty marker as its value.
	 * @param sectionName  section under which the key should be added
	 * @param secondKey  second-level key (RFA etc.)
	 * @param firstKey  most specific key to add
	 */
	void addKey(String sectionName, String secondKey, String firstKey) {
		putValue(sectionName, secondKey, firstKey, EMPTY_MARKER);
	}


	/**
	 * Merge this profile filter with a real profile, resulting
	 * in a trimmed-down list of the profile values.
	 * @param sectionName  section under which keys should be merged
	 * @param reader  source of the real profile
	 * @param writer  destination for the results of the merge
	 */
	void mergeFrom(String sectionName, BufferedReader reader,
			PrintWriter writer) {
		Hashtable baseSection;
		Hashtable baseSubsection;
		String baseSecondKey;
		int whitespaceAtBreak;
		String rawLine;
		String line;
		String comment;
		int commentIndex;
		CaseInsensitiveString baseKeyName;
		String baseKeyValue;
		int equalsPos;
		String fullLine;
		String nextFullLine;
		String pendingLines;

		try {
			baseSecondKey = "";
			whitespaceAtBreak = 0;
			baseSection = getSection(sectionName, true);
			baseSubsection = null;
			nextFullLine = null;
			pendingLines = "";
			line = reader.readLine();
			while (line != null) {
				rawLine = line;

				// chop off any comments from the input
				commentIndex = line.indexOf(';');
				if (commentIndex >= 0) {
					comment = line.substring(commentIndex);
					line = line.substring(0, commentIndex);
				} else {
					comment = "";
				}

				line = line.trim();

				// do various stuff, depending on what the line starts with
				fullLine = null;
				if (line.length() == 0) {

					// blank or comment-only line; after a section header it is
					// held back, otherwise blank lines are counted

					if (nextFullLine != null) {
						pendingLines = new StringBuffer(pendingLines).append(rawLine).
							append(LINE_SEPARATOR).toString();
					} else if (rawLine.trim().length() == 0) {
						whitespaceAtBreak++;
					} else {
						fullLine = rawLine;
					}
				} else {
					switch (line.charAt(0)) {

						// [section] header
					case '[':
						if (baseSubsection != null) {
							writeSection(writer, baseSubsection,
									nextFullLine != null ? baseSecondKey : null);
							
							// remove processed entry
							removeKey(baseSection, baseSecondKey);
						}
						commentIndex = line.indexOf(']');
						if (commentIndex >= 2) {
							baseSecondKey = line.substring(1, commentIndex);
							baseSubsection = 
								getSubtable(baseSection, baseSecondKey, false);
						}
						fullLine = null;
						nextFullLine = rawLine;
						pendingLines = "";
						break;

						// key=value or other text
					default:

						// find equals within true key
						equalsPos = line.indexOf('=');
				
						if (equalsPos < 0) {
						
							// pass through this line unchanged
							fullLine = rawLine;
							break;
						}
				
						// trim off the stuff before and after the equal sign
						baseKeyName = new CaseInsensitiveString(
								line.substring(0, equalsPos).trim());
						
						// fully qualified
						if (baseSubsection != null) {
							baseKeyValue = getValue(baseSubsection, baseKeyName);
						} else {
							baseKeyValue = null;
						}

						// set fullLine if entry exists
						if (baseKeyValue == null) {
							fullLine = rawLine;
						} else if (baseKeyValue == EMPTY_MARKER) {
							fullLine = null;
						} else {
							fullLine = new StringBuffer(String.valueOf(baseKeyName)).append("=").
								append(baseKeyValue).
								append(comment).toString();
						}
				
						// remove processed entry
						if (baseSubsection != null) {
							removeEntry(baseSubsection, baseKeyName);
						}

						// emit the held-back section header and lines before the first written line
						if (fullLine != null && nextFullLine != null) {
							fullLine = new StringBuffer(nextFullLine)
								.append(LINE_SEPARATOR)
								.append(pendingLines).append(fullLine).toString();
							nextFullLine = null;
							pendingLines = "";
						}
	
						break;
					}
				}

				// flush out what we've got
				if (fullLine != null) {
					while (whitespaceAtBreak > 0) {
						writer.println();
						whitespaceAtBreak--;
					}
					writer.println(fullLine);
				}

				line = reader.readLine();
			}
			
			// check to see if anything remains in last section
			if (baseSubsection != null) {
				writeSection(writer, baseSubsection,
						nextFullLine != null ? baseSecondKey : null);
				removeKey(baseSection, baseSecondKey);
			}

			// write remaining keys
			writeSections(writer, baseSection);
			removeSection(sectionName);

		} catch (IOException ignore) {}
	}


	private static void writeSections(PrintWriter writer, Hashtable section)
	throws IOException {
		Enumeration keys = section.keys();
		while (keys.hasMoreElements()) {
			CaseInsensitiveString key = (CaseInsensitiveString)keys.nextElement();
			Hashtable subsection = (Hashtable)section.get(key);
			if (subsection != null && !subsection.isEmpty()) {
				writeSection(writer, subsection, key.toString());
				removeKey(section, key);
			}
		}
	}


	private static void writeSection(PrintWriter writer, Hashtable subsection,
			String prefix) throws IOException {
		Enumeration keys = subsection.keys();
		while (keys.hasMoreElements()) {
			CaseInsensitiveString key = (CaseInsensitiveString)keys.nextElement();
			String value = (String)getValue(subsection, key);
			if (value != EMPTY_MARKER) {
				if (prefix != null) {
					writer.println();
					writer.println(new StringBuffer("[").append(prefix).
							append("]").toString());
					prefix = null;
				}
				writer.println(new StringBuffer(String.valueOf(key)).append("=").append(value).
						toString());
			}
		}
	}
}
