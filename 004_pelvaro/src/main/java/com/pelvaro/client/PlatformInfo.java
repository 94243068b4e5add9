package com.pelvaro.client;

import com.pelvaro.client.util.ReflectionUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;

/**
 * A catalog of functions to check the current platform and determine which
 * features are supported.
 */
public final class PlatformInfo {

    private static Class[] noClasses = new Class[0];

    private static Object[] noArgs = new Object[0];

    // constants to make us better java versions comparisons
    private static int jvmVersion12 = 120;

    private static int jvmVersion13 = 130;

    private static int jvmVersion14 = 140;

    private static int jvmVersion142 = 142;

    private static int jvmVersion15 = 150;

    /**
     * The encoding canonical names we support and any synonyms.
     */
    private static final String[][] encodingAliases = new String[][] {
            {
                    "UnicodeLittleUnmarked", "x-utf-16le", "UnicodeLittle"
            },
            {
                    "UTF8", "unicode-1-1-utf-8", "UTF-8"
            }, {
                    "Cp1252", "windows-1252", "Latin1", "ISO8859_1", "ISO-8859-1", "8859_1"
            }, {
                    "Cp437", "ibm437", "ibm-437", "437", "ASCII", "us-ascii", "Default"
            },
            {
                    "ASCII", "us-ascii", "Default", "8859_1"
            },
            {
                    "Latin1", "ISO8859_1", "ISO-8859-1", "8859_1"
            },
            {
                    "SJIS", "MS932", "JISAutoDetect"
            },
            {
                    "MS932", "SJIS", "JISAutoDetect"
            },
            {
                    "EUC_JP", "EUCJIS"
            },
    };

    /**
     * Browser version number.
     */
    private static double browserVersion;

    // os name is defined by the vendor
    private static String osName;

    // this is java vendor
    private static String jvmVendor;

    private static String javaVersion;

    private static int javaVersionCode;

    private static boolean isWindows;

    private static boolean isAix;

    private static boolean isOs2;

    private static boolean isLinux;

    private static boolean isMacOs;

    private static boolean isSolaris;

    private static boolean isHpUx;

    private static boolean isDigitalUnix;

    private static boolean isWindows9x;

    private static boolean isWindowsNt4;

    private static boolean isWindows2000;

    private static boolean isWindowsXp;

    private static boolean isWindows2003;

    private static boolean isWindowsNewer;

    private static boolean isMacOsX103Plus;

    private static boolean isIbmVendor;

    private static boolean isAppleVendor;

    private static boolean hasNetscapeOji;

    private static boolean isUnixFileSeparator;

    // color cursor support
    private static boolean hasColorCursors;

    // twi support
    private static boolean hasTwiSupport;

    private static boolean twiChecked;

    private static boolean encodingsLoaded;

    private static boolean hasPrintService;

    private static boolean hasKeyStore;

    /**
     * The encoding mapping from the canonical names we use to the names for
     * this platform.
     */
    private static Hashtable encodingMap = new Hashtable(encodingAliases.length);

    /**
     * Attempt to determine the browser version. Uses the <code>browser</code> 
     * and <code>browser.version</code> system properties to identify Netscape
     * versions. For other browsers 6.0 is assumed if the HTTP agent string
     * starts with Mozilla and is not marked compatible.
     */
    private static void detectBrowserVersion() {

        if (getJvmProperty("browser").indexOf("Netscape") >= 0) { // $NON-NLS-1$ //$NON-NLS-2$
            browserVersion = parseLeadingFloat(readSystemProperty("browser.version", "0.0")); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            String agent = getJvmProperty("http.agent");
            if ( !ResourceLoader.isEmpty(agent) && agent.startsWith("Mozilla") && agent.indexOf("compatible") < 0) {
                browserVersion = 6;
            } else {
                browserVersion = 0;
            }
        }
    }

    /**
     * Reads a system property, returning the default if access is denied.
     */
    public static String getSystemProperty(final String key, final String def) {
        String value = def;
        try {
            value = System.getProperty(key, def);
        } catch( SecurityException e ) {
            // Do nothing
        }

        return value;
    }

    private static String getJvmProperty(final String key) {
        // The default matches none of the vendor or OS name checks in detectPlatform, so a denied
        // property sets no platform flags.
        return readSystemProperty(key, "Examplecorp's invalid JVM"); //$NON-NLS-1$
    }

