/*
 * Parses INI text from a stream line by line and hands each section header and each name=value
 * entry to an IniHandler in file order. The current section carries from a header to every entry
 * after it. detectEncoding is a separate pass over the first non-blank line. If that line is an
 * [Encoding] header, it maps the InputEncoding value to a platform encoding name that the
 * two-argument constructor can take.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.util.PlatformInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IniReader {

	private InputStream stream;
	private String encoding;
 
	public IniReader(InputStream in) {
		this(in, null);
	}

	public IniReader(InputStream in, String enc) {
        	stream = in;
        	encoding = enc;
	}

	public void parse(IniHandler handler) {
        	InputStreamReader isr;
        	try {
            		if (encoding == null) {
				isr = new InputStreamReader(stream);
            		} else {
				isr = new InputStreamReader(stream, encoding);
            		}
		} catch (Exception e) {
           		// An unsupported or invalid encoding falls back to the platform default charset
           		// instead of failing.
           		isr = new InputStreamReader(stream);
        	}
		BufferedReader bufin = new BufferedReader(isr);
		String section = null;

		try {
            		String line;
            		while ((line = bufin.readLine()) != null) {
				line = line.trim();

		                if (line.startsWith(";") || line.length() < 1) {
                    			continue; // skip comments or blank lines
                		}

                		// p>=2 needs at least one character between the brackets, and the last ]
                		// closes the name, so [a]b] names section a]b. Empty or blank names and
                		// lines without ] are skipped, and the previous section stays current.
                		if (line.charAt(0) == '[') {
                    			int p = line.lastIndexOf(']');
                    			if (p >= 2) {
						line = line.substring(1, p).trim();
						if (line.length() != 0) {
                        				section = line;
                        				handler.onSection(this, section);
						}
                    			}
                    			continue;
                		}

                		// Entries before the first header are ignored.
                		if (section != null) {
                    			int p = line.indexOf('=');
                    			// The key must be non-empty and the value runs from the first =,
                    			// so a=b=c gives key a and value b=c; =x and lines without = are
                    			// skipped.
                    			if (p >= 1) {
                        			handler.onEntry(this, section, line.substring(0, p).trim(),
							line.substring(p+1).trim());
                    			}
                		}
            		}
		} catch (IOException e) { }
    	}

    	// Supports only ascii-compatible encodings, and only detects
    	// ISO-8859-1, EUC-JP, and SJIS.
    	public static final String detectEncoding(InputStream in) {
		String line;
        	try {
            		String enc = PlatformInfo.getEncodingName("ASCII");
            		// BufferedReader reads ahead, so afterwards in is no longer at its start.
            		BufferedReader bufin = new BufferedReader(new InputStreamReader(in, enc));
            		while ((line = bufin.readLine()) != null) {
				line = line.trim();
				if (!line.equals("")) {
					break;
				}
			}

	            	// The header must be the first non-blank line and InputEncoding must be on the
	            	// very next line; otherwise, or for an unlisted value, the result is null, as
	            	// it is for an all-blank stream.
	            	if ("[Encoding]".equals(line)) {
				line = bufin.readLine();
				if (line != null) {
					line = line.trim();
					int p = line.indexOf('=');
					if (p >= 0 && "InputEncoding".equals(line.substring(0,p).trim())) {
						return mapEncoding(line.substring(p+1).trim());
					}
				}
		    	}
		} catch (IOException e) { }
		return null;
    	}

    	private static String mapEncoding(String enc) {
        	if ("ISO8859-1".equals(enc)) {
            		return PlatformInfo.getEncodingName("Latin1");
        	}
        	if ("SJIS".equals(enc)) {
            		return PlatformInfo.getEncodingName("SJIS");
        	}
        	if ("EUC-JP".equals(enc)) {
            		return PlatformInfo.getEncodingName("EUC_JP");
        	}
        	return null;
    	}
}
