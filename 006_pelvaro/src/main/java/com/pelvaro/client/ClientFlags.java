package com.pelvaro.client;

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

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

/**
 This class detects the client platform and the features it supports.
 */

public class ClientFlags {

  /**
   * Returned when a property is absent or cannot be read. It is non-null and matches none of the
   * OS or vendor names tested, so an unreadable property leaves those flags false instead of
   * throwing.
   */
  private static final String DEFAULT_PROPERTY_VALUE = "Examplecorp's invalid JVM";

  /**
   * Shared empty arrays for reflective lookup and invocation of no-argument methods.
   */
  private static Class[] NO_CLASSES = new Class[0];

  private static Object[] NO_ARGS = new Object[0];

  /**
   * These use the scale of parseJavaVersion: "1.2" gives 120 and "1.4.2" gives 142.
   */
  private static int MIN_JAVA_VERSION_1_2 = 120;

  private static int MIN_JAVA_VERSION_1_3 = 130;

  private static int MIN_JAVA_VERSION_1_4 = 140;

  public static final String ENCODING_UTF16LE = "UnicodeLittleUnmarked";
  public static final String ENCODING_UTF8 = "UTF8";
  public static final String ENCODING_CP1252 = "Cp1252";
  public static final String ENCODING_CP437 = "Cp437";
  public static final String ENCODING_ASCII = "ASCII";
  public static final String ENCODING_SJIS = "SJIS";
  public static final String ENCODING_LATIN1 = "Latin1";
  public static final String ENCODING_EUC_JP = "EUC_JP";