    private static String readSystemProperty(final String key, final String def) {
        String value = def;
        try {
            value = System.getProperty(key, def);
        } catch( SecurityException e ) {
            // Do nothing
        }

        return value;
    }

    /**
     * Must run before any other query in this class. Until it runs every flag is false and
     * javaVersionCode is 0, so all version checks fail.
     */
    public final static void detectPlatform() {

        jvmVendor = getJvmProperty("java.vendor");

        // Fetch the Java version information and parse it
        javaVersion = readSystemProperty("java.version", "0.0"); //$NON-NLS-1$ //$NON-NLS-2$
        // For example, "1.4.2_05" gives 142 and "1.5.0" gives 150.
        javaVersionCode = parseVersion(javaVersion);

        // detect the operating system we are running on
        osName = getJvmProperty("os.name");
        String osVersion = readSystemProperty("os.version", "0.0"); //$NON-NLS-1$ //$NON-NLS-2$
        // For example, "5.1" has a single period and gives 510 (Windows XP), and "10.3.9" gives
        // 1039.
        int osVersionCode = parseVersion(osVersion);

        if (osName.startsWith("Windows")) {
            isWindows = true;

            if (osName.equals("Windows 95") || osName.equals("Windows 98")) {
                isWindows9x = true;
            } else if (osName.startsWith("Windows NT")) {
                // NT 4.0 gives 400, 2000 gives 500, XP gives 510 and Server 2003 gives 520.
                // Anything above 520 counts as newer.
                if (osVersionCode >= 400 && osVersionCode < 500) {
                    isWindowsNt4 = true;
                } else if (osVersionCode >= 500 && osVersionCode < 510) {
                    isWindows2000 = true;
                } else if (osVersionCode >= 510 && osVersionCode < 520) {
                    isWindowsXp = true;
                } else if (osVersionCode == 520) {
                    isWindows2003 = true;
                } else if (osVersionCode > 520) {
                    isWindowsNewer = true;
                }
            } else if (osName.startsWith("Windows 2000")) {
                isWindows2000 = true;
            } else if (osName.startsWith("Windows 2003")) {
                isWindows2003 = true;
            } else if (osName.startsWith("Windows XP")) {

                if (osVersionCode >= 510 && osVersionCode < 520) {
                    isWindowsXp = true;
                } else if (osVersionCode == 520) {
                    isWindows2003 = true;
                } else if (osVersionCode > 520) {
                    isWindowsNewer = true;
                }

            }
        }

        if (osName.equals("OS/2")) {
            isOs2 = true;
        }

        if (osName.equals("AIX")) {
            isAix = true;
        }

        if (osName.equals("Linux")) {
            isLinux = true;
        }

        if (osName.equals("Mac OS X")) {
            isMacOs = true;
            // 10.3 gives 1030. Because "10.3" and "10.3.0" both give at least 1030, both count as
            // 10.3 or later.
            if (osVersionCode >= 1030) {
                isMacOsX103Plus = true;
            }
        }

        if (osName.equals("Solaris") || osName.equals("SunOS")) {
            isSolaris = true;
        }

        if (osName.equals("HP-UX")) {
            isHpUx = true;
        }

        if (osName.equals("Compaq's Digital Unix") || osName.equals("OSF1")) {
            isDigitalUnix = true;
        }

        if (jvmVendor.equals("IBM Corporation")) {
            isIbmVendor = true;
        }

        if (jvmVendor.startsWith("Apple Computer")) {
            isAppleVendor = true;
        }

        // Get the browser version
        detectBrowserVersion();

        if (isMacOs) {
            // Null is passed as the default so that the property's absence can be tested.
            hasNetscapeOji = readSystemProperty("netscape.oji.plugin.home", null) != null;//$NON-NLS-1$
        }

    }

