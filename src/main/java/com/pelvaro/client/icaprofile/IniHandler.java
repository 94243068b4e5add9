package com.pelvaro.client.icaprofile;

/**
 * Callbacks arrive in file order. Section names are trimmed and non-empty, and keys and values are
 * trimmed.
 */
public interface IniHandler {
    /**
     * Handle a section header.
     * 
     * @param reader The reader that found the header
     * @param section The section name
     */
    public void onSection(IniReader reader, String section);

    /**
     * Handle an INI entry.
     * 
     * @param reader The reader that found the entry
     * @param section The section the key-value pair belongs in
     * @param key The key
     * @param value The value
     */
    public void onEntry(IniReader reader, String section, String key, String value);
}
