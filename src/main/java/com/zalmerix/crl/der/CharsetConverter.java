package com.zalmerix.crl.der;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * CharsetConverter provides the ability to decode DER strings
 * using the charsets supported by the running JVM.
 */
class CharsetConverter {

    public static final String ASCII_CHARSET = "ASCII";
    public static final String LATIN1_CHARSET = "Latin1";
    public static final String UTF8_CHARSET = "UTF8";
    public static final String UNICODE_CHARSET = "Unicode";

    private String encodingName;

    private static final String[][] ENCODING_ALIASES = {
        // prefered type
        { UTF8_CHARSET, "unicode-1-1-utf-8", "UTF-8" },
        { ASCII_CHARSET, "us-ascii", "Default", "8859_1" },
        { LATIN1_CHARSET, "ISO8859_1", "ISO-8859-1", "8859_1" }
    };
    
    // maps each charset constant to the first alias the JVM supports;
    // charsets without a supported alias are not stored.
    static Hashtable ENCODINGS = new Hashtable();

    static {
        for (int i=0; i<ENCODING_ALIASES.length; i++) {
            String supportedName = findSupportedName(ENCODING_ALIASES[i]);
            // supported name
            if (supportedName != null) {
                ENCODINGS.put(ENCODING_ALIASES[i][0], supportedName);
            }
        }
    }

    /**
     * object constructor
     *
     * @param encodingName one of the declared constants
     */
    
    public CharsetConverter(String encodingName)
            throws UnsupportedEncodingException {
        this.encodingName = encodingName;

        if (!UNICODE_CHARSET.equals(encodingName) && ENCODINGS.get(encodingName) == null) {
            throw new UnsupportedEncodingException(encodingName);
        }
    }
    
    
    /**
     * Decode bytes in the specified charset to a String object.
     *
     * @param b The byte array of encoded data to be decoded.
     */
    public String decode(byte b[]) throws UnsupportedEncodingException {

        if (UNICODE_CHARSET.equals(encodingName)) {
            char[] unicodeChars = new char[b.length/2];
            for (int i=0; i<unicodeChars.length; i++) {
                int high = b[i*2];
                int low = b[i*2+1];
                unicodeChars[i] = (char)(((high<<8) & 0xff00) | (low&0xff));
            }
            return new String(unicodeChars);
        }
        
        String encoding = 
                (String) ENCODINGS.get(encodingName);
        if (encoding == null) {
            throw new UnsupportedEncodingException(encoding);
        }
        return new String(b, encoding);
    }

    private final static String findSupportedName(String[] encodingAliases) {
        String test = "ICA";
        for (int i=0; i<encodingAliases.length; i++) {
            try {
                String charsetName = encodingAliases[i];
                byte b[] = test.getBytes(charsetName);
                if (test.equals(new String(b, charsetName))) {
                    return charsetName;
                }
            }
            catch (Exception ex) {
                // this charset is probably unsupported. continue on.
            }
        }
        // couldn't find a suitable string
        return null;
    }

}