    /**
     * Parses the first number found in the text, or returns 0 if none is found.
     */
    final private static float parseLeadingFloat(final String context) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);

        ParsePosition parsePosition = new ParsePosition(0);

        Number result = null;
        int startLocation = parsePosition.getIndex();

        // The loop ends either on a parsed number or when the position reaches the end of the
        // text.
        while (result == null) {
            result = numberFormat.parse(context, parsePosition);
            if (result == null) {
                // Skip past the next period (or one character) and retry
                int period = context.indexOf(".", startLocation);
                if (period >= 0) {
                    parsePosition.setIndex(period + 1);
                } else {
                    parsePosition.setIndex(startLocation + 1);
                }
                startLocation = parsePosition.getIndex();
            }
            if (startLocation >= context.length()) {
                break;
            }
        }

        if (result == null) {
            return 0;
        } else {
            return result.floatValue();
        }

    }

    /**
     * Converts a &quot;x.y.z&quot; version to an integer as
     * 100*x + 10*y + z. Versions with fewer than two periods are converted
     * as 100 times their leading number.
     */
    final private static int parseVersion(final String version) {

        // parse the value
        int first = version.indexOf('.');
        if (first < 0) {
            return Math.round(100 * parseLeadingFloat(version));
        }
        int second = version.indexOf('.', first + 1);
        if (second < 0) {
            return Math.round(100 * parseLeadingFloat(version));
        }

        String majorVersion = version.substring(0, first);
        String minorVersion = version.substring(first + 1, second);
        String subMinorVersion = version.substring(second + 1);

        return (int) parseLeadingFloat(majorVersion) * 100 + (int) parseLeadingFloat(minorVersion)
                * 10 + (int) parseLeadingFloat(subMinorVersion);
    }

    /**
     * Captures the flags about the current platform.
     */
    public static final void initFlags() {

        // set the unix file separator flag
        if (File.separatorChar == '/' || isWindows) {
            isUnixFileSeparator = true;
        }

        detectCursorSupport();

        detectPrintSupport();

        detectKeyStoreSupport();
    }

    private static final void detectKeyStoreSupport() {
        hasKeyStore = ReflectionUtil.classExists("java.security.KeyStore")//$NON-NLS-1$
                && ReflectionUtil.classExists("java.security.cert.Certificate");//$NON-NLS-1$
    }

    private static final void detectCursorSupport() {
        if (isMacOs) {
            hasColorCursors = false;
            return;
        }

        // Check if current platform supports color cursors
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        // The operator precedence is (max colors > 0) || (isLinux && Java 1.5 or later), so Linux
        // on 1.5 counts as color-capable even when the toolkit reports 0 colors.
        hasColorCursors = toolkit.getMaximumCursorColors() > 0 || isLinux
                && javaVersionCode >= jvmVersion15;

        Dimension cds = toolkit.getBestCursorSize(32, 32);
        // Also requires the toolkit to allow at least a 32x32 cursor.
        hasColorCursors = hasColorCursors & cds.width >= 32 && cds.height >= 32;

    }

    /**
     * Initializes the list of encodings we can map to on this system.
     */
    private final static void loadEncodings() {
        // Rows whose aliases all fail get no map entry, so getEncoding returns null for that key.
        for (int i = 0; i < encodingAliases.length; i++) {
            String supported = null;

            try {
                supported = findSupportedEncoding(encodingAliases[i]);
            } catch( NoClassDefFoundError ignored ) {
            }

            if (supported != null) {
                // Use the canonical name as the key and the actual as the value
                encodingMap.put(encodingAliases[i][0], supported);
            } else {
                getSystemProperty("file.encoding", encodingAliases[i][0]); //$NON-NLS-1$
            }
        }
    }

    /**
     * Determines whether this Java Virtual Machine supports a given encoding
     * named by one of the elements of the name list.
     * @param possibleNames the names to try
     * @return the named that is supported or <code>null</code>
     * 
     */
    private static final String findSupportedEncoding(final String[] possibleNames) {
        // Each name must encode and decode this text back unchanged. Names that throw, for example
        // for unsupported encodings, are skipped.
        final String testString = "ICA"; //$NON-NLS-1$
        String converted = null;
        for (int i = 0; i < possibleNames.length; i++) {
            try {
                String name = possibleNames[i];
                byte[] encoded = testString.getBytes(name);
                // Decode again and compare to check the encoding round-trips.
                converted = new String(encoded, name);

                if (!testString.equals(converted)) {
                    continue;
                }

                return name;
            } catch( Exception ins ) {
                continue;
            }
        }

        return null;
    }

    private static final void detectTwiSupport() {
        // TWI is off on Mac OS X before 10.3 running Java below 1.5, and on OS/2 below Java 1.3.
        // Otherwise it depends on the class being present on the classpath.
        hasTwiSupport = !( isMacOs && !isMacOsX103Plus && javaVersionCode < jvmVersion15)
                && !(isOs2 && javaVersionCode < jvmVersion13)
                && ReflectionUtil.classExists("com.pelvaro.client.module.vd.twi.impl.cb");//$NON-NLS-1$
    }

    private static final void detectPrintSupport() {
        hasPrintService = ReflectionUtil.classExists("javax.print.PrintServiceLookup") && !isMacOs;
    }

    public final static boolean isWindowsXpFlag() {
        return isWindowsXp;
    }

    final static public boolean isProxyManagerAvailable() {

        // The getProxyInfo lookup matches a single java.net.URL parameter.
        Class clazz = ReflectionUtil.loadClass("java.net.URL"); //$NON-NLS-1$
        Class[] classs = new Class[] {
            clazz
        };

        // Check if a ProxyManager can be found
        String getProxyClass = isJava15OrLater() ? "com.sun.deploy.net.proxy.DynamicProxyManager" : "sun.plugin.net.proxy.PluginProxyManager"; //$NON-NLS-1$ //$NON-NLS-2$
        return isMacOs ? ReflectionUtil.methodExists("com.sun.java.browser.net.ProxyService", "getProxyInfo", classs) //$NON-NLS-1$ //$NON-NLS-2$
                : ReflectionUtil.methodExists(getProxyClass, "getProxyInfo", classs); //$NON-NLS-1$
    }

    final static public boolean isWindowsFallback(final boolean newerWindows) {

        // Returns the caller's value on Windows 95/98, isWindows elsewhere.
        return isWindows9x ? newerWindows : isWindows;
    }

    public final static boolean hasColorCursorsEnabled() {
        return hasColorCursors;
    }

    /**
     * Detected on first call and cached, so it must not be called before detectPlatform; an
     * earlier call would cache a result based on unset flags.
     */
    final static public boolean hasTwiSupportEnabled() {
        if (!twiChecked) {
            detectTwiSupport();
            twiChecked = true;
        }
        return hasTwiSupport;
    }

    final static public boolean isJava12OrLater() {
        // Mac OS X before 10.3 is excluded whatever the Java version.
        return javaVersionCode >= jvmVersion12 && !(isMacOs && !isMacOsX103Plus);
    }

    final static public boolean hasPrintServiceEnabled() {
        return hasPrintService;
    }

    final static public boolean isOtherPlatform() {
        return !isWindows && !isMacOs && !isOs2;
    }

    final static public boolean isOs2Platform() {
        return isOs2;
    }

    final static public boolean isMacOsPlatform() {
        return isMacOs;
    }

    /**
     * @return true if in Java Plug-in
     */
    final static public boolean isJavaPluginRuntime() {
        return ClientEnvironment.isJavaPlugin();
    }

    /**
     * @return whether Java 1.4 (or better) has been detected.
     */
    final static public boolean isJava14OrLater() {
        return javaVersionCode >= jvmVersion14;
    }

    public final static String getJavaVersion() {
        return javaVersion;
    }

    /**
     * @return whether Java 1.5 (or better) has been detected.
     */
    final static public boolean isJava15OrLater() {
        return javaVersionCode >= jvmVersion15;
    }

    final static public boolean isWindowsNtModern() {
        return isWindows2000 || isWindows2003 || isWindowsNewer;
    }

    static public boolean isWindowsOrOs2() {
        return isWindows || isOs2;
    }

    static public boolean isWindowsNtFamily() {
        return isWindows && (isWindowsNt4 || isWindows2000 || isWindows2003 || isWindowsNewer);
    }

    static public boolean isWindows9xFlag() {
        return isWindows && isWindows9x;
    }

    public final static boolean isNotAppleVendor() {
        return !isAppleVendor;
    }

    public final static boolean isAppleVendorFlag() {
        return isAppleVendor;
    }

    public static boolean isWindows() {
        return isWindows;
    }

    public final static boolean isBrowserAppletCompatible() {
        // True only for a browser version of at least 6 with Java 1.2 or 1.3 on a platform that is
        // not Windows, Mac OS or OS/2.
        return browserVersion >= 6 && javaVersionCode >= jvmVersion12
                && javaVersionCode < jvmVersion14 && isOtherPlatform();
    }

    /**
     * @return whether this is Mac OS X before 10.3 without the Netscape OJI plugin.
     * 
     */
    public final static boolean needsMacOjiPlugin() {
        return isMacOs && !hasNetscapeOji && !isMacOsX103Plus;
    }

    public final static boolean isAppleNonMacVendor() {
        return isAppleVendor && !isMacOs;
    }

    // checks for the "Application" font on an Apple JVM outside Mac OS
    static public boolean isApplicationFont(final Font font) {
        if (!isAppleNonMacVendor()) {
            return false;
        }
        if (font == null || !"Application".equals(font.getName())) {//$NON-NLS-1$
            return false;
        }
        return true;
    }

    static public boolean isMacPlatform() {
        return isMacOs;
    }

    /**
     * @return true on Mac OS X before 10.3 in the Java Plug-in without the
     *         Netscape OJI plugin
     */
    static public boolean isMacOsNativeJvm() {
        return isMacOs && !hasNetscapeOji && isJavaPluginRuntime() && !isMacOsX103Plus;
    }

    public final static boolean isLinuxLegacyJava() {
        // Uses <= here, so exactly 1.4.0 counts, but 1.4.2 (142) does not.
        return isLinux && javaVersionCode <= jvmVersion14;
    }

    public static boolean isLinuxBrowserOrMac() {
        // Precedence is (isLinux && browserVersion >= 6) || isMacOs.
        return isLinux && browserVersion >= 6 || isMacOs;
    }

    static public boolean isSolarisOrMacOs() {
        return isSolaris || isMacOs;
    }

    public static boolean isSolaris() {
        return isSolaris;
    }

    static public boolean isMacOsBuild() {
        return isMacOs;
    }

    public static boolean isLegacyDesktop() {
        // Precedence is isWindows || (isLinux && below 1.4) || isOs2.
        return isWindows || isLinux && javaVersionCode < jvmVersion14 || isOs2;
    }

    public static boolean isOs2Java12() {
        return isOs2 && javaVersionCode >= jvmVersion12;
    }

    public static boolean isWindowsHost() {
        return isWindows;
    }

    /**
     * @param c the character to check
     * @return true if the character is 0 or 0xffff.
     */
    public final static boolean isNullOrMaxChar(final char c) {
        return c == 0 || c == 0xffff;
    }

    /**
     * @param canonicalName an encoding name
     * @return the platform-specific encoding name for the canonical name or <code>null</code>.
     */
    public final static String getEncoding(final String canonicalName) {
        if (!encodingsLoaded) {
            loadEncodings();
            encodingsLoaded = true;
        }
        return (String) encodingMap.get(canonicalName);
    }

    /**
     * @param name a device name
     * @return whether the name is a reserved printer device name on Windows or OS/2.
     */
    public static boolean isReservedDeviceName(final String name) {
        // Only Windows and OS/2 reserve these names. The name must not be null.
        if (!isWindows && !isOs2) {
            return false;
        }
        // Matches PRN and LPT1 to LPT9 in any letter case; LPT0 and two-digit ports do not match.
        return name.equalsIgnoreCase("PRN") || //$NON-NLS-1$
                name.length() == 4 && name.substring(0, 3).equalsIgnoreCase("LPT") && //$NON-NLS-1$
                name.charAt(3) >= '1' && name.charAt(3) <= '9';
    }

    /**
     * @return whether the platform is Mac OS X.
     * 
     */
    public static boolean isMacOsSupported() {
        return isMacOsPlatform();
    }

    /**
     * @return whether the platform is Mac OS X.
     */
    public static boolean isMacOsAvailable() {
        return isMacOsPlatform();
    }

    public static boolean isWindowsJava14OrLater() {
        return javaVersionCode >= jvmVersion14 && isWindows;
    }

    public final static boolean isOs2Active() {
        return isOs2;
    }

    public final static boolean isWindowsJava142To15() {
        return isWindows && javaVersionCode >= jvmVersion142 && javaVersionCode < jvmVersion15;
    }

    public static final boolean isMacOsEnabled() {
        return isMacOs;
    }

    public final static boolean isSolarisFlag() {
        return isSolaris;
    }

    public static final boolean isMacOsFlag() {
        return isMacOs;
    }

    public final static boolean isMacOsActive() {
        return isMacOs;
    }

    public static final boolean isMacJava142Plugin() {
        return isJavaPluginRuntime() && isMacOs && javaVersionCode >= jvmVersion142;
    }

}
