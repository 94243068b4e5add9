package com.pelvaro.client.icaprofile;

import com.pelvaro.client.util.CaseInsensitiveString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

class IniWriter {
    /**
     * Marks a key as deleted. It is detected by reference (==), so it must be this exact instance
     * and not an equal string.
     */
    private static final String NULL_SENTINEL = "\0";

    private static String lineSeparator;

    private final Hashtable sections = new Hashtable();

    /**
     * The separator is static and resolved once. Falls back to "\n" when the property cannot be
     * read.
     */
    public IniWriter() {
        if (lineSeparator == null) {
            try {
                lineSeparator = System.getProperty("line.separator", "\n");
            }
            catch (SecurityException ex) {
                lineSeparator = "\n";
            }
        }
    }

    public boolean hasSections() {
        return !this.sections.isEmpty();
    }

    public boolean hasSection(String name) {
        Hashtable section = getSection(name, false);
        return section != null && !section.isEmpty();
    }

    /**
     * Top-level section names are lowercased before lookup. Subsection and entry keys use
     * CaseInsensitiveString instead.
     */
    private Hashtable getSection(String section, boolean create) {
        String key = section.toLowerCase();
        Hashtable table = (Hashtable) this.sections.get(key);

        if (create && table == null) {
            table = new Hashtable();
            this.sections.put(key, table);
        }
        return table;
    }

    private static Hashtable getOrCreateSection(Hashtable section, String key, boolean create) {
        CaseInsensitiveString cKey = new CaseInsensitiveString(key);
        return getOrCreateTable(section, cKey, create);
    }

    private static Hashtable getOrCreateTable(Hashtable section, CaseInsensitiveString cKey, boolean create) {
        Hashtable result = (Hashtable) section.get(cKey);

        if (create && result == null) {
            result = new Hashtable();
            section.put(cKey, result);
        }
        return result;
    }

    private static String getValue(Hashtable section, CaseInsensitiveString key) {
        return (String) section.get(key);
    }

    private void removeSection(String key) {
        key = key.toLowerCase();
        this.sections.remove(key);
    }

    private static void removeEntry(Hashtable section, String key) {
        removeEntry(section, new CaseInsensitiveString(key));
    }

    private static void removeEntry(Hashtable section, CaseInsensitiveString key) {
        section.remove(key);
    }

    // Drops an entry once it has been handled while merging with an existing
    // file.
    private static void clearEntry(Hashtable section, CaseInsensitiveString key) {
        section.remove(key);
    }

    /**
     * A null value is stored as NULL_SENTINEL, which removes the key from the file on merge rather
     * than writing "key=".
     */
    void setValue(String sectionName, String subSectionName, String key, String value) {
        if (value == null) {
            value = NULL_SENTINEL;
        }

        Hashtable section = getSection(sectionName, true);
        Hashtable table = getOrCreateSection(section, subSectionName, true);

        CaseInsensitiveString cKey = new CaseInsensitiveString(key);
        table.put(cKey, value);
    }

    void setValueDefault(String sectionName, String subSectionName, String key) {
        setValue(sectionName, subSectionName, key, NULL_SENTINEL);
    }

