/*
 * Collects pending profile changes per section and writes them into an existing INI file while
 * copying it. Values are held as section name (lowercased) to table name to entry name to value,
 * the inner two levels keyed by ProfileKey; the NULL_VALUE marker means the entry is to be
 * dropped. Callers record changes with putValue, then call mergeSection for a section, which
 * rewrites matching lines, appends what the file lacked and then forgets that section's changes.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.util.ProfileKey;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

class IniSections {
	// Marker value for entries that are to be dropped from the file
	final private static String NULL_VALUE = "\0";

	/**
	 * Shared by all instances and set by the first constructor call; falls back to "\n" when the
	 * property cannot be read.
	 */
	private static String lineSeparator;

	final private Hashtable sections;

	public IniSections() {
		this.sections = new Hashtable();
		if (lineSeparator == null) {
			try {
				lineSeparator = System.getProperty("line.separator", "\n");
			} catch (SecurityException se) {
				lineSeparator = "\n";
			}
		}
	}

	public boolean hasSections() {
		return !this.sections.isEmpty();
	}

	/**
	 * A section whose table exists but is empty counts as absent.
	 */
	public boolean hasSection(String section) {
		Hashtable table = getSection(section, false);
		return ((table != null) && !table.isEmpty());
	}

	private Hashtable getSection(String section, boolean create) {
		Hashtable table;
		String lcSection = section.toLowerCase();

		if ((table = (Hashtable) this.sections.get(lcSection)) == null) {
			if (create) {
				table = new Hashtable();
				this.sections.put(lcSection, table);
			}
		}

		return table;
	}

	private static Hashtable getTableByName(Hashtable parent, String key,
			boolean create) {
		return getTable(parent, new ProfileKey(key), create);
	}

	private static Hashtable getTable(Hashtable parent, ProfileKey key,
			boolean create) {
		Hashtable table;

		if ((table = (Hashtable) parent.get(key)) == null) {
			if (create) {
				table = new Hashtable();
				parent.put(key, table);
			}
		}

		return table;
	}

	private static String getValue(Hashtable table, ProfileKey key) {
		return (String) table.get(key);
	}

	private void removeSection(String section) {
		this.sections.remove(section.toLowerCase());
	}

	private static void removeNamedEntry(Hashtable table, String key) {
		removeEntry(table, new ProfileKey(key));
	}

	private static void removeEntry(Hashtable table, ProfileKey key) {
		table.remove(key);
	}

	private static void removeKey(Hashtable table, ProfileKey key) {
		table.remove(key);
	}

	/**
	 * A null value is stored as the NULL_VALUE marker, which the merge compares by reference, so
	 * the entry is removed from the file rather than written.
	 */
	void putValue(String section, String table, String name, String value) {
		if (value == null)
			value = NULL_VALUE;
		getTableByName(getSection(section, true), table, true)
				.put(new ProfileKey(name), value);
	}

	void putValue(String section, String table, String name) {
		putValue(section, table, name, NULL_VALUE);
	}

	void mergeSection(String section, BufferedReader is, PrintWriter os) {
		try {
			Hashtable sectionTable = getSection(section, true);

			String line;
			String mergedLine;
			String remainder;
			Hashtable entryTable;

			entryTable = null;

			String tableName = "";

			// pending holds a table header line read but not yet written; it and the blank or
			// comment-only lines gathered in pendingNL are written only once a line of that table
			// survives, so a table whose lines are all deleted loses its header too.
			String pending = null;
			String pendingNL = "";
			// Blank lines outside a pending header are counted and printed only before the next
			// written line, so trailing blank lines are not copied.
			int blanks = 0;

			line = is.readLine();
			while (line != null) {
				mergedLine = line;
				int pos = line.indexOf(';');
				if (pos >= 0 && line.trim().startsWith(";")) {
					remainder = line.substring(pos);
					line = line.substring(0, pos);
				} else
					remainder = "";
				line = line.trim();
				if (line.length() == 0) {
					if (pending != null) {
						pendingNL = new StringBuffer().append(pendingNL)
								.append(mergedLine).append(lineSeparator)
								.toString();
						mergedLine = null;
					} else if (mergedLine.trim().length() == 0) {
						++blanks;
						mergedLine = null;
					}
				} else {
					switch (line.charAt(0)) {
					case '[':
						// Before the next table starts, appends the previous table's changes the
						// file lacked, passing its header name only if the header was never
						// written, then drops that table from the pending set.
						if (entryTable != null) {
							writeSection(os, entryTable, (pending != null) ? tableName : null);
							removeNamedEntry(sectionTable, tableName);
						}
						pos = line.indexOf(']');
						if (pos >= 2) {
							tableName = line.substring(1, pos);
							entryTable = getTableByName(sectionTable,
									tableName, false);
						}
						pending = mergedLine;
						pendingNL = "";
						mergedLine = null;
						break;

					default:
						pos = line.indexOf('=');
						if (pos < 0)
							break;

						ProfileKey entryName = new ProfileKey(line.substring(0,
								pos).trim());

						// No pending change keeps the line as read; a marker drops it; any other
						// value rewrites it, e.g. pending "5" for Port turns "Port=1" into
						// "Port=5".
						String entryValue = ((entryTable == null) ? null
								: getValue(entryTable, entryName));

						if (entryValue == null) {
							// Don't touch this line of the file because
							// we're not changing it
						} else if (entryValue == NULL_VALUE)
							mergedLine = null; // Skip this line... don't write
												// it into the file
						else
							mergedLine = new StringBuffer().append(entryName)
									.append('=').append(entryValue).append(
											remainder).toString();
						// Removing the handled key stops writeSection from appending it again at
						// the table's end.
						if (entryTable != null)
							removeKey(entryTable, entryName);
						if (mergedLine != null && pending != null) {
							mergedLine = new StringBuffer().append(pending)
									.append(lineSeparator).append(pendingNL)
									.append(mergedLine).toString();
							pending = null;
							pendingNL = "";
						}
					}
				}
				if (mergedLine != null) {
					while (blanks > 0) {
						os.println();
						--blanks;
					}
					os.println(mergedLine);
				}
				line = is.readLine();
			}
			if (entryTable != null) {
				writeSection(os, entryTable, (pending != null) ? tableName : null);
				removeNamedEntry(sectionTable, tableName);
			}
			// Tables never seen in the file are appended with their own headers, and removeSection
			// then discards the section so a later merge does not reapply these changes.
			writeSections(os, sectionTable);
			removeSection(section);
		}

		catch (IOException wme) {
		}
	}

	private static void writeSections(PrintWriter os, Hashtable sectionTable)
			throws IOException {
		Enumeration keys = sectionTable.keys();
		while (keys.hasMoreElements()) {
			ProfileKey key = (ProfileKey) keys.nextElement();
			Hashtable table = (Hashtable) sectionTable.get(key);
			if ((table != null) && !table.isEmpty()) {
				writeSection(os, table, key.toString());
				removeEntry(sectionTable, key);
			}
		}
	}

	/**
	 * Entries come out in Hashtable enumeration order; the header, after a blank line, is printed
	 * just before the first non-marker value, so a table of only markers writes nothing.
	 */
	private static void writeSection(PrintWriter os, Hashtable table,
			String tableName) throws IOException {
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			ProfileKey key = (ProfileKey) keys.nextElement();
			String value = getValue(table, key);
			if (value != NULL_VALUE) {
				if (tableName != null) {
					os.println();
					os.println("[" + tableName + "]");
					tableName = null;
				}
				os.println(key + "=" + value);
			}
		}
	}
}
