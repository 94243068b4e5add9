/*
 * Represents an SSL/TLS protocol version as a major and minor number plus three flags. A version
 * can be built from a name, from a number pair, or from two bytes read off a stream. The names
 * TLS1, SSL3 and SSL2 map to 3.1, 3.0 and 2.0. The /2HI names and ANY also set v2Hello, and the
 * -ONLY names clear fallbackAllowed and anyVersionCompatible. Equality compares only the two
 * numbers.
 */
package com.zalmerix.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class ProtocolVersion implements Serializable, ProtocolVersions {
    private int majorVersion;
    private int minorVersion;
    private String name = null;

    private boolean v2Hello = false;
    private boolean fallbackAllowed = true;
    private boolean anyVersionCompatible = true;

    public boolean getV2Hello() {
        return v2Hello;
    }

    public boolean getFallbackAllowed() {
        return fallbackAllowed;
    }

    public boolean getAnyVersionCompatible() {
        return anyVersionCompatible;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Returns the stored name if one is set. Otherwise it derives SSL2, SSL3 or TLS1 from the
     * numbers and keeps the result. Any other pair, such as 3.3, leaves null, which toString then
     * returns.
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        if (majorVersion == 2 && minorVersion == 0) name = "SSL2";
        if (majorVersion == 3 && minorVersion == 0) name = "SSL3";
        if (majorVersion == 3 && minorVersion == 1) name = "TLS1";

        return name;
    }

    /**
     * Any major of 2 or less throws, so this accepts 3.0 but not 2.0. A pair outside the known
     * three, such as 3.2, is kept with a null name.
     */
    public ProtocolVersion(int major, int minor) {

        majorVersion = major;
        minorVersion = minor;

        if (major == 2 && minor == 0) name = "SSL2";
        if (major == 3 && minor == 0) name = "SSL3";
        if (major == 3 && minor == 1) name = "TLS1";

        if (major <= 2) {
            throw new IllegalArgumentException("Unsupported Protocol Version");
        }
    }

    public ProtocolVersion() {
        this("TLS1");
    }

    /**
     * Matching ignores case, but name keeps the caller's spelling, so new
     * ProtocolVersion("tls1").getName() returns "tls1". An unlisted name throws
     * IllegalArgumentException, and a null name throws NullPointerException.
     */
    public ProtocolVersion(String name) {
        this.name = name;
        if (name.equalsIgnoreCase("TLS1")) {
            majorVersion = 3;
            minorVersion = 1;
        } else if (name.equalsIgnoreCase("SSL3")) {
            majorVersion = 3;
            minorVersion = 0;
        } else if (name.equalsIgnoreCase("SSL2")) {
            majorVersion = 2;
            minorVersion = 0;
        } else if (name.equalsIgnoreCase("ANY") ||
                   name.equalsIgnoreCase("TLS1/2HI")) {
            majorVersion = 3;
            minorVersion = 1;
            v2Hello = true;
        } else if (name.equalsIgnoreCase("SSL3/2HI")) {
            majorVersion = 3;
            minorVersion = 0;
            v2Hello = true;
        } else if (name.equalsIgnoreCase("TLS1-ONLY")) {
            // TLS1 only, no fallback
            majorVersion = 3;
            minorVersion = 1;
            fallbackAllowed = false;
            anyVersionCompatible = false;
        } else if (name.equalsIgnoreCase("SSL3-ONLY")) {
            // SSL3 only, no fallback
            majorVersion = 3;
            minorVersion = 0;
            fallbackAllowed = false;
            anyVersionCompatible = false;
        } else {
            throw new IllegalArgumentException("Unsupported Protocol Version");
        }
    }

    /**
     * A String is parsed with the name constructor and then compared by numbers, so TLS1 equals
     * "ANY" because both are 3.1. An unknown name makes equals throw instead of returning false.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ProtocolVersion) {
            ProtocolVersion v = (ProtocolVersion) obj;
            return v.majorVersion == majorVersion &&
                   v.minorVersion == minorVersion;
        } else if (obj instanceof String) {
            return equals(new ProtocolVersion((String) obj));
        }
        return false;
    }

    /**
     * At end of stream read() returns -1, which is stored unchanged with no range check.
     */
    public ProtocolVersion(InputStream in) throws IOException {
        majorVersion = in.read();
        minorVersion = in.read();
    }

    /**
     * Each number is narrowed to a byte, so TLS1 gives {3, 1}.
     */
    public byte[] toBytes() {
        return new byte[]{(byte) majorVersion, (byte) (minorVersion)};
    } // end toBytes()

    public String toString() {
        return getName();
    }

} // end class ProtocolVersion
