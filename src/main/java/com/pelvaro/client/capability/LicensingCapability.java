/*
 * Builds the type 22 record the client sends: 12 bytes holding a 16-bit length, a 16-bit type and
 * two 32-bit words, all low byte first. The constructor picks the two words from the platform
 * checks in PlatformInfo and, for the XP branch, from a cached probe of whether the system is a
 * home edition. Negotiation is refused: merge always throws, and sameAs compares only the two
 * words.
 */
package com.pelvaro.client.capability;

import com.pelvaro.client.PlatformInfo;

import java.lang.reflect.Method;

/**
 * Provides the Licensing info Capability.
 */

public class LicensingCapability extends Capability {
    private static final int HIGH_WORD_FLAG = 0x00010000;
    private static final int TYPE_MASK = 0xFF000000;

    private static final int LENGTH = 0xC; // capability length

    private static final int FLAG_ONE = 0x00000001;
    private static final int FLAG_TWO = 0x00000002;

    private static final int SCALE_A = 5;
    private static final int SCALE_B = 5;
    private static final int SCALE_C = 5;
    private static final int SCALE_D = 4;

    private static final int ZERO_A = 0;
    private static final int ZERO_B = 0;

    private static final int ONE_VALUE = 1;
    private static final int TWO_VALUE = 2;

    private Boolean xpHome;
    private int flags1;
    private int flags2;

    public LicensingCapability(boolean xpRdpMode) {
        type = 22;

        flags1 = 0;
        if (PlatformInfo.isWindowsNewer()) {
            // Worked: (5 - 2) << 24 is 0x03000000, which TYPE_MASK keeps; OR-ing in ZERO_A and
            // HIGH_WORD_FLAG gives 0x03010000.
            flags1 = 2;
            flags2 = (((SCALE_A - TWO_VALUE) << 24) & TYPE_MASK) | (ZERO_A & 0x000000FF) | HIGH_WORD_FLAG;
        } else if (PlatformInfo.isWindowsXp() && xpRdpMode && !isXpHome()) {
            flags1 = TWO_VALUE;
            // Same as the branch above except that the low byte is ONE_VALUE, giving 0x03010001.
            flags2 = (((SCALE_A - TWO_VALUE) << 24) & TYPE_MASK) | (ONE_VALUE & 0x000000FF) | HIGH_WORD_FLAG;
        } else {
            flags1 = 0xFF010000;
            flags2 = 0xFF010000;
        }

    }

    private boolean isXpHome() {
        // The answer is worked out once and then cached in xpHome for later calls.
        if (this.xpHome != null) {
            return this.xpHome.booleanValue();
        }
        // Starts as TRUE, so any probe that fails below leaves the edition treated as home and the
        // XP branch is not taken.
        this.xpHome = Boolean.TRUE;
        if (PlatformInfo.isMicrosoftJvm()) {
            Method isXPHome;
            try {
                isXPHome = Class.forName("com.pelvaro.client.util.XPVersionDetect_JVIEW").getMethod("isXPHome", null);
                if (isXPHome != null) {
                    Object res = isXPHome.invoke(null, null);
                    this.xpHome = (Boolean) res;
                }
            } catch (Exception e) {
            }
        } else {
            try {
                Class winRegclass = Class.forName("sun.plugin.services.WinRegistry");
                // String.class is looked up once through classForName and cached in stringClass;
                // both string parameter slots share it.
                Method getBytes = winRegclass.getMethod("get", new Class[]{Integer.TYPE,
                        stringClass == null ? (stringClass = LicensingCapability.classForName("java.lang.String")) : stringClass,
                        stringClass == null ? (stringClass = LicensingCapability.classForName("java.lang.String")) : stringClass});
                int hKey = winRegclass.getField("HKEY_LOCAL_MACHINE").getInt(null);
                String ProductOptSubKey = "SYSTEM\\CurrentControlSet\\Control\\ProductOptions";
                byte[] PSBytes = (byte[]) getBytes.invoke(null, new Object[]{new Integer(hKey), ProductOptSubKey,
                        "ProductSuite"});
                // A ProductSuite value of at most one byte is taken as not a home edition; a
                // longer value keeps TRUE.
                if (PSBytes.length <= 1) {
                    this.xpHome = Boolean.FALSE; // It's not HOME
                }
            } catch (Exception e) {
            } catch (ClassFormatError e) {
            }
        }
        return this.xpHome.booleanValue();
    }

    public int getLength() {
        return LENGTH;
    }

    public byte[] toBytes() {
        byte bits[] = new byte[LENGTH];
        bits[0] = LENGTH;
        bits[1] = 0;
        bits[2] = (byte) (this.type & 0xff);
        bits[3] = (byte) ((this.type >>> 8) & 0xff);
        bits[4] = (byte) (flags1 & 0xff);
        bits[5] = (byte) ((flags1 >>> 8) & 0xff);
        bits[6] = (byte) ((flags1 >>> 16) & 0xff);
        bits[7] = (byte) ((flags1 >>> 24) & 0xff);
        bits[8] = (byte) (flags2 & 0xff);
        bits[9] = (byte) ((flags2 >>> 8) & 0xff);
        bits[10] = (byte) ((flags2 >>> 16) & 0xff);
        bits[11] = (byte) ((flags2 >>> 24) & 0xff);

        return bits;
    }

    public int getType() {
        return type;
    }

    public Capability merge(Capability other) {
        String exception = "Cannot negotiate TSLicensingInfo capability";
        // Always throws, so mergeInto throws this whenever the peer set's type-22 record is a
        // LicensingCapability.
        throw new IllegalArgumentException(exception);

    }

    public boolean sameAs(Capability cap) {
        if (cap instanceof LicensingCapability) {
            LicensingCapability cc = (LicensingCapability) cap;
            if (cc.flags1 == this.flags1 && cc.flags2 == this.flags2) {
                return true;
            }
        }
        return false;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as an unchecked NoClassDefFoundError carrying the same
            // message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class stringClass;

}