  /** Encodings and their aliases. */
  // Primary encoding followed by (any number of) aliases
  private static final String[][] ENCODING_ALIASES = {
      {ENCODING_UTF16LE, "x-utf-16le", "UnicodeLittle"},
      {ENCODING_UTF8, "unicode-1-1-utf-8", "UTF-8"},
      {ENCODING_CP1252, "windows-1252", "Latin1", "ISO8859_1", "ISO-8859-1", "8859_1"},
      {ENCODING_CP437, "ibm437", "ibm-437", "437", ENCODING_ASCII, "us-ascii", "Default"},
      {ENCODING_ASCII, "us-ascii", "Default", "8859_1"},
      {ENCODING_LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1"},
      {ENCODING_SJIS, "MS932", "JISAutoDetect"},
      {ENCODING_EUC_JP, "EUCJIS"},
  };

  /**
   * The browser version. This is zero if we are not in a browser environment.
   */
  private static double msieVersion;
  private static double netscapeVersion;

  /** The current OS version and type. */
  private static double osVersion;
  /**
   * Never null after detectEnvironment, since the read falls back to DEFAULT_PROPERTY_VALUE.
   */
  private static String osName;
  private static String javaVendor;
  private static int javaVersion; // Major 100ths and minor 10ths

  // Flags identifying the operating system.
  private static boolean isWindows;
  private static boolean isAix;
  private static boolean isOs2;
  private static boolean isLinux;
  private static boolean isMacOs;
  private static boolean isMacOsX;
  private static boolean isSolaris;
  private static boolean isHpUx;
  private static boolean isDigitalUnix;
  private static boolean isWindows9x;
  private static boolean isWindowsNt4;
  private static boolean isWindows2000OrNt5;

  /** Flags identifying the Java Virtual Machine. */
  private static boolean isMicrosoftJvm;
  private static boolean isIbmJvm;
  private static boolean isAppleJvm;
  private static boolean isSunJvm;
  private static boolean isBlackdownJvm;
  private static boolean isNetscapeJvm;
  private static boolean isHpJvm;
  private static boolean isCompaqJvm;

  /** True if we are running in a browser environment. */
  private static boolean isNetscapeBrowser;
  private static boolean isMsieBrowser;
  private static boolean hasOjiPlugin;
  /** True if NS 4.x */
  private static boolean isNetscape4;

  /** True if '/' may be used as file separator; also set on Windows. */
  private static boolean usesSlashSeparator;

  /**
   * True if the Java Sound API classes exist. Always false with Netscape 4 and with Java 1.4 or
   * earlier on Linux, where the test is not made.
   */
  private static boolean hasJavaSound;

  /**
   * True if the Sun Audio API classes exist without the sun.audio.AudioSecurity class.
   */
  private static boolean hasSunAudio;

  /**
   * True if the AWT supports colored cursors of at least 32x32 pixels.
   */
  private static boolean hasCursorSizeSupport;

  // Optional features
  /** True if an SSL library is available. */
  private static boolean hasSslLibrary;

  /** True if the TWI virtual driver module is available. */
  private static boolean hasVdTwiModule;

  /** True if the java.awt.Dialog(Dialog) constructor is available. */
  private static boolean hasDialogOwnerConstructor;

  /**
   * True if the mouse wheel class is available.
   */
  private static boolean hasMouseWheel;

  /**
   * True if the KeyEvent.getKeyLocation() method is available.
   */
  private static boolean hasKeyLocation;

  /**
   * True if Frame.setState is available.
   */
  private static boolean hasFrameSetState;

  /**
   * True if Frame.setUndecorated is available.
   */
  private static boolean hasFrameUndecorated;

  /**
   * True if the Timer class is available.
   */
  private static boolean hasTimer;

  /**
   * Table mapping the primary encoding names to a working alias on this client.
   */
  private static Hashtable encodingMap = new Hashtable(ENCODING_ALIASES.length);

  private ClientFlags() {}

  /**
   * Reads the MSIE version from the browser user agent.
   */
  private static void readMsieVersion() {
    msieVersion = 0;

    if (readSystemProperty("browser").equalsIgnoreCase("ActiveX Scripting Host")) {
      msieVersion = 0.1;
    }

    String agentName = readSystemProperty("http.agent");
    int i = agentName.indexOf("MSIE");

    if (i >= 0) {
      // For an agent such as "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)", the text from
      // the space after "MSIE" to the next ';' is " 6.0". It is trimmed and parsed to 6.0.
      int j = agentName.indexOf(";", i);

      agentName = agentName.substring(agentName.indexOf(" ", i), j).trim();
      msieVersion = parseVersion(agentName);
    }
  }

  private static void readNetscapeVersion() {
    // This is the Netscape4 way
    if (readSystemProperty("browser").indexOf("Netscape") >= 0) {
      netscapeVersion = parseVersion(readSystemProperty("browser.version", "0.0"));
    } else {
      // Otherwise look at the agent string
      String agentName = readSystemProperty("http.agent");
      if (ProxyUtils.isEmpty(agentName) == false && agentName.startsWith("Mozilla")) {
        // MSIE agents also start with "Mozilla" but contain "compatible", so they yield 0 here.
        // Any other Mozilla agent counts as 6.0.
        if (agentName.indexOf("compatible") < 0) {
          // Netscape
          netscapeVersion = 6.0; // Release 6 or later. Can't tell which.
        } else {
          // "compatible" agents are not Netscape
          netscapeVersion = 0;
        }
      } else {
        // Not a Netscape browser
        netscapeVersion = 0;
      }
    }
  }

  public static String getSystemProperty(String key) {
    return getSystemProperty(key, DEFAULT_PROPERTY_VALUE);
  }

  /**
   * Returns defaultValue without reading when ConnectionSettings.isDisabled() is true, or when the
   * read throws SecurityException.
   */
  public static String getSystemProperty(final String key, String defaultValue) {
    String ret = defaultValue;
    try {
      if (!ConnectionSettings.isDisabled()) {

        // A refused privilege is ignored; the read below may still succeed. The privilege test
        // reads flags set by detectEnvironment, so before that runs no privilege is requested.
        try {
          if (needsPrivilegeEnable()) {
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
          }
        } catch (ForbiddenTargetException e) {
        }

        ret = System.getProperty(key, defaultValue);
      }
    } catch (SecurityException e) {
    }
    ;

    return ret;
  }

  /** Reads a system property without enabling any privilege. */
  private static String readSystemProperty(String key) {
    return readSystemProperty(key, DEFAULT_PROPERTY_VALUE);
  }

  /** Reads a system property without enabling any privilege. */
  private static String readSystemProperty(String key, String defaultValue) {
    String ret = defaultValue;
    try {
      // Used during detection, where needsPrivilegeEnable would test flags that are still unset.
      ret = System.getProperty(key, defaultValue);
    } catch (SecurityException e) {
    }
    ;

    return ret;
  }

  /**
   * Detects the platform.
   */
  public static final void detectEnvironment() {
    // Get information about the Java run-time environment and the current
    // client OS and browser. Version numbers aren't standardized.
    javaVendor = readSystemProperty("java.vendor");
    // The "0.0" default makes a missing version parse to 0, below every MIN_JAVA_VERSION
    // threshold.
    javaVersion = parseJavaVersion(readSystemProperty("java.version", "0.0"));
    osName = readSystemProperty("os.name");
    osVersion = parseVersion(readSystemProperty("os.version", "0.0"));

    // Identify the Windows OS platform.
    if (osName.startsWith("Windows")) {
      // Only isWindows is set for Windows names other than 95, 98, NT and 2000, and for NT
      // versions outside 4.x and 5.x.
      isWindows = true;

      if (osName.equals("Windows 95") || osName.equals("Windows 98")) {
        isWindows9x = true;
      } else {
        if (osName.startsWith("Windows NT")) {
          if (osVersion >= 4.0 && osVersion < 5.0) // i.e. 4.x
          {
            isWindowsNt4 = true;
          } else if (osVersion >= 5.0 && osVersion < 6.0) // i.e. 5.x
          {
            isWindows2000OrNt5 = true;
          }
        } else if (osName.startsWith("Windows 2000")) {
          isWindows2000OrNt5 = true;
        }
      }
    }

    // These flags are only ever set to true, so calling detectEnvironment again never clears a
    // flag set by an earlier call.
    if (osName.equals("OS/2")) {
      isOs2 = true;
    }
    if (osName.equals("AIX")) {
      isAix = true;
    }
    if (osName.equals("Linux")) {
      isLinux = true;
    }
    if (osName.equals("Mac OS")) {
      isMacOs = true;
    }
    if (osName.equals("Mac OS X")) {
      isMacOsX = true;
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

    if (javaVendor.equals("IBM Corporation")) {
      isIbmJvm = true;
    }
    if (javaVendor.startsWith("Microsoft")) {
      isMicrosoftJvm = true;
    }
    if (javaVendor.startsWith("Sun Microsystems")) {
      isSunJvm = true;
    }
    if (javaVendor.startsWith("Blackdown")) {
      isBlackdownJvm = true;
    }
    if (javaVendor.startsWith("Netscape")) {
      isNetscapeJvm = true;
    }
    if (javaVendor.startsWith("Apple Computer")) {
      isAppleJvm = true;
    }
    if (javaVendor.startsWith("Hewlett-Packard") || javaVendor.startsWith("Hewlett Packard")) {
      isHpJvm = true;
    }
    if (javaVendor.startsWith("Compaq Computer")) {
      isCompaqJvm = true;
    }

    // Browser detection follows the OS and JVM flags. detectFeatures runs last because its tests
    // (needsRuntimeWorkaround, needsAudioFallback, isUnixLike) read those flags.
    readMsieVersion();
    if (msieVersion > 0.0) {
      isMsieBrowser = true;
    }
    readNetscapeVersion();
    if (netscapeVersion > 0.0) {
      isNetscapeBrowser = true;
      if (netscapeVersion >= 4.0 && netscapeVersion < 5.0) {
        isNetscape4 = true;
      }
    }

    if (isMacOsX) {
      // Check whether the OJI plugin seems to be used
      hasOjiPlugin = (readSystemProperty("netscape.oji.plugin.home", null) != null);
    }

    // detect the features availability
    detectFeatures();
  }

  /**
   * Parse a version number. First extract the first numeric sequence from the string.
   *
   * @param text The string to parse from
   * @return A float representing the numerically parsed string
   */
  private static final float parseVersion(String text) {
    // Use parse_position to handle situations when the number is not at the
    // beginning of the text.
    Number number;
    Object version = null;
    // Locale.US fixes '.' as the decimal separator, so "5.1" reads as 5.1 whatever the default
    // locale is.
    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    ParsePosition pos = new ParsePosition(0);
    int nextPos;
    int startPos = pos.getIndex();

    // When no number parses, the position moves past the next '.' at or after the last start, or
    // one character on. This repeats until a number parses or the text ends. "abc.5" skips to
    // index 4 and gives 5; an empty string or one without digits gives 0.
    do {
      number = numberFormat.parse(text, pos);
      if (number == null) {
        // Jump to next location after the next dot, or one character ahead.
        nextPos = text.indexOf(".", startPos);
        if (nextPos >= 0)
          pos.setIndex(nextPos + 1);
        else
          pos.setIndex(startPos + 1);
        startPos = pos.getIndex();
      }
    } while (number == null && startPos < text.length());

    if (number == null) {
      return 0;
    }

    // Only the leading number is taken: "1.4.2" gives 1.4, because the second '.' ends the parse.
    return number.floatValue();
  }

  /**
   * Parse a Java version number. Without two dots, the version is parsed as a number and multiplied
   * by 100.
   *
   * @param text The string to parse from
   * @return An int representing the numerically parsed string, as 100 times 'major', 10 times
   *         'minor' and 1 times 'tiny'.
   */
  private static final int parseJavaVersion(String text) {
    int firstDot = text.indexOf('.');

    if (firstDot < 0) {
      return Math.round(100 * parseVersion(text));
    }

    int secondDot = text.indexOf('.', firstDot + 1);

    if (secondDot < 0) {
      // With a single dot the whole text is scaled: "1.3" gives round(130.0) = 130. Rounding
      // absorbs float error, since 1.3f times 100 is not exactly 130.
      return Math.round(100 * parseVersion(text));
    }

    String majorPart = text.substring(0, firstDot);
    String minorPart = text.substring(firstDot + 1, secondDot);
    String tinyPart = text.substring(secondDot + 1);

    // Each part is truncated to an int, so "1.4.2_05" gives 100 + 40 + 2 = 142; parsing of the
    // last part stops at the '_'.
    return 100 * (int) parseVersion(majorPart) + 10 * (int) parseVersion(minorPart)
        + (int) parseVersion(tinyPart);
  }

  /**
   * Run feature detection tests.
   */
  public static final void detectFeatures() {
    // Windows accepts '/' in paths as well as its own separator.
    if (File.separatorChar == '/' || isWindows) {
      usesSlashSeparator = true;
    }

    // Optional features
    if (!needsRuntimeWorkaround()) {
      // On the IBM JVM on AIX and on Digital Unix the audio classes are never probed, so both
      // audio flags keep their initial false.
      detectAudio();
    }
    detectCursorSizeSupport();
    buildEncodingMap();
    detectSslLibrary();
    detectVdModule();
    detectFrameMethods();
    detectTimer();
    detectDialogConstructor();
    detectMouseWheelAndKeyLocation();
  } // detectFeatures()

  /** Test the possible availability of the audio classes. */
  private static final void detectAudio() {
    if (!needsAudioFallback()) {
      try {
        // Setting this to true only means that the Java Sound classes exist.
        Class.forName("javax.sound.sampled.SourceDataLine");
        hasJavaSound = true;
      } catch (Exception | ClassFormatError e) {
        hasJavaSound = false;
      }
    } else {
      hasJavaSound = false; // Don't even try
    }

    // Setting this to true only means that the SunAudio classes exist.
    try {
      Class.forName("sun.audio.AudioPlayer");
      try {
        // hasSunAudio ends true only when AudioPlayer loads and AudioSecurity does not.
        Class.forName("sun.audio.AudioSecurity");
        hasSunAudio = false;
      } catch (Exception | ClassFormatError e) {
        hasSunAudio = true; // No security class = acceptable version
      }
    } catch (Exception | ClassFormatError e) {
      hasSunAudio = false; // Not even the most basic class
    }
  } // detectAudio()

  /**
   * Reflection keeps this working on an AWT without these Toolkit methods. A missing method gives
   * NoSuchMethodException and thus false.
   */
  private static final void detectCursorSizeSupport() {
    /*
     * Calls Toolkit.getMaximumCursorColors() and Toolkit.getBestCursorSize(32, 32) via reflection.
     */
    Method methodA;
    Method methodB;

    try {
      Class toolkitClass = Class.forName("java.awt.Toolkit");

      methodA = toolkitClass.getMethod("getMaximumCursorColors", NO_CLASSES);

      Toolkit toolkit = Toolkit.getDefaultToolkit();

      // Colored cursors are needed.
      hasCursorSizeSupport = ((Integer) methodA.invoke(toolkit, NO_ARGS)).intValue() > 0;

      // Parameter format for "getBestCursorSize()".
      Class[] args = {Integer.TYPE, Integer.TYPE};
      methodB = toolkitClass.getMethod("getBestCursorSize", args);

      Integer arg32 = new Integer(32);
      // A toolkit whose best size for 32x32 is 16x16, or which reports 0 cursor colors, gives
      // false.
      Dimension d = (Dimension) methodB.invoke(toolkit, arg32, arg32);

      // Both fields of the result must be >= 32 for the supported cursor sizes
      // to comprise 32x32.
      hasCursorSizeSupport = hasCursorSizeSupport & (d.width >= 32 && d.height >= 32);
    } catch (ClassNotFoundException e) {
      hasCursorSizeSupport = false;
    } catch (NoSuchMethodException e) {
      // no such method
      hasCursorSizeSupport = false;
    } catch (ClassCastException e) {
      hasCursorSizeSupport = false;
    } catch (IllegalAccessException e) {
      hasCursorSizeSupport = false;
    } catch (InvocationTargetException e) {
      hasCursorSizeSupport = false;
    }

  } // detectCursorSizeSupport()

  /**
   * The key is always the first name of a row, even when an alias is the one that works. Rows
   * where no name works get no entry, so getEncodingAlias returns null for them.
   */
  private static final void buildEncodingMap() {
    for (int i = 0; i < ENCODING_ALIASES.length; i++) {
      // Within a row the first working name wins, so the primary name is preferred over its
      // aliases.
      String encName = findSupportedEncoding(ENCODING_ALIASES[i]);

      // Encoding entries with no available alias are left out of the map.
      if (encName != null) {
        encodingMap.put(ENCODING_ALIASES[i][0], encName);
      }
    } // for (int i = 0; i < ENCODING_ALIASES.length; i++)
  }

  /**
   * Returns the first encoding supported by this client, out of 'encNames'. Tries out the given
   * encoding names one after the other, and returns the first that is found to work on this client.
   *
   * @param encNames Array of encoding names. The preferred choice should be the first elements, the
   *        least preferred but still acceptable name should be at the last position.
   * @return The first encoding found supported in 'encNames', or null if none found
   */
  public static final String findSupportedEncoding(String[] encNames) {
    // Only this short ASCII string is round-tripped. A name passes if the runtime knows it and it
    // maps these three letters both ways; characters outside ASCII are not checked.
    String pingStr = "ICA";

    for (int i = 0; i < encNames.length; i++) {
      try {
        String currEncoding = encNames[i];
        // An unknown name, or a null entry, throws here. The exception is caught and the next name
        // is tried.
        byte[] b = pingStr.getBytes(currEncoding);
        String convertedBack = new String(b, currEncoding);
        if (pingStr.equals(convertedBack)) {
          // The encoding seems to work at encoding and decoding 'pingStr' without complaining.
          return currEncoding;
        }
      } catch (Exception e) {}
    }
    // Reached for an empty array or when no name round-trips.
    return null;
  }

  /**
   * Test the possible availability of an SSL library.
   */
  private static final void detectSslLibrary() {
    try {
      // Both classes must load for this check. If either fails, the native library test follows,
      // and that test can only turn the flag on.
      Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");
      Class.forName("com.rsa.b.fw");
      hasSslLibrary = true;
    }
    // Include the ClassFormatError as well.
    catch (Exception | ClassFormatError e) {
      hasSslLibrary = false;
    }

    if (!hasSslLibrary) {
      // Native SSL library available?
      try {
        Class.forName("com.pelvaro.sdk.security.sslsdk.SSLNativeLibrary");
        hasSslLibrary = true;
      } catch (Exception | ClassFormatError e) {
        // Don't make hasSslLibrary 'false' here.
      }
    }
  } // detectSslLibrary()

  /** Test the possible availability of the TWI virtual driver module. */
  private static final void detectVdModule() {
    /*
     * Not available with Netscape before 6.0 on Unix, on Classic Mac OS, on Mac OS X before Java 1.4
     * and on OS/2 before Java 1.3.
     */
    if ((isNetscapeBrowser && isUnixLike() && (netscapeVersion < 6.0))
        || isMacOs || (isMacOsX && javaVersion < MIN_JAVA_VERSION_1_4)
        || (isOs2 && javaVersion < MIN_JAVA_VERSION_1_3))
    {
      hasVdTwiModule = false;
    } else {
      try {
        Class.forName("com.pelvaro.client.module.vd.twi.impl.bg");
        hasVdTwiModule = true;
      }
      // Include the ClassFormatError as well.
      catch (Exception | ClassFormatError e) {
        hasVdTwiModule = false;
      }
    }
  } // detectVdModule

  /** Test the possible availability of the constructor Dialog(Dialog). */
  private static final void detectDialogConstructor() {
    try {
      Class dialogClass = Class.forName("java.awt.Dialog");
      Class[] classes = new Class[1];

      classes[0] = dialogClass;
      // getConstructor finds only public constructors. Any failure, including a SecurityException,
      // counts as absent.
      dialogClass.getConstructor(classes);
      hasDialogOwnerConstructor = true;
    } catch (Exception e) {
      hasDialogOwnerConstructor = false;
    }
  } // detectDialogConstructor

  /** Test the possible availability of the mouse wheel and of KeyEvent.getKeyLocation(). */
  private static final void detectMouseWheelAndKeyLocation() {
    try {
      Class.forName("java.awt.event.MouseWheelEvent");
      hasMouseWheel = true;
    } catch (Exception | ClassFormatError e) {
      hasMouseWheel = false;
    }

    // A ClassNotFoundException leaves hasKeyLocation unchanged: false unless an earlier run set
    // it.
    try {
      hasKeyLocation = hasMethod(Class.forName("java.awt.event.KeyEvent"), "getKeyLocation",
          NO_CLASSES);
    } catch (ClassNotFoundException e) {
    } // Ignored: the flag keeps its value
    catch (ClassFormatError e) {
      hasKeyLocation = false;
    }
  } // detectMouseWheelAndKeyLocation()

  /**
   * getMethod sees only public methods, inherited ones included. Exceptions other than the two
   * caught here reach the caller.
   */
  private static final boolean hasMethod(Class clazz, String methodName, Class[] params) {
    try {
      clazz.getMethod(methodName, params);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    } catch (ClassCastException e) {
      return false;
    }
  }

  /** Test the Frame methods setState(int) and setUndecorated(boolean). */
  private static final void detectFrameMethods() {
    try {
      Class frameClass = Class.forName("java.awt.Frame");
      Class[] intSig = new Class[1];
      Class[] booleanSig = new Class[1];// Used for setUndecorated()

      intSig[0] = Integer.TYPE;
      booleanSig[0] = Boolean.TYPE;

      // A ClassNotFoundException leaves both flags as they were.
      hasFrameSetState = hasMethod(frameClass, "setState", intSig);
      hasFrameUndecorated = hasMethod(frameClass, "setUndecorated", booleanSig);
    } catch (ClassNotFoundException e) {
      // Ignored: the flags keep their values
    }
  } // detectFrameMethods()

  /**
   * Check for the presence of the Timer class.
   */
  private static final void detectTimer() {
    try {
      Class.forName("java.util.Timer");
      hasTimer = true;
    } catch (Exception | ClassFormatError e) {
      hasTimer = false;
    }
  } // detectTimer()

  /*
   * ----- Methods ---------------------------------------------------------------------------------
   */

  /**
   * Are we running on the IBM JVM for OS/2?
   */
  public static final boolean isIbmOs2Jvm() {
    return isIbmJvm && isOs2;
  }

  /**
   * Are we running on a Microsoft JVM?
   */
  public static final boolean isMicrosoftJvm() {
    return isMicrosoftJvm;
  }

  /**
   * Are we running on a Netscape JVM?
   */
  public static final boolean isNetscapeJvm() {
    return isNetscapeJvm;
  }

  /** Return the Netscape version, or 0 if we are not in a Netscape browser. */
  public static final double getNetscapeVersion() {
    return netscapeVersion;
  }

  /** Are we running on a Microsoft Windows platform? */
  public static final boolean isWindows() {
    return isWindows;
  }

  /**
   * Should browser related workarounds be activated? True for a browser on Windows, and for Netscape
   * on Unix or with the IBM OS/2 JVM.
   */
  public static final boolean needsBrowserWorkaround() {
    return (isWindows && (isNetscapeBrowser || isMsieBrowser))
        || (isUnixLike() && isNetscapeBrowser) || (isIbmOs2Jvm() && isNetscapeBrowser);
  }

  /**
   * Can the Java Sound API be expected to be available?
   */
  public static final boolean hasJavaSoundSupport() {
    return hasJavaSound;
  }

  /**
   * Can the Sun Audio API be expected to be available?
   */
  public static final boolean hasSunAudioSupport() {
    return hasSunAudio;
  }

  /** Will cursor images be properly supported? */
  public static final boolean hasCursorSizes() {
    return hasCursorSizeSupport;
  }

  /** Is an SSL library available, and is this not the Netscape JVM? */
  public static final boolean isSslSupported() {
    return hasSslLibrary && isNetscapeJvm == false;
  }

  /**
   * Will the TWI virtual driver module be supported?
   */
  public static final boolean hasVdModule() {
    return hasVdTwiModule;
  }

  /** Will the necessary dialog owner constructor be supported? */
  public static final boolean hasDialogOwnerConstructor() {
    return hasDialogOwnerConstructor;
  }

  /**
   * Will we recognize the mouse wheel? Also checks for the presence of getKeyLocation().
   */
  public static final boolean hasMouseWheelSupport() {
    return hasMouseWheel && hasKeyLocation;
  }

  /** Is the Frame.setUndecorated() method supported? */
  public static final boolean hasUndecoratedFrames() {
    return hasFrameUndecorated;
  }

  /** Is the Frame.setState() method supported? */
  public static final boolean hasFrameState() {
    return hasFrameSetState;
  }

  /**
   * Is the Timer support available?
   *
   * @return True if the timer class exists.
   */
  public static final boolean hasTimerSupport() {
    return hasTimer;
  } // hasTimerSupport()

  /**
   * Is the Java version equal to or later than 1.2?
   *
   * @return True if the VM supports Java 1.2 features to some degree
   */
  public static final boolean isJava12OrLater() {
    return javaVersion >= MIN_JAVA_VERSION_1_2;
  }

  /**
   * May '/' be used as file separator? True if it is the platform file separator, and on Windows.
   */
  public static final boolean usesSlashSeparator() {
    return usesSlashSeparator;
  }

  /** Is this a Unix-like operating system, i.e. not Windows, Mac OS or OS/2? */
  public static final boolean isUnixLike() {
    // Any OS not recognized as Windows, Mac OS or OS/2 counts as Unix-like. This includes
    // unrecognized names and the state before detectEnvironment has run.
    return !isWindows && !isMacOs && !isMacOsX && !isOs2;
  }

  /** Is this a Mac OS operating system, i.e. Classic Mac OS, no unix-like MacOsX? */
  public static final boolean isMacOsPlatform() {
    return isMacOs;
  }

  /**
   * Is this an OS/2 operating system?
   */
  public static final boolean isOs2Platform() {
    return isOs2;
  } // isOs2Platform()

  /** Is the current locale Japanese? */
  public static final boolean hasClientFlag() {
    return LocaleResources.isJapanese();
  }

  /** Does the platform require privileged property and method access? */
  public static final boolean needsPrivilegeEnable() {
    // Every term is a flag set by detectEnvironment, so this is false until that runs.
    return isNetscapeJvm
        || (netscapeVersion >= 4.0 && netscapeVersion < 6.0 && javaVersion < MIN_JAVA_VERSION_1_2);
  }

  /** Are we running on an Apple JVM? */
  public static final boolean isAppleJvm() {
    return isAppleJvm;
  }

  /**
   * Should display related workarounds be active?
   */
  public static final boolean needsLegacyDisplayWorkaround() {
    return (isNetscape4 && isWindows) || isHpUx
        || (isOs2 && javaVersion < MIN_JAVA_VERSION_1_3)
        || (((isMacOsX || isLinux) && javaVersion >= MIN_JAVA_VERSION_1_2
            && javaVersion < MIN_JAVA_VERSION_1_4));
  } // needsLegacyDisplayWorkaround()

  /**
   * Is this an MSIE browser?
   */
  public static final boolean isMsieBrowser() {
    return isMsieBrowser;
  }

  /**
   * Is this either a Microsoft or IBM-OS/2 JVM?
   */
  public static final boolean isMicrosoftOrIbmOs2Jvm() {
    return isMicrosoftJvm || (isIbmJvm && isOs2);
  } // isMicrosoftOrIbmOs2Jvm()

  /**
   * Is this the IBM JVM on AIX, or Digital Unix? Audio detection is skipped there.
   */
  public static final boolean needsRuntimeWorkaround() {
    return (isIbmJvm && isAix) || isDigitalUnix;
  }

  /**
   * Is this Netscape 6 or later running on Unix with Java 1.2 or later?
   */
  public static final boolean isModernNetscapeUnix() {
    return netscapeVersion >= 6.0 && javaVersion >= MIN_JAVA_VERSION_1_2 && isUnixLike();
  }

  /** Is this MacOS X without the OJI plugin active? */
  public static final boolean isMacOsXWithoutOji() {
    return isMacOsX && !hasOjiPlugin;
  }

  /** Is this the Apple JVM on something different than MacOS X? */
  public static final boolean isAppleJvmNotMacOsX() {
    return isAppleJvm && !isMacOsX;
  }

  /** Is this the "Application" font on the Apple JVM outside MacOS X? */
  public static boolean isApplicationFont(Font font) {
    if (!isAppleJvmNotMacOsX()) {
      return false;
    }

    // A null font gives false.
    if (font != null && "Application".equals(font.getName())) {
      return true;
    }
    return false;
  }

  /** Is this MacOS X? */
  public static boolean isMacOsX() {
    return isMacOsX;
  }

  /**
   * Is this MacOS X without the OJI plugin, with a Japanese locale?
   */
  public static boolean needsMacOsXClientWorkaround() {
    return isMacOsX && !hasOjiPlugin && hasClientFlag();
  }

  /** Is this Java 1.2 or later, but before 1.4, running under Linux? */
  public static boolean isLinuxJava12To14() {
    return isLinux && (javaVersion >= MIN_JAVA_VERSION_1_2) && (javaVersion < MIN_JAVA_VERSION_1_4);
  }

  /**
   * Is this Netscape 4, or Linux with Java 1.4 or earlier? The Java Sound test is skipped there.
   */
  public static boolean needsAudioFallback() {
    // The bound is inclusive on the 100 scale. "1.4" and "1.4.0" give 140 and qualify; "1.4.1"
    // gives 141 and does not.
    return isNetscape4 || (isLinux && javaVersion <= MIN_JAVA_VERSION_1_4);
  } // needsAudioFallback()

  /** Is the current client having NS4 on Windows 95 or 98 as the host OS? */
  public static boolean isNetscape4Windows9x() {
    return isNetscape4 && isWindows9x;
  }

  /**
   * Is this a Microsoft Windows operating system?
   *
   * @return True if the client is running on Windows
   */
  public static boolean isWindowsFamily() {
    return isWindows;
  } // isWindowsFamily()

  /**
   * Does the platform require the X11 workaround? True for Linux, HP-UX, and Netscape 4 on Solaris.
   *
   * @return True if the client needs the X11 work-around.
   */
  public static boolean needsX11Workaround() {
    return isLinux || isHpUx || (isNetscape4 && isSolaris);
  } // needsX11Workaround()

  /**
   * Is this a Unix-like platform with Java 1.2 or later?
   *
   * @return True if the platform is Unix-like and the VM supports Java 1.2 features to some degree
   */
  public static boolean isModernUnix() {
    return isUnixLike() && javaVersion >= MIN_JAVA_VERSION_1_2;
  }

  /**
   * Is this the Sun JVM 1.1.6 on Solaris?
   *
   * @return True if the system properties name Sun's Java 1.1.6 on Solaris
   */
  public static boolean isLegacySolarisJvm() {
    try {
      // Reads live properties instead of cached flags, so it does not depend on detectEnvironment.
      // A denied read gives false.
      return (System.getProperty("java.version").equals("1.1.6")
          && System.getProperty("os.name").equals("Solaris")
          && System.getProperty("java.vendor").equals("Sun Microsystems Inc."));
    } catch (SecurityException e) {
      return false;
    }
  }

  /**
   * Is this Linux with Netscape 6.0 or later, or MacOS X?
   *
   * @return True if workaround is required.
   */
  public static boolean needsLinuxOrMacWorkaround() {
    return (isLinux && (netscapeVersion >= 6.0)) || isMacOsX;
  }

  /**
   * Returns true if this is Solaris or MacOS X.
   */
  public static boolean isSolarisOrMacOsX() {
    if (!isSolaris && !isMacOsX) {
      return false;
    }
    return true;
  }

  /** Returns true if this is Solaris. */
  public static boolean isSolaris() {
    return isSolaris;
  }

  /** Returns true if this is MacOS X. */
  public static boolean isMacOsX2() {
    return isMacOsX;
  }

  public static boolean isMacOsTarget() {
    return isMacOs;
  }

  /**
   * Does the current platform support native windowing? True on Windows, and on Linux before Java
   * 1.4.
   *
   * @return True if the current platform and JVM support native windows.
   */
  public static boolean supportsNativeWindowing() {
    return isWindows || (isLinux && javaVersion < MIN_JAVA_VERSION_1_4);
  }

  /** Is this Linux with the Netscape JVM? */
  public static boolean isLinuxNetscape() {
    return isLinux && isNetscapeJvm;
  }

  /**
   * Is this Java 1.2 or later on the OS/2 platform?
   */
  public static boolean isOs2Java12OrLater() {
    return (isOs2 && javaVersion >= MIN_JAVA_VERSION_1_2);
  }

  /**
   * Are we running on a Microsoft Windows platform?
   */
  public static boolean isWin32() {
    return isWindows;
  }

  /** Is this the OS/2 operating system? */
  public static boolean isOs2() {
    return isOs2;
  } // isOs2()

  /**
   * Is this either a null character, or the Unicode invalid character value 0xFFFF?
   *
   * @return True if the character is unmapped Unicode
   */
  public static final boolean isNullOrInvalidChar(char c) {
    return c == '\0' || c == '\uFFFF';
  }

  /**
   * Is this the Classic Mac OS operating system?
   */
  public static final boolean isMacOs() {
    return isMacOs;
  }

  /**
   * Returns the working alias found for the given primary encoding name.
   *
   * @return The working encoding name, or null if there is none.
   */
  public static final String getEncodingAlias(String javaEncodingName) {
    // The key must be a primary name, as in the ENCODING_ constants; an alias such as "UTF-8"
    // finds nothing. The map is empty until detectFeatures has run.
    return (String) encodingMap.get(javaEncodingName);
  }

  public static boolean isReservedDeviceName(String str) {
    // Outside Windows and OS/2 this returns false without touching str; on those two platforms str
    // must be non-null. The match ignores case: "lpt3" matches, while "LPT0" and "LPT10" do not.
    if (!isWindows && !isOs2) {
      return false;
    }

    // Is this str referring to the windows/os2 printer device?
    // PRN and LPT1 to LPT9 are reserved DOS device names.
    return (((str.equalsIgnoreCase("PRN"))
        || ((str.length() == 4) && (str.substring(0, 3)).equalsIgnoreCase("LPT")
            && (str.charAt(3) >= '1') && (str.charAt(3) <= '9'))));
  }

  /**
   * Is this Java 1.2 or later on Windows?
   */
  public static boolean hasClientFlagWindows() {
    return (javaVersion >= MIN_JAVA_VERSION_1_2 && isWindows);
  }

  /**
   * Is this Java 1.3 on Windows?
   */
  public static boolean isWindowsJava13Range() {
    return (javaVersion >= MIN_JAVA_VERSION_1_3 && javaVersion < MIN_JAVA_VERSION_1_4 && isWindows);
  }

  /**
   * Is this Java 1.4 or later on Windows, or a Microsoft JVM?
   */
  public static boolean isWindowsJava14Plus() {
    // && binds before ||, so a Microsoft JVM qualifies on any OS and any Java version.
    return (javaVersion >= MIN_JAVA_VERSION_1_4 && isWindows || isMicrosoftJvm);
  }

  /**
   * Is this Java 1.4 or earlier?
   */
  public static boolean isJavaUpTo14() {
    // The same inclusive bound applies: 140 qualifies, 141 ("1.4.1") does not.
    return (javaVersion <= MIN_JAVA_VERSION_1_4);
  }

} // ClientFlags
