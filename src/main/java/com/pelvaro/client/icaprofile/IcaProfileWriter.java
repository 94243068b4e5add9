package com.pelvaro.client.icaprofile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a source or sink of ICA Profile data.  This interface allows
 * storing and retrieving preferences that are hierarchically structured with
 * a tree-like structure.  Preferences relating to a host, protocol,
 * widget, etc. can be grouped in sections.  Section names and host
 * names are case-insensitive.  Section names are dot-separated
 * hierarchies.
 */
public interface IcaProfileWriter extends IcaProfileReader {
	/**
	 * Write the values that are kept in persistent storage.
	 */
	public void save();

	/**
	 * define properties
	 * @param section could be a global value, but it could also be of the form section.key
	 * @param value the piece of data to store
	 */
	public void setString(String section, String value);

	/**
	 * Define a key value under a named host and section.  If the hostName is null, does nothing.  If section is
	 * null, does nothing.  If key is null, does nothing.
	 * @param hostName host for this key
	 * @param section name of section under which this key will be stored (e.g. "reliability" or "tcpip")
	 * @param key name of key set (after section) - this key should not include any dots that cross a set
	 * of nested keys (e.g. "Type")
	 * @param value value to set key to
	 * @param persistent if the storeProfile has persistent storage such as a filesystem then the
	 * property will be immediately persisted
	 */
	public void setStringInSection(String hostName, String section, String key, String value, boolean persistent);

	/**
	 * Remove the specified property from the profile store.  If section is null, then does nothing.
	 * @param section a global key or a path of the form section.key
	 */
	public void removeKey(String section);

	/**
	 * Remove a key value under the specified section name.  If the hostName, section or key is
	 * null, does nothing.
	 * @param hostName host for this key
	 * @param section name of section under which this key is stored (e.g. "reliability" or "tcpip")
	 * @param key name of key set (after section) - this key should not include any dots that cross a set
	 * of nested keys (e.g. "Type")
	 * @param persistent true to remove it from persistent storage too, if the store has one
	 */
	public void setBooleanInSection(String hostName, String section, String key, boolean persistent);

	/**
	 * Get the raw value stored for a host.
	 * @param host host to look up
	 * @param walkFrom key to look up
	 */
	public String getRawValue(String host, String walkFrom);

	/**
	 * Remove the specified section and any keys associated with it.
	 * @param hostName to remove
	 */
	public void removeSection(String hostName);

	/**
	 * Opens a stream connected to the specified section of file storage.
	 * @param key area to store the data under (generally the same as a host name)
	 * @return binary data stream, or null if not supported.
	 */
	public OutputStream openOutputStream(String key);

	/**
	 * Opens a stream connected to the specified section of file storage.
	 * @param key area holding the file to read (generally the same as a host name)
	 * @return binary data stream, or null if no such file exists in the specified section.
	 */
	public InputStream openInputStream(String key);
}
