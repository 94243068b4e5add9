/*
 * Receives IniReader.parse callbacks for each section header and each key-value entry.
 */
package com.pelvaro.client.Ui;

public interface IniHandler {
	void onSection(IniReader reader, String section);

	void onEntry(IniReader reader, String section, String name, String value);
}
