package com.pelvaro.client.icaprofile;

import com.pelvaro.client.PlatformInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Minimal INI parser: it reports each section header and each key=value pair to an IniHandler in
 * file order.
 */
public class IniReader {
    private InputStream stream;
    private String encoding;
    private boolean echoLines;

    public IniReader(InputStream stream) {
        this(stream, null, false);
    }

    public IniReader(InputStream stream, String encoding, boolean echoLines) {
        this.stream = stream;
        this.encoding = encoding;
        this.echoLines = echoLines;
    }

    public void parse(IniHandler handler) {
        InputStreamReader reader;

        // If the named encoding is rejected, falls back to the platform default instead of
        // failing.
        try {
            if (encoding == null) {
                reader = new InputStreamReader(this.stream);
            } else {
                reader = new InputStreamReader(this.stream, this.encoding);
            }
        } catch (Exception ex) {
            // Fall back to the default encoding.
            reader = new InputStreamReader(this.stream);
        }

        BufferedReader buffer = new BufferedReader(reader);

        String section = null;
        try {
            String line;

            while ((line = buffer.readLine()) != null) {
                if (this.echoLines) {
                    System.out.println(line);
                }

                line = line.trim();

                // Only whole-line ';' comments are skipped. A ';' after a value stays part of that
                // value.
                if (line.startsWith(";") || line.length() < 1) {
                    continue;
                }

                if (line.charAt(0) == '[') {
                    // Uses the last ']', so names may contain ']'. Whitespace inside the brackets
                    // is trimmed, and an empty name keeps the previous section.
                    int length = line.lastIndexOf(']');
                    if (length >= 2) {
                        String name = line.substring(1, length).trim();

                        if (name.length() != 0) {
                            section = name;
                            handler.onSection(this, section);
                        }
                    }
                } else if (section != null) {
                    int eqPos = line.indexOf('=');

                    // Lines with no '=' or with an empty key ("=x") are skipped.
                    if (eqPos < 1) {
                        continue;
                    }

                    String key = line.substring(0, eqPos).trim();
                    String value = line.substring(eqPos + 1).trim();
                    handler.onEntry(this, section, key, value);
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Detect the encoding of the supplied stream.
     * <p/>
     * The stream is read as ASCII. If it begins with an [Encoding] section
     * whose first entry is InputEncoding, the matching Java encoding is
     * returned.
     *
     * @param stream InputStream of the data to be sniffed.
     * @return The sniffed character set; this can be <code>null</code>.
     */
    public static final String detectEncoding(InputStream stream) {
        try {
            String asciiEncoding = PlatformInfo.getEncodingAlias("ASCII");
            InputStreamReader encodeReader = new InputStreamReader(stream, asciiEncoding);
            BufferedReader reader = new BufferedReader(encodeReader);

            // NB: Use ASCII - the InputEncoding tag must always be in ASCII.
            //
            // Loop until we get something other than a blank line.
            // Leading blank lines are ignored.
            String line;
            // The loop runs to end of stream on a blank or empty file, leaving line null, and no
            // encoding is then detected.
            while ((line = reader.readLine()) != null) {
                if (!line.trim().equals("")) {
                    break;
                }
            }
            // The header must match exactly, case included, and sit on the first non-blank line.
            if (line == null || !"[Encoding]".equals(line.trim())) {
                return null;
            }

            // Only the line directly after the header is checked. A blank line there means no
            // encoding is detected.
            line = reader.readLine();
            if (line == null) {
                // The section is empty, so the behavior
                // should be the same as if the section was
                // missing.
                return null;
            }

            line = line.trim();
            int eqPos = line.indexOf('=');
            if (eqPos < 0) {
                return null;
            }

            String key = line.substring(0, eqPos).trim();
            if (!"InputEncoding".equals(key)) {
                // The first Encoding key/value pair is not the InputEncoding.
                return null;
            }

            // Map the profile's encoding name to the Java encoding alias.
            // All other encodings are not supported, so we return null.
            String javaEncodingMapping = null;
            String value = line.substring(eqPos + 1).trim();
            javaEncodingMapping = mapEncoding(value);
            if (javaEncodingMapping == null) {
                // Unknown encoding.
                return null;
            }

            return javaEncodingMapping;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Names are matched ignoring case and mapped to the platform alias; unlisted names give null.
     */
    private static String mapEncoding(String value) {
        if ("ISO8859_1".equalsIgnoreCase(value)) {
            return PlatformInfo.getEncodingAlias("Latin1");
        }

        if ("ISO8859-1".equalsIgnoreCase(value)) {
            return PlatformInfo.getEncodingAlias("Latin1");
        }

        if ("SJIS".equalsIgnoreCase(value)) {
            return PlatformInfo.getEncodingAlias("SJIS");
        }

        if ("EUC-JP".equalsIgnoreCase(value)) {
            return PlatformInfo.getEncodingAlias("EUC_JP");
        }

        if ("UTF-8".equalsIgnoreCase(value)) {
            return PlatformInfo.getEncodingAlias("UTF8");
        }

        if ("UTF8".equalsIgnoreCase(value)) {
            return PlatformInfo.getEncodingAlias("UTF8");
        }

        return null;
    }
}
