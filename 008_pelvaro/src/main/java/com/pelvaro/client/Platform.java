/*
 * Detects the host OS, Java vendor and version, hosting browser and optional libraries, and stores
 * the results in static flags that the accessors combine into capability and workaround tests.
 * detectPlatform must run before any accessor result means anything; until then every flag is
 * false and every version is 0. Most property reads go through getSystemPropertyOrDefault, which
 * returns the invalid marker in restricted mode, so in that mode the OS and vendor flags stay
 * unset; the Java, OS and browser version strings are read directly. Feature probes load classes
 * or look up methods by reflection and record a boolean. The encoding table maps each canonical
 * encoding name to the first alias this VM can round-trip.
 */
package com.pelvaro.client;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

// ===========================================================================
// 
// 
// PUBLIC CLASS
// 
// <H3>Platform Detection and Feature Test</H3>
// ===========================================================================
public class Platform
{
    /**
     * Returned for any property that is unset, unreadable or blocked; it matches none of the OS or
     * vendor names tested below, so a blocked read leaves those flags false.
     */
    private final static String DEFAULT_VALUE    = "Contoso's invalid JVM";
    /**
     * The version tests below compare javaVersion against these as half-open ranges; for example,
     * 120 <= javaVersion < 140 selects 1.2.x and 1.3.x runtimes.
     */
    private static int JAVA_1_2 = 120; // java version * 100, for comparisions
    private static int JAVA_1_3 = 130;
    private static int JAVA_1_4 = 140;

    // Canonical encoding names; each is used as the key under which the
    // first supported alias of that encoding is stored in encodingMap.
    public final static String ENCODING_UTF16_LE = "UnicodeLittleUnmarked";
    public final static String ENCODING_UTF8 = "UTF8";
    public final static String ENCODING_CP1252 = "Cp1252";
    public final static String ENCODING_CP437 = "Cp437";
    public final static String ENCODING_ASCII = "ASCII";
    public final static String ENCODING_SJIS = "SJIS";
    public final static String ENCODING_LATIN1 = "Latin1";
    public final static String ENCODING_EUC_JP = "EUC_JP";