    /**
     * Rewrites the file from reader to writer, applying the values stored under root. Handled
     * entries are consumed, so the stored data for root is gone afterwards. An IOException
     * silently ends the output.
     */
    void mergeStream(String root, BufferedReader reader, PrintWriter writer) {
        try {
            Hashtable sections = getSection(root, true);

            String section = "";
            Hashtable sectionMap = null;
            int blankLineCount = 0;
            String pendingSection = null;
            String pendingLines = "";

            // Lines are copied from the reader to the writer as follows:
            // 1. Comment lines and blank lines are kept; blank lines are
            // written just before the next written line.
            // 2. A section header, and the lines after it, are held back
            // until one of its entries is written.
            // 3. Entries are kept unless they are removed; changed values are
            // replaced.
            // 4. Entries not found in the file are appended afterwards.

            String line = reader.readLine();
            while (line != null) {
                String lineToWrite = line;

                String trailingComment = "";
                // Only a whole-line ';' comment is split off, as IniReader reads it; a ';' after a
                // value is part of that value, so a rewritten entry gets no trailing comment.
                int commentPos = line.indexOf(';');
                if (commentPos >= 0 && line.trim().startsWith(";")) {
                    trailingComment = line.substring(commentPos);
                    line = line.substring(0, commentPos);
                }

                // Returns a copy.
                line = line.trim();
                if (line.length() == 0) {
                    // Do not write empty lines until we know whether the
                    // current section is still being used.
                    if (pendingSection != null) {
                        // While a section header is held back, blank and comment lines are
                        // buffered with it. They are dropped along with the header if no entry of
                        // that section is written.
                        pendingLines = new StringBuffer().append(pendingLines).append(lineToWrite).append(lineSeparator)
                                .toString();
                        lineToWrite = null;
                    } else {
                        if (lineToWrite.trim().length() == 0) {
                            //the string contains only white spaces
                            lineToWrite = null;
                            blankLineCount++;
                        }

                    }
                    // Leave lineToWrite as is, fall through
                } else {
                    switch (line.charAt(0)) {
                        case '[':
                            // Before leaving the previous section, its entries not found in the
                            // file are written under the old header, then the section is removed
                            // so it is not appended again at the end.
                            if (sectionMap != null) {
                                writeSection(writer, sectionMap, pendingSection != null ? section : null);
                                removeEntry(sections, section);
                            }

                            int bracket = line.indexOf(']');
                            // A header with an empty name ("[]") keeps the previous section name,
                            // but sectionMap is still the previous section's map.
                            if (bracket >= 2) {
                                section = line.substring(1, bracket);
                                sectionMap = getOrCreateSection(sections, section, false);
                            }
                            pendingSection = lineToWrite;
                            lineToWrite = null;
                            pendingLines = "";
                            break;

                        default:
                            // Check to see if this is a section we've seen.
                            // If it is, and the value has changed, write the
                            // key=value pairs.
                            int eqPos = line.indexOf('=');
                            if (eqPos < 0) {
                                break;
                            }

                            String entry = line.substring(0, eqPos).trim();

                            CaseInsensitiveString cEntry = new CaseInsensitiveString(entry);
                            String value = sectionMap == null ? null : getValue(sectionMap, cEntry);

                            if (value == null) {
                                // We haven't seen this key in the profile. Keep
                                // the line.
                            } else {
                                // Reference comparison to the sentinel: the line is dropped, which
                                // deletes the key from the file.
                                if (value == NULL_SENTINEL) {
                                    lineToWrite = null;
                                } else {
                                    // Append the comment (always empty: see above)
                                    line = new StringBuffer().append(cEntry).append("=").append(value)
                                            .append(trailingComment).toString();
                                    lineToWrite = line;
                                }
                            }

                            if (sectionMap != null) {
                                clearEntry(sectionMap, cEntry);
                            }

                            // The first surviving entry releases the held header and its buffered
                            // lines ahead of it.
                            if (lineToWrite != null && pendingSection != null) {
                                lineToWrite = new StringBuffer().append(pendingSection).append(lineSeparator).append(pendingLines)
                                        .append(lineToWrite).toString();
                                pendingSection = null;
                                pendingLines = "";
                            }

                    }
                }
                if (lineToWrite != null) {
                    while (blankLineCount > 0) {
                        writer.println();
                        blankLineCount--;
                    }
                    writer.println(lineToWrite);
                }
                line = reader.readLine();
            }
            if (sectionMap != null) {
                writeSection(writer, sectionMap, pendingSection != null ? section : null);
                removeEntry(sections, section);
            }

            // Loop through all other elements in the data and write them to the
            // file.
            writeSections(writer, sections);
            removeSection(root);
        } catch (IOException ex) {
        }
    }

    /**
     * Appends stored sections that did not appear in the file. Keys are removed from the table
     * while its enumeration is still in use.
     */
    private static void writeSections(PrintWriter writer, Hashtable sections) throws IOException {
        Enumeration iterator = sections.keys();

        while (iterator.hasMoreElements()) {
            CaseInsensitiveString key = (CaseInsensitiveString) iterator.nextElement();
            Hashtable section = (Hashtable) sections.get(key);
            if ((section != null) && !section.isEmpty()) {
                writeSection(writer, section, key.toString());
                removeEntry(sections, key);
            }
        }
    }

    /**
     * Entries are written in Hashtable order, which is unspecified. The header is printed only
     * before the first non-deleted entry, so a section with only deleted keys writes nothing.
     */
    private static void writeSection(PrintWriter writer, Hashtable section, String name) throws IOException {
        Enumeration keys = section.keys();

        while (keys.hasMoreElements()) {
            CaseInsensitiveString key = (CaseInsensitiveString) keys.nextElement();
            String value = getValue(section, key);

            if (value == NULL_SENTINEL) {
                continue;
            }

            if (name != null) {
                writer.println();
                writer.println(new StringBuffer().append("[").append(name).append("]").toString());
                name = null;
            }
            writer.println(new StringBuffer().append(key).append("=").append(value).toString());
        }
    }
}
