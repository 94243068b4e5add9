/*
 * Detects the host operating system, the JVM vendor and version, the browser host, and whether
 * optional Java classes and methods are present, then keeps each answer in a static flag that the
 * many static predicates below read. detectPlatform reads system properties, falling back to a
 * fixed marker string when a property is absent or cannot be read. It sets the OS and vendor flags
 * and the browser versions, then calls detectCapabilities, which probes classes and methods
 * through reflector and fills the encoding cache. Java and OS versions are compared as integers
 * built by parseVersionInt, so "1.4.2" becomes 142, while the SSL and Twi probes run lazily on
 * their first query. detectPlatform must run before any predicate is read, because until then
 * every flag holds its default false or zero.
 */
package com.pelvaro.client;

import com.pelvaro.client.util.EmptyArgs;
import com.pelvaro.client.util.ReflectorFactory;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

public class PlatformInfo
{
	/**
	 * Shared reflection helper obtained once; every hasClass, findClass, hasMethod and getMethod
	 * probe in this class goes through it.
	 */
	private static final EmptyArgs reflector = ReflectorFactory.getReflector();

	/**
	 * Default returned for absent or unreadable properties. It matches none of the OS names or
	 * vendor prefixes tested in detectPlatform, contains no "MSIE" and does not start with
	 * "Mozilla", so a missing property leaves every related flag false and the browser versions at
	 * zero.
	 */
	private static final String invalidJvmMessage = "Citrix's invalid JVM";
	/**
	 * Empty arrays reused for reflective lookups and calls of methods that take no parameters.
	 */
	private static Class[] noParamTypes = new Class[]{}; 
	private static Object[] noArgs = new Object[]{};
	/**
	 * Version thresholds in the parseVersionInt encoding (major times 100, plus minor times 10,
	 * plus micro), so 120 is "1.2.0" and 150 is "1.5.0".
	 */
	private static int java12Version = 120;		
	private static int java13Version = 130;
	private static int java14Version = 140;
	private static int java15Version = 150;

	public static final String ENCODING_UNICODE_LITTLE_UNMARKED = "UnicodeLittleUnmarked";
	public static final String ENCODING_UTF8 = "UTF8";
	public static final String ENCODING_CP1252 = "Cp1252";
	public static final String ENCODING_CP437 = "Cp437";
	public static final String ENCODING_ASCII = "ASCII";
	public static final String ENCODING_SJIS = "SJIS";
	public static final String ENCODING_MS932 = "MS932";
	public static final String ENCODING_LATIN1 = "Latin1";
	public static final String ENCODING_EUC_JP = "EUC_JP";
	