    // Each row starts with the canonical name followed by the aliases
    // to try, in order, when looking for one the VM supports.
    private final static String ENCODING_ALIASES    [][] =
        {
          /*  UTF-16LE */ {ENCODING_UTF16_LE, "x-utf-16le", "UnicodeLittle"},
          /*    UTF-8  */ {ENCODING_UTF8, "unicode-1-1-utf-8", "UTF-8"},
          /* WINDOWS-1252 */ {ENCODING_CP1252, "windows-1252", "Latin1", "ISO8859_1", "ISO-8859-1", "8859_1"},
          /*   IBM-437 */ {ENCODING_CP437, "ibm437", "ibm-437", "437", ENCODING_ASCII, "us-ascii", "Default"},
          /*  US-ASCII */ {ENCODING_ASCII, "us-ascii", "Default", "8859_1"},
          /* ISO8859-1 */ {ENCODING_LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1"},
          /* Shift_JIS */ {ENCODING_SJIS, "MS932", "JISAutoDetect"},
          /*   EUC-JP  */ {ENCODING_EUC_JP, "EUCJIS"}
        };
    /**
     * A browser version stays 0 when no browser is detected; any positive value counts as
     * detected.
     */
    private static double msieVersion             = 0.0;
    private static double netscapeVersion       = 0.0;
    private static double osVersion             = 0.0;
    private static String osName;
    private static String vendorName;
    /**
     * Stays 0 until detectPlatform runs, which makes every "at least 1.2" test false before then.
     */
    private static int javaVersion                    = 0;
    private static boolean isWindowsOs                      = false;
    private static boolean isAix                      = false;
    private static boolean isOs2                      = false;
    private static boolean isLinux                    = false;
    private static boolean isMacOs                    = false;
    private static boolean isMacOsX                   = false;
    private static boolean isSolaris                  = false;
    private static boolean isHpUx                     = false;
    private static boolean isDigitalUnix              = false;
    private static boolean isWin9x              = false;
    private static boolean isWinNt4             = false;
    private static boolean isWin2000           = false;
    private static boolean isMicrosoftVm                    = false;
    private static boolean isIbmVm                    = false;
    private static boolean isAppleVm                  = false;
    private static boolean isSunVm                    = false;
    private static boolean isBlackdownVm              = false;
    private static boolean isNetscapeVm               = false;
    private static boolean isHpVm               = false;
    private static boolean isCompaqVm        = false;
    private static boolean isNetscapeBrowser        = false;
    private static boolean isMsieBrowser            = false;
    private static boolean hasOjiPlugin             = false;
    private static boolean isNetscape4            = false;
    private static boolean unixSeparator            = false;
    private static boolean hasSoundSampled          = false;
    private static boolean hasSunAudio              = false;
    private static boolean hasCursorSupport         = false;
    private static boolean hasComm                  = false;
    private static boolean hasSsl                   = false;
    private static boolean hasDialogCtor            = false;
    
    /**
     * Sized to the number of alias rows. A canonical name has no entry when none of its aliases
     * round-trips on this VM.
     */
    private static Hashtable encodingMap = new Hashtable(ENCODING_ALIASES.length);
    // -------------------------------------------------------------------
    // hide constructor
    // -------------------------------------------------------------------
    private Platform() {
    }
    // -------------------------------------------------------------------
    // detectMsie
    // -------------------------------------------------------------------
    private static void detectMsie() {
        // Reset on each call so a repeated detection does not keep an older result.
        msieVersion = 0;
        //
        // Scenario 1:
        // The other detection techniques are flaky, so we'll add this
        // and check it first....
        String browserName = getPropertyOrInvalid("browser");
        // This match only sets a small nonzero marker; a version marker later found in the agent
        // string overwrites it with the parsed number.
        if (browserName.equalsIgnoreCase("ActiveX Scripting Host"))
        {
            // Set to .1 so there is no rounding to .0
            msieVersion = (double) 0.1;
        }
        //
        // Scenario 2:
        // Look for the IE identifier in the user agent.
        //
        // Ask the browser what it likes to be called
        String agent = getSystemProperty("http.agent");
        
        // lets break the agent down a bit to check for Microsoft and IE identifiers.
        int start = agent.indexOf("MSIE");
        // if '\"MSIE', then MS Internet Explorer!
        if (start >= 0) {
            // The version text runs from the first space after the marker to the next ';', so an
            // agent containing "MSIE 5.5;" gives "5.5" and then 5.5.
            int end = agent.indexOf(";", start);
            int csspace = agent.indexOf(" ", start);
            String value = agent.substring(csspace, end).trim();
            msieVersion = parseVersion(value);
        }
    }
    // -------------------------------------------------------------------
    // detectNetscape
    // -------------------------------------------------------------------
    private static void detectNetscape() {
        //
        // Look at the browser name, vendor and user agent
        String browserName          = getPropertyOrInvalid("browser");
        // In restricted mode both this value and the agent come back as the invalid marker, which
        // contains no "Netscape" and does not start with "Mozilla", so the version ends up 0.
        String browserVendor        = getSystemProperty("browser.vendor");
        
        String agent        = getSystemProperty("http.agent");
        
        // An agent that starts with "Mozilla" and lacks "compatible" is treated as version 6.0
        // without parsing its number.
        if (!StringUtil.isNullOrEmpty(agent) &&
            agent.startsWith("Mozilla") && 
            agent.indexOf("compatible") == -1) {
            // moz 6
            netscapeVersion     = 6.0;
        } else {
            if ((browserName.indexOf("Netscape") < 0) && 
                (browserVendor.indexOf("Netscape") < 0)) {
                netscapeVersion = 0;
            } else {
                // browser.version is read without the restricted-mode check; if it is missing,
                // "0.0" parses to 0, which then counts as not detected.
                netscapeVersion = 
                    parseVersion(getRawProperty("browser.version", "0.0"));
            }
        }
    }
    
        
    public static String getSystemProperty(String property)
    {
        return getSystemPropertyOrDefault(property, DEFAULT_VALUE);
    }
    // -------------------------------------------------------------------
    // getSystemPropertyOrDefault
    // 
    // Returns specified system property if it is set, and the default
    // value otherwise. The default value is also returned in restricted
    // mode and when reading the property is denied.
    // -------------------------------------------------------------------
    public static String getSystemPropertyOrDefault(
        String property, 
        String defaultValue) {
        // The default survives when restricted mode is on, when reading throws SecurityException,
        // or when the property is unset.
        String rc = defaultValue;
        try {
            if (!Environment.isRestricted()) // trusted client applet or application
            {
                try{
                    // needsLegacyWorkaround reads isNetscapeVm, netscapeVersion and javaVersion,
                    // so during detectPlatform's early reads (vendor, OS name) it sees their
                    // defaults and no privilege is requested yet.
                    if  (Platform.needsLegacyWorkaround()) {
                        PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                        }
                }catch(ForbiddenTargetException x){ // privilege refused; try reading anyway
                }
                rc = System.getProperty(property, defaultValue);
            }
        } catch (SecurityException x) {
        }
        return rc;
    }
    // -------------------------------------------------------------------
    // getPropertyOrInvalid: the property, or the invalid marker value
    // -------------------------------------------------------------------
    private static String getPropertyOrInvalid(String property) 
    {
        return getSystemPropertyOrDefault(property, DEFAULT_VALUE);
    }
    private static String getRawProperty(String property, String defaultValue) 
        {
        String value = defaultValue;
        try {
            // Unlike getSystemPropertyOrDefault, this skips the restricted-mode check and the
            // privilege request; only a SecurityException produces the default.
            value = System.getProperty(property, defaultValue);
        } catch (SecurityException x) {
        }
        return value;
    }
    // -------------------------------------------------------------------
    //This method detects all system properties we will need
    // -------------------------------------------------------------------
    public final static void detectPlatform() {
        vendorName = getPropertyOrInvalid("java.vendor");
        // The 0.005 offset guards against float rounding: "1.3.1" parses to 1.3f, about 1.2999999;
        // adding 0.005 and multiplying by 100 gives about 130.49, which truncates to 130, whereas
        // without the offset it would truncate to 129.
        javaVersion =         (int)((parseVersion(getRawProperty("java.version", "0.0")) + 0.005) * 100.0);
        osName =        getPropertyOrInvalid("os.name");
        osVersion =           parseVersion(getRawProperty("os.version", "0.0"));
        if (osName.startsWith("Windows")) {

            isWindowsOs = true;

            // Only the exact names "Windows 95" and "Windows 98" set the 9x flag.
            if (osName.equals("Windows 95") || osName.equals("Windows 98")) {
                isWin9x = true;
            } else if (osName.startsWith("Windows NT")) {
                // For a name starting "Windows NT", os.version in [4,5) sets the NT4 flag and
                // [5,6) sets the 2000 flag; "5.0" therefore sets isWin2000, and 6.0 or later sets
                // neither.
                if (osVersion >= 4.0 && osVersion < 5.0) {
                    isWinNt4 = true;
                } else if (osVersion >= 5.0 && osVersion < 6.0) {
                    isWin2000 = true;
                }
            } else if (osName.startsWith("Windows 2000")) {
                isWin2000 = true;
            }
        }
        // OS names are compared exactly, so an unlisted name leaves all of these false and later
        // counts as isOtherPlatform.
        if (osName.equals("OS/2"))
            isOs2 = true;
        if (osName.equals("AIX"))
            isAix = true;
        if (osName.equals("Linux"))
            isLinux = true;
        if (osName.equals("Mac OS"))
            isMacOs = true;
        if (osName.equals("Mac OS X"))
            isMacOsX = true;
        if (   osName.equals("Solaris") 
            || osName.equals("SunOS"))
            isSolaris = true;
        if (osName.equals("HP-UX"))
            isHpUx = true;
            if (osName.equals("Compaq's Digital Unix") || osName.equals("OSF1")) {
            isDigitalUnix = true;
            }
        // This vendor is compared exactly; the ones below are compared by prefix.
        if (vendorName.equals("IBM Corporation"))
            isIbmVm = true;
        if (vendorName.startsWith("Microsoft"))
            isMicrosoftVm = true;
        if (vendorName.startsWith("Sun Microsystems"))
            isSunVm = true;
        if (vendorName.startsWith("Blackdown"))
            isBlackdownVm = true;
        if (vendorName.startsWith("Netscape"))
            isNetscapeVm = true;
        if (vendorName.startsWith("Apple Computer"))
            isAppleVm = true;
        if (vendorName.startsWith("Hewlett-Packard") || vendorName.startsWith("Hewlett Packard"))
            isHpVm = true;
        if (vendorName.startsWith("Compaq Computer"))
            isCompaqVm = true;

        // Browser detection runs after the VM flags are set, because its property reads may
        // request a privilege depending on isNetscapeVm.
        detectMsie();
        if (msieVersion > 0)
            isMsieBrowser = true;
        detectNetscape();
        if (netscapeVersion > 0) {
            isNetscapeBrowser = true;
            // Only 4.x sets the 4 flag; the fixed 6.0 assigned to agents starting "Mozilla" falls
            // outside it.
            if (netscapeVersion >= 4.0 && netscapeVersion < 5.0) {
               isNetscape4 = true;
            }
        }
        if (isMacOsX) {
            // The default here is null, so any value of the property, even an empty string, counts
            // as present.
            hasOjiPlugin = (getSystemPropertyOrDefault("netscape.oji.plugin.home", null) != null);
        }
        // Runs last because the feature probes depend on the Windows, AIX, Digital Unix, Linux and
        // Netscape 4 flags set above.
        detectFeatures();
    }
    // -------------------------------------------------------------------
    // parseVersion (internal method)
    // -------------------------------------------------------------------
    private final static float parseVersion(String version) {
        // Locale.US keeps '.' as the decimal separator whatever the default locale is.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        ParsePosition pos = new ParsePosition(0);
        Number number = null;
        int lastPosition = pos.getIndex();
        // After a failed parse the position jumps just past the next '.' at or after the last
        // start, or one character ahead if no '.' remains. The loop ends when a number parses or
        // the position reaches the end of the string.
        do {
            number = nf.parse(version, pos);
            if (number == null) {
                int nextIndex = version.indexOf(".", lastPosition);
                if (nextIndex >= 0) {
                    pos.setIndex(++nextIndex);
                }
                else
                    pos.setIndex(lastPosition + 1);
                lastPosition = pos.getIndex();
            }
        }
        while (number == null && lastPosition < version.length());
        // For example, "1.3.1" parses as 1.3, because the parser stops at the second dot; an empty
        // string ends after one pass and gives 0.
        if (number != null)
            return number.floatValue();
        else
            return 0.0F;
    }
    // -------------------------------------------------------------------
    // detectFeatures (internal method)
    // -------------------------------------------------------------------
    private final static void detectFeatures() {
        if (File.separatorChar == '/' || Platform.isWindows()) {
            unixSeparator = true;
        }
        // When this is skipped, both sound flags keep their initial false.
        if (!isAixOrDigitalUnix()) {
            detectSoundSupport();
        }
        detectCursorSupport();
        loadEncodings();
        detectComm();
        detectSsl();
        detectDialogSupport();
    }
    // -------------------------------------------------------------------
    // detectSoundSupport (internal method)
    // -------------------------------------------------------------------
    private final static void detectSoundSupport() {
        // detect WaveOut sound support
        if (!isNetscape4OrLinux()) {
            try {
                Class.forName("javax.sound.sampled.SourceDataLine");
                hasSoundSampled = true;
            } catch (Exception x) {
                hasSoundSampled = false;
            } catch (ClassFormatError ex) {
                hasSoundSampled = false;
            }
        } else {
            hasSoundSampled = false;
        }
        // detect AU sound support
        try {
            Class.forName("sun.audio.AudioPlayer");
            // Audio counts as usable only when AudioPlayer loads and AudioSecurity does not; when
            // both load, the flag is false.
            try {
                Class.forName("sun.audio.AudioSecurity");
                hasSunAudio = false;
            } catch (Exception x) {
                hasSunAudio = true;
            } catch (ClassFormatError ex) {
                hasSunAudio = true;
            }
        } catch (Exception x) {
            hasSunAudio = false;
        } catch (ClassFormatError ex) {
            hasSunAudio = false;
        }
    }
    // -------------------------------------------------------------------
    // detectCursorSupport (internal method)
    // -------------------------------------------------------------------
    // cached class references for the reflective lookups
    static Class toolkitClass = null;
    static Class dialogClass = null;
    
    private final static void detectCursorSupport()
    {
        try {
            Class clazz = (toolkitClass != null) 
                ? toolkitClass
                : (toolkitClass = loadClass("java.awt.Toolkit"));
            final Method  getMaximumCursorColors = clazz.getMethod("getMaximumCursorColors");
            final Toolkit toolkit = Toolkit.getDefaultToolkit();
            // The flag needs both a positive cursor color count and a best size of at least 32 in
            // each dimension for a 32x32 request; a best size of 16x16 clears it.
            hasCursorSupport = ((Integer)getMaximumCursorColors.invoke(toolkit)).intValue() > 0;
            final Method  getBestCursorSize =  clazz.getMethod("getBestCursorSize", 
                        new Class[] {Integer.TYPE, Integer.TYPE});
            final Dimension dim = (Dimension)getBestCursorSize.invoke(toolkit, 
                new Object [] {new Integer(32), new Integer(32)});
            hasCursorSupport &= dim.width >= 32 && dim.height >= 32;
        } catch (NoSuchMethodException ex) {
            hasCursorSupport = false;
        } catch (ClassCastException ex) {
            hasCursorSupport = false;
        } catch (IllegalAccessException ex) {
            hasCursorSupport = false;
        } catch (InvocationTargetException ex) {
            hasCursorSupport = false;
        }
    }

    private final static void loadEncodings()
    {
        for (int idx = 0; idx < ENCODING_ALIASES.length; idx++) {
            String knownEncoding = findSupportedEncoding(ENCODING_ALIASES[idx]);
            if (knownEncoding != null) {
                // The key is the canonical name in column 0 and the value is the first alias that
                // works, which may be that same canonical name.
                encodingMap.put(ENCODING_ALIASES[idx][0], knownEncoding);
            }
        }
    }
    
    public final static String findSupportedEncoding(String [] encodingAliases) {
        // The test round-trips a short ASCII sample; a name passes only if getBytes accepts it and
        // decoding restores identical text. The loop starts at index 0, so the canonical name
        // itself is tried first.
        String inputString = "ICA";
        for (int idx0 = 0; idx0 < encodingAliases.length; idx0++) {
            try {
                String encoding = encodingAliases[idx0];
                byte [] encodedBytes = inputString.getBytes(encoding);
                String decodedString = new String(encodedBytes, encoding);
                if (inputString.equals(decodedString)) {
                    return encoding;
                }
            } catch (Exception ex)
            {
                // encoding not supported on this platform; try the next alias
            }
        }
        // Reached only when every name in the row was rejected or failed the round trip.
        return null;
    }
    // -------------------------------------------------------------------
    // detectComm (internal method)
    // -------------------------------------------------------------------
    private final static void detectComm() {
        try {
            Class.forName("javax.comm.CommPortIdentifier");
            // This records only that the class loads, not that any port exists.
            hasComm = true;
        } catch (Exception x) {
            hasComm = false;
        } catch (ClassFormatError x) {
            hasComm = false;
        }
    }
    // -------------------------------------------------------------------
    // detectSsl (internal method)
    // -------------------------------------------------------------------
    private final static void detectSsl() {
        try {
            // Both classes must load; the hasSsl accessor further excludes the Netscape VM.
            Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");
            Class.forName("com.rsa.b.fw");
            hasSsl = true;
        } catch (Exception x) {
            hasSsl = false;
        } catch (ClassFormatError x) {
            hasSsl = false;
        }
    }

    private final static void detectDialogSupport() 
    {
        try {
            Class clazz = (dialogClass != null) 
                ? dialogClass 
                : (dialogClass = loadClass("java.awt.Dialog"));
            // This probes for a Dialog constructor whose single parameter is a Dialog owner; any
            // exception along the way leaves the flag false.
            Class[] parmArray = {dialogClass};
            clazz.getConstructor(parmArray);
            hasDialogCtor = true;
        } catch (Exception e) {
            hasDialogCtor = false;
        }
    }

    // ===================================================================
    // 
    // Accessor Methods
    // 
    // ===================================================================
    public final static boolean isIbmOs2() {
        return isIbmVm && isOs2;
    }

    public final static boolean isMicrosoftVm() {
        return isMicrosoftVm;
    }

    public final static boolean isNetscapeVm() {
        return isNetscapeVm;
    }

    public final static double getNetscapeVersion() {
        return netscapeVersion;
    }

    public final static boolean isWindows() {
        return isWindowsOs;
    }

    /**
     * For example, a Windows host with either browser detected qualifies, while a host that is
     * none of Windows, Mac OS, Mac OS X or OS/2 qualifies only with the Netscape browser.
     */
    public final static boolean isBrowserCapable() {
        return (isWindowsOs && (isNetscapeBrowser || isMsieBrowser))
            || (isOtherPlatform() && isNetscapeBrowser);
    }

    public final static boolean hasSoundSampled() {
        return hasSoundSampled;
    }

    public final static boolean hasSunAudio() {
        return hasSunAudio;
    }

    public final static boolean hasCursorSupport() {
        return hasCursorSupport;
    }

    public final static boolean hasComm() {
        return hasComm;
    }

    public final static boolean hasSsl() {
        // The SSL classes may load and this still returns false on the Netscape VM.
        return hasSsl && !isNetscapeVm;
    }

    public final static boolean hasDialogCtor() {
        return hasDialogCtor;
    }

    public final static boolean isUnixSeparator() {
        return unixSeparator;
    }

    public final static boolean isOtherPlatform() {
        // This is also true when detection ran in restricted mode, since the OS name was then the
        // invalid marker and every OS flag stayed false.
        return (!isWindowsOs && !isMacOs && !isMacOsX && !isOs2);
    }

    public final static boolean isMacOs() {
        return isMacOs;
    }

    public final static boolean isOs2() {
        return isOs2;
    }

    public final static boolean isJapaneseLocale() {
        // This uses the cached locale, so it reflects whatever applet parameters were seen on the
        // first resolution.
        Locale locale = LocaleStrings.resolveLocale((Applet)null);
        return locale.getLanguage().equalsIgnoreCase("ja");
    }

    public final static boolean needsLegacyWorkaround() {
        // For example, a 4.7 browser with javaVersion 110 returns true, while the same browser at
        // 130 returns true only if the VM vendor flag is set.
        return 
            isNetscapeVm ||
                (netscapeVersion >= 4.0 && netscapeVersion < 6.0 && javaVersion < JAVA_1_2);
    }

    public final static boolean isAppleVm() {
        return isAppleVm;
    }

    public final static boolean needsPlatformWorkaround() {            
        return (isNetscape4 && isWindowsOs) || (isHpUx) ||
		    (isLinux && (javaVersion >= JAVA_1_2 && javaVersion < JAVA_1_4));
    }

    public final static boolean isMsie() {
        return isMsieBrowser;
    }

    public final static boolean isMicrosoftOrIbmOs2() {
        return isMicrosoftVm || (isIbmVm && isOs2);
    }
        
    public final static boolean isAixOrDigitalUnix() {
        return (isIbmVm && isAix) || isDigitalUnix;
    }

    public final static boolean isNetscape6OrLater() {
        // This needs all three: browser version at least 6.0, Java at least 1.2 and a platform
        // outside Windows, Mac and OS/2.
        return netscapeVersion >= 6.0 && javaVersion >= JAVA_1_2 && isOtherPlatform();
    }

    public final static boolean needsOjiPlugin() {
        // This is true on Mac OS X only when the plugin-home property was absent at detection
        // time.
        return isMacOsX && !hasOjiPlugin;
    }
        
    public final static boolean isAppleVmNonMacOs() {
        return isAppleVm && !isMacOsX;
    }
    
    public static boolean isApplicationFont(Font f) {
        if ( ! Platform.isAppleVmNonMacOs() ) {
            return false;
        }

        // This is true only for a VM where isAppleVmNonMacOs holds and a font named exactly
        // "Application"; a null font gives false.
        if (f != null && "Application".equals(f.getName())) {
            return true;
        }

        return false;
    }
        
    public static boolean isMacOsX() {
        return isMacOsX;
    }

    public static boolean isLinuxJavaRange() {
        return (isLinux && javaVersion >= JAVA_1_2 && javaVersion < JAVA_1_4);
    }
    
    public final static boolean isNetscape4OrLinux()    {
        return (isNetscape4 || isLinux);
    }

    public final static boolean isNetscape4Win9x() {
        return (isNetscape4 && isWin9x);
    }

    public final static boolean isWindowsOs() {
        return isWindowsOs;
    }
        
    public final static boolean needsUnixWorkaround() {
        return 
            (isLinux||isHpUx) || (isNetscape4 && isSolaris);
    }
        
    public static boolean shouldUseSetLocation() 
    {
        // Only a value equal to "true", ignoring case, turns this off; a missing or any other
        // value leaves it on for Mac OS X.
        String locationOverride = getSystemPropertyOrDefault("citrix.useSetLocation", null);
        boolean arePackagesOutdated = !(locationOverride != null 
            && (locationOverride.equalsIgnoreCase("true")));
        return isMacOsX && arePackagesOutdated;
    }

    public final static boolean isOtherPlatformJava12() {
        return (isOtherPlatform() && javaVersion >= JAVA_1_2);
    }

    public static boolean isSolarisJava116() {
        try {
            // These are read directly, bypassing restricted mode; all three values must match
            // exactly, and a SecurityException gives false.
            String version = System.getProperty("java.version");
            if (!version.equals("1.1.6")) return false;
            String os = System.getProperty("os.name");
            if (!os.equals("Solaris")) return false;
            String vendor = System.getProperty("java.vendor");
            if (!vendor.equals("Sun Microsystems Inc.")) return false;
        } catch (SecurityException ex) {
            return false;
        }
        return true;
    }
        
    public static boolean isLinuxJava16Plus() {
        // The test goes by the detected browser version, not the Java version: Linux with browser
        // version 6.0 or later.
        return (isLinux && netscapeVersion >= 6.0);
    }
        
    public final static boolean isNullOrMaxChar(char value) {
        // The check matches 0x0000 and 0xFFFF and nothing else.
        return (value == 0x0000 || value == 0xFFFF);
    }

    public final static String getEncodingAlias(String encoding)
    {
        // This returns null for an unknown name, for a canonical name with no working alias, or
        // before detectPlatform has filled the map.
        return (String)encodingMap.get(encoding);
    }

    public static boolean isReservedDeviceName(String fileName)
    {
        if (!(isWindowsOs || isOs2)) return false;
        // Matching ignores case: "prn" and "lpt3" match, while "LPT0" and "LPT10" do not; on other
        // systems the answer is always false.
        return (fileName.equalsIgnoreCase("PRN") || 
                (fileName.length() == 4 && fileName.substring(0, 3).equalsIgnoreCase("LPT")
                 && fileName.charAt(3) >= '1' && fileName.charAt(3) <= '9'));
    }

    public static boolean isJava12AndWindows() {
        return ( javaVersion >=  JAVA_1_2 && isWindowsOs );
    }

    public final static boolean isMsVmBuildAtLeast2252() 
    {
        try {
            // Any failure, such as a missing class, a missing method, or a BuildIncrement that is
            // absent or not numeric, gives false; a build value of "2252" gives true.
            Class smClass = Class.forName("com.ms.util.SystemVersionManager");
            final Method getVMVersion = smClass.getMethod("getVMVersion", new Class[0]);
            Properties vmVersion = (Properties)getVMVersion.invoke(null, new Object[0]);
            int buildVersion = Integer.parseInt(vmVersion.getProperty("BuildIncrement"));
            return buildVersion >= 2252;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static boolean isJava13Windows()
    {
        // This holds for a 1.3.x runtime on Windows, where javaVersion is in [130,140).
        return javaVersion >= Platform.JAVA_1_3 &&
            javaVersion < Platform.JAVA_1_4 && 
            isWindowsOs;
    }

    static 
    Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // The checked ClassNotFoundException is rethrown as an Error carrying the same
            // message, so callers need not declare it.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
