/*
 * Supplies a fixed build date string and a validation code that is computed once, on first
 * request. The code comes from verifyOem, which reads six static byte arrays by reflection from a
 * separate class and decodes each with xorDecode. It builds one descriptor string from five of the
 * decoded fields and a second from the current system properties plus a fixed version, then
 * compares the two. On a match the sixth decoded field is parsed as the code; on a mismatch or a
 * caught reflection failure the code becomes 0x105.
 */
package com.pelvaro.client;

import java.io.UnsupportedEncodingException;

/**
 * The BuildInfo class is used to get the build date of the engine.
 *
 */
public class BuildInfo {

    private static String buildDate = "03/16/2000:12:50:28";

    /**
     * Holds -1 until verifyOem has run; getValidationCode treats any negative value as not yet
     * verified.
     */
    private static int validationCode = -1;

    private static void verifyOem() {
        try {
            Class oemid = Class
                    .forName("com.pelvaro.client.oemid.oemid");

            // The fields are read as statics (null receiver), so each must be a static byte[]
            // field that this class can access.
            byte[] _1 = (byte[]) oemid.getField("_1").get(null);
            byte[] _2 = (byte[]) oemid.getField("_2").get(null);
            byte[] _3 = (byte[]) oemid.getField("_3").get(null);
            byte[] _4 = (byte[]) oemid.getField("_4").get(null);
            byte[] _5 = (byte[]) oemid.getField("_5").get(null);
            byte[] _6 = (byte[]) oemid.getField("_6").get(null);

            String _oemJavaVMName, _oemTargetOSName, _oemTargetOSArch, _oemTargetOSVer, _oemVersion, _validationCode;
            try {
                _oemTargetOSName = new String(xorDecode(_1, (byte) 0x1B), "UTF8");
                _oemTargetOSArch = new String(xorDecode(_2, (byte) 0x1B), "UTF8");
                _oemTargetOSVer = new String(xorDecode(_3, (byte) 0x1B), "UTF8");
                _oemJavaVMName = new String(xorDecode(_4, (byte) 0x1B), "UTF8");
                _oemVersion = new String(xorDecode(_5, (byte) 0x1B), "UTF8");

                _validationCode = new String(xorDecode(_6, (byte) 0x1B), "UTF8");

            } catch (UnsupportedEncodingException e) {
                // All six fields get the same placeholder, so the descriptor below can still be
                // built and compared.
                _oemJavaVMName = _oemTargetOSName = _oemTargetOSArch = _oemTargetOSVer = _oemVersion = _validationCode = "broken";
            }

            // Layout is vendor##osname::arch::osversion--[version]; note the fourth decoded field
            // comes first, e.g. "V##N::A::R--[4.11]".
            String oemLaunchStringPackaged = _oemJavaVMName + "##" + _oemTargetOSName + "::" + _oemTargetOSArch + "::"
                    + _oemTargetOSVer + "--[" + _oemVersion + "]";

            String _targetOSName, _targetOSArch, _targetOSVer, _javaVMName, _version;

            _targetOSName = System.getProperty("os.name");
            _targetOSArch = System.getProperty("os.arch");
            _targetOSVer = System.getProperty("os.version");
            // The JVM vendor property, not the VM name, is what is matched against the fourth
            // decoded field.
            _javaVMName = System.getProperty("java.vendor");
            _version = "4.11";

            String launchStringPackaged = _javaVMName + "##" + _targetOSName + "::" + _targetOSArch + "::"
                    + _targetOSVer + "--[" + _version + "]";

            // Whole-string equality, so every one of the five parts must match exactly.
            // Integer.decode accepts decimal, 0x or # hex, and leading-zero octal text.
            if (launchStringPackaged.equals(oemLaunchStringPackaged))
                validationCode = Integer.decode(_validationCode).intValue();
            else
                validationCode = 0x105; 
        } catch (ClassNotFoundException ee) {
            validationCode = 0x105; 
        } catch (NoSuchFieldException ee) {
            validationCode = 0x105; 
        } catch (SecurityException ee) {
            validationCode = 0x105; 
        } catch (IllegalAccessException ee) {
            validationCode = 0x105; 
        }
    }

    /**
     * Decodes from the last byte backwards: each byte is XOR-ed with the key
     * and with the encoded byte that follows it.
     */
    private static final byte[] xorDecode(byte[] encoded, byte backwardOffset) {
        // With the only key passed in (0x1B), OR-ing 0x18 changes nothing because those bits are
        // already set.
        backwardOffset = (byte) (backwardOffset | 0x18); 
        if (encoded.length == 0)
            return new byte[0];
        byte[] decoded = new byte[encoded.length];
        // after tracks the encoded byte to the right of position i. Example with key 0x1B and
        // input {0x20, 0x30}: last = 0x30^0x1B = 0x2B, first = 0x20^0x1B^0x30 = 0x0B.
        byte after = encoded[encoded.length - 1];
        decoded[encoded.length - 1] = (byte) (encoded[encoded.length - 1] ^ (backwardOffset));
        for (int i = encoded.length - 2; i >= 0; i--) {
            byte tmp = encoded[i];
            decoded[i] = (byte) (encoded[i] ^ (backwardOffset ^ after));
            after = tmp;
        }
        return decoded;
    }

    /**
     * @return The build date for the engine.
     */
    public static String getBuildDate() {
        return buildDate;
    }

    /**
     * Returns the validation code, verifying the OEM data on first use.
     */
    public static int getValidationCode() {
        // Lazy check; the calls are not synchronized, so two threads calling this at the same
        // moment may each run verifyOem.
        if (validationCode < 0)
            verifyOem();
        return validationCode;
    }
}