	// If the first string cannot be found, try the rest of the strings as aliases. 
	// The first alias is assumed best. 
	private static final String[][] encodingAliases = {
		{ ENCODING_UNICODE_LITTLE_UNMARKED, "x-utf-16le", "UnicodeLittle" },
		{ ENCODING_UTF8, "unicode-1-1-utf-8" , "UTF-8" },
		{ ENCODING_CP1252, "windows-1252", ENCODING_LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1" },
		{ ENCODING_CP437, "ibm437", "ibm-437", "437", ENCODING_ASCII, "us-ascii", "Default" },
		{ ENCODING_ASCII, "us-ascii", "Default", "8859_1" },
		{ ENCODING_LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1" },
		{ ENCODING_SJIS, "MS932", "JISAutoDetect" },
		{ ENCODING_MS932, "SJIS", "JISAutoDetect" },
		{ ENCODING_EUC_JP, "EUCJIS" }
	};
	/**
	 * Zero means no MSIE marker was found; see detectMsieVersion for the 0.1 value.
	 */
	private static double msieVersion = 0.0;
	private static double browserVersion = 0.0;
	private static String osName;
	private static String javaVendor;
	private static int javaVersion;
	private static boolean windows = false;
	private static boolean aix = false;
	private static boolean os2 = false;
	private static boolean linux = false;
	private static boolean macOsX = false;
	private static boolean solaris = false;
	private static boolean hpUx = false;
	private static boolean digitalUnix = false;
	private static boolean windows9x = false;
	private static boolean windowsNt4 = false;
	private static boolean windows2000 = false;
	private static boolean windowsXp = false;
	private static boolean windows2003 = false;
	private static boolean windowsNewer = false;
	private static boolean macOsX103 = false;
	private static boolean microsoftJvm = false;
	private static boolean ibmJvm = false;
	private static boolean appleJvm = false;
	private static boolean flagP = false;
	private static boolean flagQ = false;
	private static boolean flagR = false;
	private static boolean flagS = false;
	private static boolean activeXScripting = false;
	private static boolean ojiPlugin = false;
	
	// Platform abilities.
	private static boolean unixFileSeparator = false;
	private static boolean hasJavaSound = false;
	private static boolean hasSunAudio = false;
	private static boolean hasCursorSupport = false;
	private static boolean hasSsl = false;
	/**
	 * Guard so that detectSsl runs only on the first hasSslSupport call; twiChecked below does the
	 * same for detectTwi.
	 */
	private static boolean sslChecked = false;
	private static boolean hasTwi = false;
	private static boolean twiChecked = false;
	private static boolean hasDialogOwner = false;
	private static boolean hasMouseWheelEvent = false;
	private static boolean hasKeyLocation = false;
	private static boolean hasSwing = false;
	private static boolean hasFrameSetState = false;
	private static boolean hasUndecorated = false;
	private static boolean hasTimer = false;
	private static boolean hasSoftReference = false;
	private static boolean hasImageIo = false;
	private static boolean hasBufferedImage = false;
	private static boolean hasPrintService = false;
	private static boolean hasKeyStore = false;
	private static boolean hasFileOps = false;

	/**
	 * Maps the first name of each encodingAliases row to the first name in that row that
	 * round-trips. It is filled by loadEncodings and read by getEncodingAlias, and a row with no
	 * working name gets no entry.
	 */
	private static Hashtable encodingCache = new Hashtable(
		encodingAliases.length);

	private PlatformInfo()
	{
		// Empty private constructor to prevent instantiation.
	}

	/**
	 * Sets msieVersion to the number after "MSIE" in http.agent, e.g. "MSIE 6.0;" gives 6.0, and
	 * to 0 if "MSIE" is absent, or to 0.1 for the ActiveX host, so activeXScripting is set for
	 * that host.
	 */
	private static void detectMsieVersion()
	{
		// Reset on every call, so a repeated call recomputes the value from scratch.
		msieVersion = 0.0;
		if (getSystemProperty2("browser").equalsIgnoreCase("ActiveX Scripting Host"))
			msieVersion = 0.1;

		// For an agent such as "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)", startIndex
		// points at "MSIE", endIndex at the next ";", and moving to the space gives the substring
		// " 6.0", which is trimmed and parsed to 6.0. An agent containing "MSIE" overrides the 0.1
		// set above.
		String agent = getSystemProperty2("http.agent");
		int startIndex = agent.indexOf("MSIE");
		if (startIndex >= 0)
		{
			int endIndex = agent.indexOf(";", startIndex);
			startIndex = agent.indexOf(" ", startIndex);
			msieVersion = parseNumber(agent.substring(startIndex, endIndex).trim());
		}
	}

	private static void detectNetscapeVersion()
	{
		if (getSystemProperty2("browser").indexOf("Netscape") >= 0)
		{
			// browser.version defaults to "0.0", which parses to 0.0 when the property is absent.
			browserVersion = parseNumber(getSystemProperty2("browser.version", "0.0"));
		}
		else
		{
			String agent = getSystemProperty2("http.agent");
			// Without "Netscape" in the browser property, the agent decides: a Mozilla agent
			// without "compatible" counts as 6.0, while agents such as "Mozilla/4.0 (compatible;
			// ...)" give 0.0. The marker returned for an absent agent fails the Mozilla test and
			// also gives 0.0.
			if (StringUtils.isEmpty(agent) == false)
			{
				if (agent.startsWith("Mozilla") && !(agent.indexOf("compatible") >= 0))
				{
					browserVersion = 6.0;
				}
				else
				{
					browserVersion = 0.0;
				}
			}
			else
			{
				browserVersion = 0.0;
			}
		}
	}

	/**
	 * Find the value for the specified system property. Any exceptions thrown
	 * are silently discarded and the default returned.
	 */
	public static String getSystemProperty(String name)
	{
		return getSystemProperty(name, invalidJvmMessage);
	}

	/**
	 * Find the value for the specified system property. Any exceptions thrown
	 * are silently discarded and the default returned.
	 */
	public static String getSystemProperty(String name, String defaultValue)
	{
		String value = defaultValue;
		try
		{
			// The two-argument getProperty returns defaultValue when the property is absent, and a
			// SecurityException leaves value at defaultValue as well.
			value = System.getProperty(name, defaultValue);
		}
		catch (SecurityException ex)
		{
			// ignore
		}

		return value;
	}

	/**
	 * Used internally when getting the system property.
	 */
	private static String getSystemProperty2(String name)
	{
		// Behaves exactly like the public getSystemProperty pair; the detection code reads
		// properties only through these two methods.
		return getSystemProperty2(name, invalidJvmMessage);
	}

	/**
	 * Used internally when getting the system property.
	 */
	private static String getSystemProperty2(String name, String defaultValue)
	{
		String value = defaultValue;
		try
		{
			value = System.getProperty(name, defaultValue);
		}
		catch (SecurityException ex)
		{
			// ignore
		}

		return value;
	}

	public static final void detectPlatform()
	{
		

		javaVendor = getSystemProperty2("java.vendor");
		// "1.4.2_05" splits into "1", "4" and "2_05"; parseNumber stops at the underscore, giving
		// 100 + 40 + 2 = 142. A missing property becomes "0.0", which gives 0.
		javaVersion = parseVersionInt(getSystemProperty2("java.version", "0.0"));


		// ** OS Special Cases **
		osName = getSystemProperty2("os.name");
		// OS versions usually have one dot, so the scaled-float path applies: "5.1" gives 510 and
		// "6.1" gives 610.
		int version = parseVersionInt(getSystemProperty2("os.version", "0.0"));

		// The OS and vendor flags below are only ever set to true and never cleared, so a later
		// call cannot undo an earlier match.
		if (osName.startsWith("Windows"))
		{
			windows = true;
			if (osName.equals("Windows 95") || osName.equals("Windows 98"))
			{
				windows9x = true;
			}
			else if (osName.startsWith("Windows NT"))
			{
				// Bands: 400 to 499 sets NT 4, 500 to 509 sets 2000, 510 to 519 sets XP, exactly
				// 520 sets 2003, and anything above 520, such as 600 or 610, sets windowsNewer. A
				// version below 400 sets no sub-flag.
				if (version >= 400 && version < 500)
				{
					windowsNt4 = true;
				}
				else if (version >= 500 && version < 510)
				{
					windows2000 = true;
				}
				else if (version >= 510 && version < 520)
				{
					windowsXp = true;
				}
				else if (version == 520)
				{
					windows2003 = true;
				}
				else if (version > 520)
				{
					windowsNewer = true;
				}
			}
			else if (osName.startsWith("Windows 2000"))
			{
				windows2000 = true;
			}
			else if (osName.startsWith("Windows 2003"))
			{
				windows2003 = true;
			} 
			else if (osName.startsWith("Windows XP")) 
			{
				if (version >= 510 && version < 520)
				{
					windowsXp = true;
				}
				else if (version == 520)
				{
					windows2003 = true;
				}
				else if (version > 520)
				{
					windowsNewer = true;
				}
			}
		}
		if (osName.equals("OS/2"))
		{
			os2 = true;
		}
		if (osName.equals("AIX"))
		{
			aix = true;
		}
		if (osName.equals("Linux"))
		{
			linux = true;
		}
		if (osName.equals("Mac OS X"))
		{
			macOsX = true;
			// A three-part version uses the integer path: "10.3.9" gives 1000 + 30 + 9 = 1039 and
			// passes, while "10.2.8" gives 1028 and fails.
			if (version >= 1030)
			{
				macOsX103 = true;
			}
		}
		if (osName.equals("Solaris") || osName.equals("SunOS"))
		{
			solaris = true;
		}
		if (osName.equals("HP-UX"))
		{
			hpUx = true;
		}
		if (osName.equals("Compaq's Digital Unix") || osName.equals("OSF1"))
		{
			digitalUnix = true;
		}

		// ** Java VM special cases **
		if (javaVendor.equals("IBM Corporation"))
		{
			ibmJvm = true;
		}
		if (javaVendor.startsWith("Microsoft"))
		{
			microsoftJvm = true;
		}
		if (javaVendor.startsWith("Apple Computer"))
		{
			appleJvm = true;
		}

		// msie version
		detectMsieVersion();
		// Any parsed MSIE version, not only the 0.1 value, sets activeXScripting.
		if (msieVersion > 0.0)
		{
			activeXScripting = true;
		}
		detectNetscapeVersion();
		if (macOsX)
		{
			// A null default makes an absent property detectable, so ojiPlugin is true only when
			// netscape.oji.plugin.home is set and readable.
			ojiPlugin = (getSystemProperty2("netscape.oji.plugin.home", null) != null);
		}

		// Must run last, because the capability probes read the OS, vendor and Java version flags
		// set above.
		detectCapabilities();
	}

	/**
	 * Parses the first number it can find with US formatting, so "." is always the decimal point
	 * whatever the default locale is. When a parse fails, it jumps just past the next "." at or
	 * after the current index, or one character ahead if there is none, and retries until a parse
	 * succeeds or the end is reached. For "v1.2", the jump lands after the dot and 2.0 is
	 * returned; "6.0abc" gives 6.0; "" or text without digits gives 0.
	 */
	private static final float parseNumber(String s)
	{
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		ParsePosition pp = new ParsePosition(0);

		int startPos = pp.getIndex();
		Number number = null;
		do
		{
			number = nf.parse(s, pp);
			if (number == null)
			{
				int nextDecimal = s.indexOf(".", startPos);
				if (nextDecimal >= 0)
				{
					pp.setIndex(nextDecimal + 1);
				}
				else
				{
					pp.setIndex(startPos + 1);
				}
				startPos = pp.getIndex();
			}
		} while (number == null && startPos < s.length());
		if (number == null)
		{
			return (float) 0.0;
		}
		return number.floatValue();
	}

	private static final int parseVersionInt(String s)
	{
		// With no dot or only one dot, the whole string is parsed as a decimal and scaled by 100.
		// Math.round turns a float product slightly off a whole number into the intended integer,
		// so "1.5" gives 150 and "9" gives 900.
		int index1 = s.indexOf('.');
		if (index1 < 0)
		{
			return Math.round(parseNumber(s) * 100);
		}

		int index2 = s.indexOf('.', index1 + 1);
		if (index2 < 0)
		{
			return Math.round(parseNumber(s) * 100);
		}

		// Only strings with at least two dots reach here; micro is everything after the second
		// dot. Each part is truncated to an int, so "11.0.2" gives 1100 + 0 + 2 = 1102.
		String major = s.substring(0, index1);
		String minor = s.substring(index1 + 1, index2);
		String micro = s.substring(index2 + 1);
		return ((int) parseNumber(major) * 100) + ((int) parseNumber(minor) * 10)
			+ ((int) parseNumber(micro));
	}

	/**
	 * Public, but it reads flags that detectPlatform sets; called on its own first, every platform
	 * guard sees false and javaVersion 0.
	 */
	public static final void detectCapabilities()
	{
		// Forward-slash paths usable (Unix, or Windows)?
		if (File.separatorChar == '/' || windows == true)
		{
			// Windows also accepts "/" in paths, so it counts alongside systems whose separator is
			// "/".
			unixFileSeparator = true;
		}

		// Sound support is not probed on IBM AIX or Digital Unix.
		if (!isIbmAixOrDigitalUnix())
		{
			// Skipped for those hosts, which leaves hasJavaSound and hasSunAudio false.
			detectSoundSupport();
		}

		detectCursorSupport();

		loadEncodings();

		// From here on, every probe except detectDialogOwner returns early when microsoftJvm is
		// set, leaving its flag false.
		detectFrameMethods();

		detectTimer();

		detectSoftReference();

		detectDialogOwner();

		detectMouseWheel();

		detectSwing();

		detectImageIo();

		detectBufferedImage();

		detectPrintService();

		detectKeyStore();

		detectFileOps();
	}

	private static final void detectKeyStore()
	{
		if (microsoftJvm)
		{
			return;
		}

		// Both classes must be reported present; if either is missing, hasKeyStore stays false.
		hasKeyStore = reflector.hasClass("java.security.KeyStore")
			&& reflector.hasClass("java.security.cert.Certificate");
	}

	/**
	 * Detect what type of sound support exists. "Normally" use javax.sound ... otherwise
	 * will use sun.audio.
	 */
	private static final void detectSoundSupport()
	{
		// javax.sound is skipped on the Microsoft JVM and on Linux up to Java 1.4;
		// sun.audio is only used when sun.audio.AudioSecurity is absent.
		if (microsoftJvm || isLinuxUpTo14())
		{
			hasJavaSound = false;
		}
		else
		{
			// The presence of SourceDataLine alone decides hasJavaSound; sun.audio is examined
			// below only as a fallback.
			hasJavaSound = reflector.hasClass("javax.sound.sampled.SourceDataLine");
		}

		if (!hasJavaSound)
		{
			// sun.audio is accepted only when AudioPlayer is present and AudioSecurity is not, so
			// a JVM with both classes gets neither sound flag.
			hasSunAudio = reflector.hasClass("sun.audio.AudioPlayer")
				&& !reflector.hasClass("sun.audio.AudioSecurity");
		}
	}

	private static final void detectCursorSupport()
	{
		try
		{
			// Toolkit is looked up reflectively; a null lookup result means no cursor support.
			Class toolkit = reflector.findClass("java.awt.Toolkit");
			if (toolkit == null)
			{
				hasCursorSupport = false;
				return;
			}

			// Cursor support is not used on Mac OS X.
			if (macOsX)
			{
				hasCursorSupport = false;
				return;
			}
			// Obtained after the Mac OS X check, so the default toolkit is never requested here on
			// that platform.
			Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
			Method getMaximumCursorColors = reflector.getMethod(toolkit,
				"getMaximumCursorColors", noParamTypes);
			// Method.invoke boxes the int result as an Integer; a result of zero colours clears
			// the flag.
			hasCursorSupport = ((Integer) getMaximumCursorColors.invoke(
				defaultToolkit, noArgs)).intValue() > 0;

			Class[] bestCursorSizeTypes = new Class[]{int.class,
				int.class};
			Method getBestCursorSize = reflector.getMethod(toolkit,
				"getBestCursorSize", bestCursorSizeTypes);
			// Asks for a 32 by 32 cursor; if getBestCursorSize reports a smaller width or height,
			// the &= clears the flag.
			Integer tempInteger = new Integer(32);
			Object[] bestCursorSizeArgs = new Object[]{tempInteger,
				tempInteger};
			Dimension cursorSize = (Dimension) getBestCursorSize.invoke(
				defaultToolkit, bestCursorSizeArgs);

			// Require at least 32x32 cursors.
			hasCursorSupport &= (cursorSize.width >= 32 && cursorSize.height >= 32);
		}
		catch (NoSuchMethodException e)
		{
			// Every reflective failure, including an exception thrown inside the toolkit method
			// and wrapped by invoke, ends with no cursor support.
			hasCursorSupport = false;
		}
		catch (ClassCastException e)
		{
			hasCursorSupport = false;
		}
		catch (IllegalAccessException e)
		{
			hasCursorSupport = false;
		}
		catch (InvocationTargetException e)
		{
			hasCursorSupport = false;
		}
	}

	/**
	 * Load aliases. Caches the first working alias for each encoding.
	 */
	private static final void loadEncodings()
	{
		// The first names of the rows are all distinct, so each put adds a new key rather than
		// replacing an earlier one.
		for (int i = 0; i < encodingAliases.length; i++)
		{
			String alias = null;
			try
			{
				// findWorkingEncoding catches only Exception, so an Error such as
				// NoClassDefFoundError reaches this point and drops just this row.
				alias = findWorkingEncoding(encodingAliases[i]);
			}
			catch (NoClassDefFoundError e)
			{
				// encoding support unavailable; skip this encoding
			}

			// Hashtable rejects null values, so a row with no working name is left out of the
			// cache instead of being stored.
			if (alias != null)
			{
				encodingCache.put(encodingAliases[i][0], alias);
			}
			else
			{
				getSystemProperty("file.encoding", encodingAliases[i][0]);
			}
		}
	}

	/**
	 * Find the alias that maps to a character encoding. 
	 */
	public static final String findWorkingEncoding(String[] aliases)
	{
		// Round-trip test string.
		String diagString = "ICA";
	
		// Tries the names in array order, including the first, so a row whose first name works
		// returns that name. A name is accepted only when encoding "ICA" and decoding it back
		// gives the same string, and an unsupported name throws UnsupportedEncodingException,
		// which is caught below. An empty array, or one in which no name round-trips, returns
		// null.
		for (int i = 0; i < aliases.length; i++)
		{
			try
			{
				String alias = aliases[i];
				byte[] bytes = diagString.getBytes(alias);
				String newString = new String(bytes, alias);
				if (diagString.equals(newString) == false)
				{
					// No exception, but original string and new string don't match.
					continue;
				}
				return alias;
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	/**
	 * hasSsl requires both named classes; when either is missing, the native library class alone
	 * is enough.
	 */
	private static final void detectSsl()
	{
		// Check for the bundled SSL classes, else for the native SSL library.
		hasSsl = reflector.hasClass("com.pelvaro.sdk.security.ssl.ConnectionModel") 
				&& reflector.hasClass("com.rsa.b.fw");
		if (!hasSsl)
		{
			hasSsl = reflector.hasClass("com.pelvaro.sdk.security.sslsdk.SSLNativeLibrary");
		}
	}

	private static final void detectTwi()
	{
		// Mac OS X before 10.3 with Java below 1.5, or OS/2 with Java below 1.3, is ruled out
		// without any lookup; elsewhere the Twi channel class must be present.
		if (((macOsX && !macOsX103 && javaVersion < java15Version) || (os2 && javaVersion < java13Version)))
		{
			hasTwi = false;
		}
		else
		{
			hasTwi = reflector
				.hasClass("com.pelvaro.client.module.vd.twi.impl.TwiSeamlessChannel");
		}
	}

	private static final void detectDialogOwner()
	{
		Class dialog = reflector.findClass("java.awt.Dialog");
		// Looks for a Dialog constructor that takes another Dialog; hasDialogOwner is true only
		// when findConstructor returns non-null.
		Constructor constructor = reflector.findConstructor(dialog, new Class[]{dialog});
		hasDialogOwner = (constructor != null);
	}

	private static final void detectMouseWheel()
	{
		// Java below 1.4, for example "1.3.1" (131), skips both probes, so hasMouseWheelSupport
		// stays false.
		if (microsoftJvm || javaVersion < java14Version)
		{
			return;
		}

		hasMouseWheelEvent = reflector.hasClass("java.awt.event.MouseWheelEvent");
		// hasMouseWheelSupport needs both this KeyEvent.getKeyLocation check and the
		// MouseWheelEvent class.
		hasKeyLocation = reflector.hasMethodByName("java.awt.event.KeyEvent",
			"getKeyLocation", noParamTypes);
	}

	private static final void detectSwing()
	{
		if (microsoftJvm)
		{
			return;
		}

		hasSwing = reflector.hasClass("javax.swing.JButton");
	}

	private static final void detectImageIo()
	{
		if (microsoftJvm)
		{
			return;
		}

		hasImageIo = reflector.hasClass("javax.imageio.ImageIO");
	}

	private static final void detectBufferedImage()
	{
		if (microsoftJvm)
		{
			return;
		}

		hasBufferedImage = reflector.hasClass("java.awt.image.BufferedImage");
	}

	private static final void detectPrintService()
	{
		if (microsoftJvm)
		{
			return;
		}
		// Print services are not used on Mac OS X.
		hasPrintService = reflector.hasClass("javax.print.PrintServiceLookup") && !macOsX;
	}

	private static final void detectFrameMethods()
	{
		if (microsoftJvm)
		{
			return;
		}

		Class frameClass = reflector.findClass("java.awt.Frame");
		// setState(int) and setUndecorated(boolean) are probed separately, so either flag can be
		// true without the other.
		hasFrameSetState = reflector.hasMethod(frameClass, "setState", new Class[]{int.class});
		hasUndecorated = reflector.hasMethod(frameClass, "setUndecorated",
			new Class[]{boolean.class});
	}

	private static final void detectTimer()
	{
		if (microsoftJvm)
		{
			return;
		}

		hasTimer = reflector.hasClass("java.util.Timer");
	}

	private static final void detectSoftReference()
	{
		if (microsoftJvm)
		{
			return;
		}

		hasSoftReference = reflector.hasClass("java.lang.ref.SoftReference");
	}

	private static final void detectFileOps()
	{
		if (microsoftJvm)
		{
			return;
		}

		Class file = reflector.findClass("java.io.File");
		Class fileNameFilter = reflector.findClass("java.io.FilenameFilter");

		Class[] classes = new Class[]{long.class};
		// Looked up by class name with its long parameter.
		hasFileOps = reflector.hasMethodByName("java.io.RandomAccessFile", "setLength", classes);

		// Each later check is combined with &=, so hasFileOps ends true only when
		// RandomAccessFile.setLength(long), File.listFiles(FilenameFilter), isHidden,
		// createNewFile and setReadOnly are all reported present; once false, it stays false.
		classes = new Class[]{fileNameFilter};
		hasFileOps &= reflector.hasMethod(file, "listFiles", classes);

		classes = noParamTypes;

		hasFileOps &= reflector.hasMethod(file, "isHidden", classes);
		hasFileOps &= reflector.hasMethod(file, "createNewFile", classes);
		hasFileOps &= reflector.hasMethod(file, "setReadOnly", classes);
	}

	/**
	 * Microsoft virtual machine.
	 */
	public static final boolean isMicrosoftJvm()
	{
		return microsoftJvm;
	}

	public static final double getBrowserVersion()
	{
		return browserVersion;
	}

	public static final boolean isWindows()
	{
		return windows;
	}

	public static final boolean isWindows2000()
	{
		return windows2000;
	}

	public static final boolean isWindowsXp()
	{
		return windowsXp;
	}

	public static final boolean isWindows2003()
	{
		return windows2003;
	}

	public static final boolean isWindowsNt51()
	{
		return windowsXp;
	}

	public static final boolean hasProxyHandler()
	{
		// Not cached: each call repeats the reflective getProxyInfo(URL) lookups on the two
		// plug-in classes, unless microsoftJvm short-circuits them.
		return microsoftJvm || hasProtocolProxyHandler() || hasPluginProxyManager();
	}

	private static boolean hasProtocolProxyHandler()
	{
		Class[] classes = new Class[]{reflector.findClass("java.net.URL")};
		return reflector.hasMethodByName("sun.plugin.protocol.ProxyHandler", "getProxyInfo", classes);
	}

	private static boolean hasPluginProxyManager()
	{
		Class[] classes = new Class[]{reflector.findClass("java.net.URL")};
		return reflector.hasMethodByName("sun.plugin.net.proxy.PluginProxyManager", "getProxyInfo",
			classes);
	}

	public static final boolean hasJavaSound()
	{
		return hasJavaSound;
	}
	

	public static final boolean hasKeyStoreSupport()
	{
		return hasKeyStore;
	}

	public static final boolean hasSunAudioSupport()
	{
		return hasSunAudio;
	}

	public static final boolean hasCursorSupportFlag()
	{
		return hasCursorSupport;
	}

	/*
	 * Detected lazily on first use.
	 */
	public static final boolean hasSslSupport()
	{
		// sslChecked is set after detectSsl returns, so the probe runs on the first call only and
		// later calls reuse hasSsl.
		if (!sslChecked)
		{
			detectSsl();
			sslChecked = true;
		}
		return hasSsl;
	}

	/*
	 * Detected lazily on first use.
	 */
	public static final boolean hasTwiSupport()
	{
		// The cached answer depends on macOsX, os2 and javaVersion. A first call made before
		// detectPlatform would compute it without the platform exclusions and keep that result.
		if (!twiChecked)
		{
			detectTwi();
			twiChecked = true;
		}

		return hasTwi;
	}

	public static final boolean hasDialogOwnerSupport()
	{
		return hasDialogOwner;
	}

	public static final boolean hasMouseWheelSupport()
	{
		return (hasMouseWheelEvent && hasKeyLocation);
	}

	public static final boolean hasSwingSupport()
	{
		return hasSwing;
	}

	public static final boolean hasUndecoratedSupport()
	{
		return hasUndecorated;
	}

	public static final boolean hasFrameSetStateSupport()
	{
		return hasFrameSetState;
	}

	public static final boolean hasTimerSupport()
	{
		return hasTimer;
	}

	public static final boolean hasSoftReferenceSupport()
	{
		return hasSoftReference;
	}

	public static final boolean hasFileOpsSupport()
	{
		return hasFileOps;
	}

	public static final boolean isJava12OrLaterNotMac()
	{
		// Requires javaVersion of at least 120 outside Mac OS X; an unreadable java.version parses
		// to 0 and fails.
		return javaVersion >= java12Version && !macOsX;
	}	
	
	public static final boolean hasImageIoSupport()
	{
		return hasImageIo;
	}

	public static final boolean hasBufferedImageSupport()
	{
		return hasBufferedImage;
	}

	public static final boolean hasPrintServiceSupport()
	{
		return hasPrintService;
	}

	public static final boolean isJava13Range()
	{
		// Covers 130 through 139, so "1.3.1" (131) is included and "1.4.0" (140) is not.
		return javaVersion >= java13Version && javaVersion < java14Version;
	}

	public static final boolean isJava14OrLater()
	{
		return javaVersion >= java14Version;
	}

	public static final boolean isUnixFileSeparator()
	{
		return unixFileSeparator;
	}

	public static final boolean isUnixLike()
	{
		// True for every host that is not Windows, Mac OS X or OS/2, including an unrecognised or
		// unreadable os.name.
		return (!windows && !macOsX && !os2);
	}

	public static final boolean isOs2()
	{
		return os2;
	}

	public static final boolean isSupportedByClient()
	{
		// Returns whatever LocaleManager.isJapanese reports.
		if (LocaleManager.isJapanese())
		{
			return true;
		}
		return false;
	}

	public static final boolean isWindowsNewer()
	{
		// Covers Windows 2000, Windows 2003 and NT versions above 520; XP and NT 4 are not
		// included.
		return (windows2000 || windows2003 || windowsNewer);
	}

	public static final boolean isAppleJvm()
	{
		return appleJvm;
	}

	public static final boolean isLegacyPlatform()
	{
		// For example, Linux with "1.3.1" (131) is legacy and Linux with "1.4.2" (142) is not,
		// while HP-UX is legacy with any Java version.
		return (
			hpUx
				|| (os2 && javaVersion < java13Version)
				|| ((macOsX || linux)
					&& javaVersion >= java12Version
					&& javaVersion < java14Version));
	}

	public static final boolean isActiveXScripting()
	{
		return activeXScripting;
	}

	public static final boolean isMicrosoftOrIbmOs2()
	{
		// OS/2 counts only together with ibmJvm, while microsoftJvm counts on any OS.
		return (microsoftJvm || (ibmJvm && os2));
	}

	public static final boolean isIbmAixOrDigitalUnix()
	{
		// This same test also decides whether detectCapabilities probes sound support.
		return (ibmJvm && aix) || digitalUnix;
	}

	public static final boolean isNetscape6Capable()
	{
		// A browserVersion of 6.0 or more comes from the browser.version property or from a
		// Mozilla agent without "compatible".
		return (browserVersion >= 6.0 && javaVersion >= java12Version && isUnixLike());
	}

	public static final boolean isMacOsWithoutOji()
	{
		// ojiPlugin is computed only on Mac OS X, from the netscape.oji.plugin.home property.
		return macOsX && !ojiPlugin;
	}

	public static final boolean isAppleJvmNotMac()
	{
		return appleJvm && !macOsX;
	}

	public static boolean isApplicationFont(Font font)
	{
		// Only relevant on an Apple JVM outside Mac OS X.
		if (!isAppleJvmNotMac())
		{
			return false;
		}

		// The null test comes first, so a null font returns false instead of reaching getName.
		if (font == null || !"Application".equals(font.getName()))
		{
			return false;
		}
		return true;
	}

	public static boolean isMacOs()
	{
		return macOsX;
	}

	public static boolean isMacOsAndClient()
	{
		// Adds the LocaleManager.isJapanese result to the isMacOsWithoutOji test.
		return (macOsX && !ojiPlugin && isSupportedByClient());
	}

	public static boolean isLinuxJava12To14()
	{
		// Half-open range: 120 through 139 pass, and "1.4.2" (142) fails.
		return (linux && javaVersion >= java12Version && javaVersion < java14Version);
	}

	/**
	 * Linux with Java 1.4 or earlier.
	 */
	public static final boolean isLinuxUpTo14()
	{
		// Includes 140: "1.4" or "1.4.0" gives 140 and passes, but "1.4.2" gives 142 and fails.
		return (linux && javaVersion <= java14Version);
	}

	public static final boolean isWindowsHost()
	{
		return windows;
	}

	public static final boolean isLinuxOrHpUx()
	{
		return (linux || hpUx);
	}

	public static final boolean isUnixNonWindows12()
	{
		return (isUnixLike() && javaVersion >= java12Version);
	}

	public static boolean isLinuxJava6OrMac()
	{
		// browserVersion matters here only on Linux; Mac OS X passes regardless.
		return (linux && browserVersion >= 6.0) || macOsX;
	}

	public static boolean isSolarisOrMac()
	{
		return (solaris || macOsX);
	}

	public static boolean isSolaris()
	{
		return solaris;
	}

	public static boolean isMacPlatform()
	{
		return (macOsX);
	}

	public static boolean isWindowsOrLegacy()
	{
		// Linux counts only below 140, while Windows and OS/2 count with any Java version.
		return (windows || (linux && javaVersion < java14Version) || os2);
	}

	public static boolean isOs2Java12Plus()
	{
		return (os2 && javaVersion >= java12Version);
	}

	public static boolean isWindowsOs()
	{
		return (windows);
	}

	public static boolean isOs2Host()
	{
		return os2;
	}

	public static final boolean isNullOrMaxChar(char chr)
	{
		// Tests only for U+0000 and U+FFFF.
		if (chr == (char) 0x0000 || chr == (char) 0xFFFF)
		{
			return true;
		}
		return false;
	}

	/**
	 * Get the working alias cached for the encoding, or null if none was found.
	 */
	public static final String getEncodingAlias(String encoding)
	{
		// Returns null for a row whose names all failed or for a name that heads no row;
		// Hashtable.get throws NullPointerException for a null key.
		return (String) encodingCache.get(encoding);
	}

	/**
	 * PRN and LPT1 to LPT9 are reserved device names on Windows and OS/2.
	 */
	public static boolean isReservedDeviceName(String name)
	{
		// On any other host, returns false without touching name.
		if (windows || os2)
		{
			if (name.equalsIgnoreCase("PRN"))
			{
				return true;
			}
			// The length test runs first, so substring and charAt stay in range: "lpt3" matches,
			// but "LPT0" and "LPT10" do not.
			if (name.length() == 4
				&& name.substring(0, 3).equalsIgnoreCase("LPT")
				&& name.charAt(3) >= '1'
				&& name.charAt(3) <= '9')
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isWindowsOrOs2()
	{
		return (windows || os2);
	}

	public static boolean isWindowsJava12()
	{
		return (javaVersion >= java12Version && windows);
	}

	public static boolean isWindowsJava13()
	{
		return (javaVersion >= java13Version && javaVersion < java14Version && windows);
	}

	public static boolean isWindowsJava14OrMs()
	{
		// microsoftJvm counts regardless of OS or Java version.
		return (javaVersion >= java14Version && windows) || microsoftJvm;
	}

	public static boolean isJavaAtMost14()
	{
		// 140 passes, but "1.4.2" (142) does not.
		return javaVersion <= java14Version;
	}
	
	public static final boolean isMsOrOs2()
	{
		return (microsoftJvm || os2);
	}

	public static final boolean isMacOsX()
	{
		return macOsX;
	}
	
	public static final boolean isOldMicrosoftJvm()
	{
	    // If the build number cannot be read, isJvmBuildAbove3234 returns false, so any
	    // microsoftJvm host then counts as old.
	    return microsoftJvm && !isJvmBuildAbove3234();
	}
		
	private static final boolean isJvmBuildAbove3234()
	{
	    try
	    {
	        // Any exception along the way, such as a failed invoke or a missing or non-numeric
	        // BuildIncrement that makes parseInt throw NumberFormatException, ends in the catch
	        // and returns false.
	        Class managerClass = reflector.findClass("com.ms.util.SystemVersionManager");
	        Method vmversion = reflector.getMethod(managerClass, "getVMVersion", noParamTypes);
	        int buildIncrement = Integer.parseInt(
	        	((Properties) vmversion.invoke(null, noArgs)).getProperty("BuildIncrement"));
	        if (buildIncrement > 3234)
	        {
	            return true;
	        }
	        return false;
	    }
	    catch (Exception ignore)
	    {
	        // do nothing
	    }

	    return false;
	}

	public static final boolean isMacOsHost()
	{
		return macOsX;
	}

	public static final boolean isMacOsPlatformFlag()
	{
		return macOsX;
	}

	/**
	 * Whether the Java communications API (javax.comm), which the COM port driver needs, is in
	 * this JVM.
	 */
	public static final boolean isCommApi()
	{
		try
		{
			// Class.forName loads and initialises the class; the ClassNotFoundException thrown
			// when it is absent is caught and gives false.
			Class.forName("javax.comm.CommPortIdentifier");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isOtherPlatform()
	{
		// The same test as isUnixLike.
		return !windows && !macOsX && !os2;
	}

	public static boolean isWindowsJava142To15()
	{
		// 142 is "1.4.2" in the parseVersionInt encoding, so "1.4.2_05" passes, while "1.4.1"
		// (141) and "1.5.0" (150) fail.
		return windows && javaVersion >= 142 && javaVersion < java15Version;
	}
}
