/*
 * Reads INI-style text from a stream and reports it to a ProfileHandler in file order: each named
 * section header through onSection, then each key=value line under it through onEntry, skipping
 * blank lines and lines starting with ';'. detectEncoding looks only at the start of a stream for
 * an [Encoding] header followed by an InputEncoding line, and the charset name it returns can be
 * passed to the two-argument constructor.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.ClientFlags;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IniReader {
	private InputStream stream;

	private String encoding;

	public IniReader(InputStream is) {
		this(is, null);
	}

	public IniReader(InputStream is, String encoding) {
		this.stream = is;
		this.encoding = encoding;
	}

	public void parse(ProfileHandler handler) {

		InputStreamReader isr;

		// A null encoding, or one the reader cannot use, leaves the platform default charset in
		// place.
		try {
			if (encoding == null)
				isr = new InputStreamReader(stream);
			else
				isr = new InputStreamReader(stream, encoding);
		} catch (Exception ex) {
			// Fall back to the platform default encoding
			isr = new InputStreamReader(stream);
		}
		BufferedReader br = new BufferedReader(isr);

		String sectionName = null;

		String sectionVal;
		String entryKey;
		String entryVal;

		try {
			String line = br.readLine();
			while (line != null) {
				line = line.trim();
				if (!line.startsWith(";") && line.length() >= 1) {
					if (line.charAt(0) == '[') {
						// An index of 2 or more needs at least one character between the brackets,
						// so "[]" is ignored; a name that trims to empty, as in "[ ]", is ignored
						// too and the previous section stays current.
						int eb = line.lastIndexOf(']');
						if (eb >= 2) {
							sectionVal = line.substring(1, eb).trim();
							if (sectionVal.length() != 0) {
								sectionName = sectionVal;
								handler.onSection(this, sectionName);
							}
						}
					} else {
						if (sectionName != null) {
							int at = line.indexOf('=');
							// Splits at the first '=', so values may contain '='; a line starting
							// with '=' has no key and is skipped, and entries before any valid
							// section header are dropped. Example: "Port = 80" gives key "Port",
							// value "80".
							if (at >= 1) {
								entryKey = line.substring(0, at).trim();
								entryVal = line.substring(at + 1).trim();
								handler.onEntry(this, sectionName, entryKey,
										entryVal);
							}
						}
					}
				}
				line = br.readLine();
			}
		} catch (IOException ioe) {

		}

	}

	public final static String detectEncoding(InputStream stream) {
		String encoding = null;
		try {
			String charset = ClientFlags.getEncoding("ASCII");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream, charset));
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null)
					break;
				line = line.trim();
				if (!line.equals(""))
					break;
			}
			// Only when the first non-blank line is exactly [Encoding] is the very next line read;
			// a blank line there is not skipped, and its name must equal InputEncoding
			// case-sensitively.
			if ("[Encoding]".equals(line)) {
				line = reader.readLine();
				int eq = (line == null) ? -1 : (line = line.trim()).indexOf('=');
				if (eq >= 0) {
					String name = line.substring(0, eq).trim();
					if ("InputEncoding".equals(name)) {
						encoding = encodingForName(line.substring(eq + 1)
								.trim());
					}
				}
			}
		} catch (IOException ioe) {

		}
		return encoding;
	}

	private static String encodingForName(String name) {
		if ("ISO8859_1".equals(name))
			return ClientFlags.getEncoding("Latin1");
		if ("ISO8859-1".equals(name))
			return ClientFlags.getEncoding("Latin1");
		if ("SJIS".equals(name))
			return ClientFlags.getEncoding("SJIS");
		if ("EUC-JP".equals(name))
			return ClientFlags.getEncoding("EUC_JP");
		return null;
	}
}
