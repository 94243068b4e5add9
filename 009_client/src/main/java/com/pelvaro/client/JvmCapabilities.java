/*
 * Probes the running JVM and caches the results in static flags that the rest of the client reads
 * through boolean getters. detectPlatform must run first: it reads java.vendor, java.version,
 * os.name and os.version, sets the OS, Windows-release and JVM-vendor flags, derives browser
 * versions, and then calls detectCapabilities. That method probes for optional classes and methods
 * through the reflection helper, skipping several probes on a Microsoft JVM, and fills
 * encodingMap. Getters never re-check, so before detection they return false or zero; only
 * hasSslSupport probes lazily on its first call.
 */
package com.pelvaro.client;

import com.pelvaro.client.util.ReflectionHelper;
import com.pelvaro.client.util.ReflectionHelperFactory;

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

public class JvmCapabilities
{
    /**
     * Single shared helper through which every class, method and constructor probe in this class
     * goes.
     */
    private static final ReflectionHelper reflector = ReflectionHelperFactory.create();

    /**
     * Fallback returned when a property is missing or unreadable; it matches none of the OS or
     * vendor names tested below, so those flags all stay false.
     */
    private static final String invalidJvmMarker = "Citrix's invalid JVM";

    /**
     * Empty argument-type and argument arrays for looking up and invoking no-argument methods
     * reflectively.
     */
    private static Class clsNoClasses[] = new Class[]
    {
    }
    ;
    private static Object objNoArgument[] = new Object[]
    {
    }
    ;

    /**
     * Versions use the parseVersionInt scale of major*100 + minor*10 + patch; for example "1.4.2"
     * gives 142, which is at least java14Version (140) and below java15Version (150).
     */
    private static int java12Version = 120;
    private static int java13Version = 130;
    private static int java14Version = 140;
    private static int java15Version = 150;

    public static final String unicodeLittleEncoding = "UnicodeLittleUnmarked";
    public static final String utf8Encoding = "UTF8";
    public static final String cp1252Encoding = "Cp1252";
    public static final String cp437Encoding = "Cp437";
    public static final String asciiEncoding = "ASCII";
    public static final String sjisEncoding = "SJIS";
    public static final String ms932Encoding = "MS932";
    public static final String latin1Encoding = "Latin1";
    public static final String eucJpEncoding = "EUC_JP";

    /**
     * Each row starts with the key under which the result is stored, followed by alternative
     * names. The key itself is tried first, because it is element 0. Names may appear in several
     * rows.
     */
    private static final String[][] encodingAliases =
    {
        { unicodeLittleEncoding, "x-utf-16le", "UnicodeLittle" },
        { utf8Encoding, "unicode-1-1-utf-8", "UTF-8" },
        { cp1252Encoding, "windows-1252", latin1Encoding, "ISO8859_1", "ISO-8859-1", "8859_1" },
        { cp437Encoding, "ibm437", "ibm-437", "437", asciiEncoding, "us-ascii", "Default" },
        { asciiEncoding, "us-ascii", "Default", "8859_1" },
        { latin1Encoding, "ISO8859_1", "ISO-8859-1", "8859_1" },
        { sjisEncoding, ms932Encoding, "JISAutoDetect" },
        { ms932Encoding, sjisEncoding, "JISAutoDetect" },
        { eucJpEncoding, "EUCJIS" },
    };

    /**
     * Both stay 0 when no matching browser is detected; msieVersion also uses 0.1 as a marker for
     * a scripting host with no parsed version.
     */
    private static double msieVersion, navigatorVersion;
    private static String osName;
    private static String vendorName;
    private static int javaVersion;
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
    private static boolean isMacOsPanther;
    private static boolean isMicrosoftJvm;
    private static boolean isIbmJvm;
    private static boolean isAppleJvm;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean flagR;
    private static boolean flagS;
    private static boolean isActiveXHost;
    private static boolean hasOjiPlugin;
    private static boolean usesSlashSeparator;
    private static boolean hasJavaSound;
    private static boolean hasSunAudio;
    private static boolean hasCursorSupport;
    private static boolean hasSslSdk;
    private static boolean sslChecked;
    private static boolean hasTwiImpl;
    private static boolean hasDialogOwner;
    private static boolean hasMouseWheel;
    private static boolean hasKeyLocation;
    private static boolean hasSwing;
    private static boolean hasFrameState;
    private static boolean hasUndecorated;
    private static boolean hasTimer;
    private static boolean hasSoftReference;
    private static boolean hasImageIo;
    private static boolean hasBufferedImage;
    private static boolean hasPrintService;
    private static boolean hasKeyStore;
    private static boolean hasFileExtras;

    /**
     * Maps a row's first alias to the first alias that passed the round-trip test. Rows where
     * nothing worked get no entry. The initial capacity equals the row count.
     */
    private static Hashtable encodingMap = new Hashtable(encodingAliases.length);

    private JvmCapabilities()
    {
    }

    private static void detectBrowser()
    {
        // Reset first so a later call without a browser match leaves 0.
        msieVersion = 0.;

        if (getPropertyOrInvalid("browser").equalsIgnoreCase("ActiveX Scripting Host"))
        {
            msieVersion = 0.1;
        }

        // Example: the agent "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)" gives the text
        // between the space after MSIE and the next semicolon, "6.0", which parses to 6.0 and
        // replaces any 0.1 marker.
        String agent = getPropertyOrInvalid("http.agent");
        final int offset = agent.indexOf("MSIE");
        if (offset >= 0)
        {
            final int semicolonPos = agent.indexOf(";", offset);
            final String ver = agent.substring(agent.indexOf(" ", offset), semicolonPos).trim();
            msieVersion = parseVersionFloat(ver);
        }

    }

    private static void detectNetscapeVersion()
    {
        String browserProp = getPropertyOrInvalid("browser");

        if (browserProp.indexOf("Netscape") >= 0)
        {
            // browser.version defaults to "0.0", which parses to 0.
            navigatorVersion = parseVersionFloat(getPropertyOrDefault("browser.version", "0.0"));
        }
        else
        {
            String httpAgent = getPropertyOrInvalid("http.agent");
            if (NetUtils.isNullOrEmpty(httpAgent))
            {
                navigatorVersion = 0.;
            }
            else if (httpAgent.startsWith("Mozilla") && httpAgent.indexOf("compatible") < 0)
            {
                // A Mozilla agent that is not "compatible" is taken as Netscape 6 or later.
                navigatorVersion = 6.0;
            }
            else
            {
                navigatorVersion = 0.0;
            }
        }
    }

    public static String getSystemPropertyOrInvalid(String property)
    {
        return getSystemPropertyOrDefault(property, invalidJvmMarker);
    }

    /**
     * A SecurityException from a security manager leaves the default in place instead of failing
     * the caller.
     */
    public static String getSystemPropertyOrDefault(String property, String defaultValue)
    {
        String result = defaultValue;

        try
        {
            result = System.getProperty(property, defaultValue);
        }
        catch (SecurityException se)
        {
            // Not much we can do here...
        }

        return result;
    }

    /**
     * Private counterparts of the public getters, used by the detection code below.
     */
    private static String getPropertyOrInvalid(String property)
    {
        return getPropertyOrDefault(property, invalidJvmMarker);
    }

    private static String getPropertyOrDefault(String property, String defaultValue)
    {
        String result = defaultValue;

        try
        {
            result = System.getProperty(property, defaultValue);
        }
        catch (SecurityException se)
        {
            // Not much we can do here...
        }

        return result;
    }

    public static final void detectPlatform()
    {
        vendorName = getPropertyOrInvalid("java.vendor");
        javaVersion = parseVersionInt(getPropertyOrDefault("java.version", "0.0"));

        osName = getPropertyOrInvalid("os.name");

        // os.version goes through parseVersionInt: "5.1" has one dot, so it becomes round(100*5.1)
        // = 510 (XP); "5.2" gives 520 (2003); "4.0" gives 400 (NT 4); "10.3.9" gives 1000+30+9 =
        // 1039, which counts as Mac OS 10.3 or later.
        int winVer = parseVersionInt(getPropertyOrDefault("os.version", "0.0"));

        if (osName.startsWith("Windows"))
        {
            isWindows = true;

            // Exact names only; a Windows name matching none of these branches sets isWindows
            // alone.
            if (osName.equals("Windows 95") || osName.equals("Windows 98"))
            {
                isWindows9x = true;
            }
            else if (osName.startsWith("Windows NT"))
            {
                // Ranges are half-open on the parseVersionInt scale, so 500 to 509 is 2000 and 510
                // to 519 is XP; 520 exactly is 2003, and anything above 520 counts as newer.
                if (winVer >= 400 && winVer < 500)
                {
                    isWindowsNt4 = true;
                }
                else if (winVer >= 500 && winVer < 510)
                {
                    isWindows2000 = true;
                }
                else if (winVer >= 510 && winVer < 520)
                {
                    isWindowsXp = true;
                }
                else if (winVer == 520)
                {
                    isWindows2003 = true;
                }
                else if (winVer > 520)
                {
                    isWindowsNewer = true;
                }
            }
            else if (osName.startsWith("Windows 2000"))
            {
                isWindows2000 = true;
            }
            else if (osName.startsWith("Windows 2003"))
            {
                isWindows2003 = true;
            }
            else if (osName.startsWith("Windows XP"))
            {
                // A name of Windows XP is still sorted by os.version, so a report of 5.2 sets the
                // 2003 flag instead.
                if (winVer >= 510 && winVer < 520)
                {
                    isWindowsXp = true;
                }
                else if (winVer == 520)
                {
                    isWindows2003 = true;
                }
                else if (winVer > 520)
                {
                    isWindowsNewer = true;
                }
            }
        }
        // OS names are compared exactly, so variants in spelling or case set no flag.
        if (osName.equals("OS/2"))
        {
	        isOs2 = true;
    	}
        if (osName.equals("AIX"))
        {
	        isAix = true;
    	}
        if (osName.equals("Linux"))
        {
	        isLinux = true;
    	}
        if (osName.equals("Mac OS X"))
        {
	        isMacOs = true;

	        // Mac OS X 10.3 or later
            if (winVer >= 1030)
            {
                isMacOsPanther = true;
            }
        }
        if (osName.equals("Solaris") || osName.equals("SunOS"))
        {
	        isSolaris = true;
    	}
        if (osName.equals("HP-UX"))
        {
	        isHpUx = true;
    	}
        if (osName.equals("Compaq's Digital Unix") || osName.equals("OSF1"))
        {
	        isDigitalUnix = true;
    	}

        // The IBM vendor must match exactly, while the Microsoft and Apple checks accept any
        // string with that prefix.
        if (vendorName.equals("IBM Corporation"))
        {
	        isIbmJvm = true;
    	}
        if (vendorName.startsWith("Microsoft"))
        {
	        isMicrosoftJvm = true;
    	}
        if (vendorName.startsWith("Apple Computer"))
        {
	        isAppleJvm = true;
    	}

        // detectBrowser must run before this test because it sets msieVersion; any positive value,
        // including the 0.1 marker, marks an ActiveX host.
        detectBrowser();
        if (msieVersion > 0.)
        {
	        isActiveXHost = true;
    	}
        detectNetscapeVersion();
        if (isMacOs)
        {
	        // Only checked on Mac OS; the property's presence alone decides, since the null
	        // default means absent.
	        hasOjiPlugin = getPropertyOrDefault("netscape.oji.plugin.home", null) != null;
    	}

        // Runs last because several probes read isMicrosoftJvm, isMacOs, isLinux and javaVersion
        // set above.
        detectCapabilities();
    }

    private static final float parseVersionFloat(String parseMe)
    {
        // US locale fixes the decimal separator as a dot whatever the default locale is.
        NumberFormat numFormat = NumberFormat.getNumberInstance(Locale.US);
        Number lastSuccess = null;
        ParsePosition pp = new ParsePosition(0);

        int previousIndex = pp.getIndex();

        do
        {
            lastSuccess = numFormat.parse(parseMe, pp);

            // On a failed parse, parsing restarts just past the next dot at or after the failed
            // position, or else one character further on. Example: "x" fails, the index moves to
            // 1, which equals the length, so the method returns 0.0. An empty string also returns
            // 0.0 after one pass.
            if (lastSuccess == null)
            {
                int dotPos = parseMe.indexOf(".", previousIndex);
                if (dotPos >= 0)
                {
                    pp.setIndex(dotPos + 1);
                }
                else
                {
                    pp.setIndex(previousIndex + 1);
                }
            }

            previousIndex = pp.getIndex();
        }
        while(lastSuccess == null && previousIndex < parseMe.length());

        if (lastSuccess == null)
        {
            return 0.0f;
        }

        return lastSuccess.floatValue();
    }

    private static final int parseVersionInt(String parseMe)
    {
        // With fewer than two dots the whole string is parsed as one number; Math.round absorbs
        // float error, so "1.3" gives 100*1.3 rounded to 130, and "6" gives 600.
        int firstPos = parseMe.indexOf('.');

        if (firstPos < 0)
        {
            return Math.round(100.0f * parseVersionFloat(parseMe));
        }

        int secondPos = parseMe.indexOf('.', firstPos + 1);

        if (secondPos < 0)
        {
            return Math.round(100.0f * parseVersionFloat(parseMe));
        }

        String first = parseMe.substring(0, firstPos);
        String second = parseMe.substring(firstPos + 1, secondPos);
        String third = parseMe.substring(secondPos + 1);

        // Each part is parsed and truncated on its own, so "1.4.2_05" gives 100 + 40 + 2 = 142,
        // because parsing of "2_05" stops at the underscore.
        return (int) parseVersionFloat(first) * 100 + (int) parseVersionFloat(second) * 10 + (int) parseVersionFloat(third);
    }

    public static final void detectCapabilities()
    {

        //Simple detection of File.separatorChar == '/' OR running on a Windows platform
        if (File.separatorChar == '/' || isWindows)
        {
	        usesSlashSeparator = true;
    	}
        // On an IBM JVM on AIX, or on Digital Unix, the sound probe is skipped, so both sound
        // flags stay false.
        if (!isAixIbm())
        {
	        detectSound();
    	}
        detectCursorSupport();
        detectEncodings();
        detectTwi();
        detectFrame();
        detectTimer();
        detectSoftReference();
        detectDialog();
        detectMouseWheel();
        detectSwing();
        detectImageIo();
        detectBufferedImage();
        detectPrintService();
        detectKeyStore();
        detectFileExtras();
    }

    private static final void detectKeyStore()
    {
        // On a Microsoft JVM this and the other early-return probes leave their flag false.
        if (isMicrosoftJvm)
        {
            return;
        }

        // Both classes must load for key-store support to count.
        hasKeyStore = reflector.classExists("java.security.KeyStore") &&
                      reflector.classExists("java.security.cert.Certificate");
    }

    private static final void detectSound()
    {
        // Linux with javaVersion up to 140 is excluded from the Java Sound probe, while 1.4.1
        // (141) and later are probed.
        if ((isMicrosoftJvm) || isLinuxUpTo14())
        {
            hasJavaSound = false;
        }
        else
        {
            hasJavaSound = reflector.classExists("javax.sound.sampled.SourceDataLine");
        }

        // The sun.audio fallback is tried only when Java Sound is absent, and it counts only when
        // AudioSecurity is missing.
        if (!hasJavaSound)
        {
            hasSunAudio = reflector.classExists("sun.audio.AudioPlayer") &&
                          !reflector.classExists("sun.audio.AudioSecurity");
        }
    }

    /**
     * Cursor support needs a positive maximum cursor colour count and a best size of at least 32
     * by 32 for a 32 by 32 request. Mac OS is always false. Any of the caught reflection failures
     * falls through to the false at the end.
     */
    private static final void detectCursorSupport()
    {
        try
        {
            Class ktoolkit = reflector.loadClass("java.awt.Toolkit");
            if (ktoolkit == null)
            {
                hasCursorSupport = false;
                return;
            }
            else
            {
                if (isMacOs)
                {
                    hasCursorSupport = false;
                    return;
                }

                Toolkit tk = Toolkit.getDefaultToolkit();
                int maxColors = ((Integer) reflector.getMethod(ktoolkit, "getMaximumCursorColors", clsNoClasses)
                        .invoke(tk, objNoArgument)).intValue();
                hasCursorSupport = (maxColors > 0);
                Class k = int.class;
                Method m = reflector.getMethod(ktoolkit, "getBestCursorSize", new Class[]
                                       { k, k });
                Integer sz = new Integer(32);
                Dimension dim = (Dimension) m.invoke(tk, sz, sz);
                hasCursorSupport &= (dim.width >= 32 && dim.height >= 32);
                return;
            }
        }

        catch (NoSuchMethodException nsme)
        {
        }
        catch (ClassCastException cce)
        {
        }
        catch (IllegalAccessException iae)
        {
        }
        catch (InvocationTargetException ite)
        {
        }

        hasCursorSupport = false;
    }

    /**
     * NoClassDefFoundError during a row's test is swallowed, so that row simply gets no map entry.
     */
    private static final void detectEncodings()
    {

        for (int i = 0; i < encodingAliases.length; ++i)
        {
            String result = null;

            try
            {
                result = findSupportedEncoding(encodingAliases[i]);
            }
            catch (NoClassDefFoundError ncdfe)
            {
            }

            //
            // Determine the default encoding.
            //
            if (result != null)
            {
		        encodingMap.put(encodingAliases[i][0], result);
            }
            else
            {
		        String seekMe = getSystemPropertyOrDefault("file.encoding", encodingAliases[i][0]);
            }
        }
    }

    /**
     * Finds a supported encoding from a set of encoding aliases.
     *
     * @param encodingAliases the candidate encoding names
     * @return the first name that encodes and decodes "ICA" unchanged, or null if none does
     */
    public static final String findSupportedEncoding(String[] encodingAliases)
    {

        // Any name that throws, or that fails to round-trip this three-letter ASCII string
        // unchanged, is skipped. An empty array returns null.
        String original = "ICA";
        String newString = null;

        for (int j = 0; j < encodingAliases.length; ++j)
        {
            try
            {
                String encoding = encodingAliases[j];
                byte[] b = original.getBytes(encoding);

                newString = new String(b, encoding);

                if (original.equals(newString))
                {
                    return encoding;
                }
            }
            catch (Exception e)
            {
            }
        }

        return null;
    }

    /**
     * Succeeds if both SDK classes are present, or otherwise if the native-library class alone is
     * present; only hasSslSupport calls this.
     */
    private static final void detectSslSupport()
    {
        hasSslSdk = reflector.classExists("com.pelvaro.sdk.security.ssl.ConnectionModel") &&
                    reflector.classExists("com.rsa.b.fw");

        if (!hasSslSdk)
        {
            hasSslSdk = reflector.classExists("com.pelvaro.sdk.security.sslsdk.SSLNativeLibrary");
        }
    }

    private static final void detectTwi()
    {
        // Older Mac OS (before 10.3) with Java below 150, or OS/2 with Java below 130, is ruled
        // out without loading the class.
        if (((isMacOs && !isMacOsPanther) && javaVersion < java15Version) || (isOs2 && (javaVersion < java13Version)))
        {
	        hasTwiImpl = false;
    	}
        else
        {
	        hasTwiImpl = reflector.classExists("com.pelvaro.client.module.vd.twi.impl.bd");
    	}
    }

    private static final void detectDialog()
    {
        Class kDialog = reflector.loadClass("java.awt.Dialog");
        // True when Dialog has a constructor taking a Dialog owner; unlike the probes below, this
        // one also runs on a Microsoft JVM.
        hasDialogOwner = reflector.findConstructor(kDialog, new Class[]
                                     { kDialog }) != null;
    }

    private static final void detectMouseWheel()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        hasMouseWheel = reflector.classExists("java.awt.event.MouseWheelEvent");
        // Both this and the mouse-wheel class must be present for hasMouseWheelAndKeyLocation to
        // return true.
        hasKeyLocation = reflector.classHasMethod("java.awt.event.KeyEvent", "getKeyLocation", clsNoClasses);
    }

    private static final void detectSwing()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        hasSwing = reflector.classExists("javax.swing.JButton");
    }

    private static final void detectImageIo()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        hasImageIo = reflector.classExists("javax.imageio.ImageIO");
    }

    private static final void detectBufferedImage()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        hasBufferedImage = reflector.classExists("java.awt.image.BufferedImage");
    }

    private static final void detectPrintService()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        // Print service is reported absent on Mac OS even when the class exists.
        hasPrintService = reflector.classExists("javax.print.PrintServiceLookup") && !isMacOs;
    }

    private static final void detectFrame()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        Class kFrame = reflector.loadClass("java.awt.Frame");
        hasFrameState = reflector.hasMethod(kFrame, "setState", new Class[]
                                    { int.class });
        hasUndecorated = reflector.hasMethod(kFrame, "setUndecorated", new Class[]
                                     { boolean.class });
    }

    private static final void detectTimer()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        hasTimer = reflector.classExists("java.util.Timer");
    }

    private static final void detectSoftReference()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        hasSoftReference = reflector.classExists("java.lang.ref.SoftReference");
    }

    private static final void detectFileExtras()
    {
        if (isMicrosoftJvm)
        {
            return;
    	}

        Class kFile = reflector.loadClass("java.io.File");
        Class kFilenameFilter = reflector.loadClass("java.io.FilenameFilter");

        // The flag starts from setLength and is ANDed with four File methods, so all five must
        // exist for it to stay true.
        hasFileExtras = reflector.classHasMethod("java.io.RandomAccessFile", "setLength", new Class[]
                                    { long.class });

        hasFileExtras &= reflector.hasMethod(kFile, "listFiles", new Class[]
                                     { kFilenameFilter });

        hasFileExtras &= reflector.hasMethod(kFile, "isHidden", clsNoClasses);
        hasFileExtras &= reflector.hasMethod(kFile, "createNewFile", clsNoClasses);
        hasFileExtras &= reflector.hasMethod(kFile, "setReadOnly", clsNoClasses);
    }

    public static final boolean isMicrosoftJvmFlag()
    {
        return isMicrosoftJvm;
    }

    public static final double getNavigatorVersion()
    {
        return navigatorVersion;
    }

    public static final boolean isWindowsFlag()
    {
        return isWindows;
    }

    public static final boolean isWindows2000Flag()
    {
        return isWindows2000;
    }

    public static final boolean isWindowsXpFlag()
    {
        return isWindowsXp;
    }

    public static final boolean isWindows2003Flag()
    {
        return isWindows2003;
    }

    public static final boolean isWindowsXpBuild()
    {
        return isWindowsXp;
    }

    public static final boolean needsProxyHandler()
    {
        // The Microsoft JVM short-circuits; otherwise both proxy classes are probed on every call,
        // since nothing is cached.
        return isMicrosoftJvm || hasSunProxyHandler() || hasPluginProxyManager();
    }

    private static boolean hasSunProxyHandler()
    {
        Class[] clStr = { reflector.loadClass("java.net.URL") };
        return (reflector.classHasMethod("sun.plugin.protocol.ProxyHandler",
                "getProxyInfo", clStr));
    }

    private static boolean hasPluginProxyManager()
    {
        Class[] clStr = { reflector.loadClass("java.net.URL") };
        return (reflector
                .classHasMethod("sun.plugin.net.proxy.PluginProxyManager", "getProxyInfo",
                        clStr));
    }

    public static final boolean isSoundAvailable()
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

    public static final boolean hasSslSupport()
    {
        // The SSL probe runs on the first call only; after that, sslChecked makes this return the
        // stored result.
        if (!sslChecked)
        {
            detectSslSupport();
            sslChecked = true;
        }

        return hasSslSdk;
    }

    public static final boolean hasTwi()
    {
        return hasTwiImpl;
    }

    public static final boolean hasDialogOwnerFlag()
    {
        return hasDialogOwner;
    }

    public static final boolean hasMouseWheelAndKeyLocation()
    {
        return hasMouseWheel && hasKeyLocation;
    }

    public static final boolean hasSwingFlag()
    {
        return hasSwing;
    }

    public static final boolean hasUndecoratedFlag()
    {
        return hasUndecorated;
    }

    public static final boolean hasFrameStateFlag()
    {
        return hasFrameState;
    }

    public static final boolean hasTimerFlag()
    {
        return hasTimer;
    }

    public static final boolean hasSoftReferenceFlag()
    {
        return hasSoftReference;
    }

    public static final boolean hasFileExtrasFlag()
    {
        return hasFileExtras;
    }

    public static final boolean isJava12NonMac()
    {
        return javaVersion >= java12Version && !(isMacOs);
    }

    public static final boolean hasImageIoFlag()
    {
        return hasImageIo;
    }

    public static final boolean hasBufferedImageFlag()
    {
        return hasBufferedImage;
    }

    public static final boolean hasPrintServiceFlag()
    {
        return hasPrintService;
    }

    public static final boolean usesSlashSeparatorFlag()
    {
        return usesSlashSeparator;
    }

    public static final boolean isPlainJavaPlatform()
    {
        // True for every OS other than Windows, Mac OS and OS/2, including unrecognised names.
        return !((isWindows || isMacOs || isOs2));
    }

    public static final boolean isOs2Flag()
    {
        return isOs2;
    }

    public static final boolean isJapanese()
    {
        // Delegates to LocaleStrings, which resolves the locale once and caches it.
        return LocaleStrings.isJapanese();
    }

    public static final boolean isWindowsNtModern()
    {
        return isWindows2000 || isWindows2003 || isWindowsNewer;
    }

    public static final boolean isAppleJvmFlag()
    {
        return isAppleJvm;
    }

    public static final boolean needsOldPlatformFix()
    {
        return (isHpUx
                || (isOs2 && javaVersion < java13Version)
                     || ((isMacOs || isLinux)
                     && (javaVersion >= java12Version && javaVersion < java14Version)));
    }

    public static final boolean isActiveXHostFlag()
    {
        return isActiveXHost;
    }

    public static final boolean isIbmOs2()
    {
        // True on any Microsoft JVM, or on an IBM JVM running on OS/2.
        return isMicrosoftJvm || (isIbmJvm && isOs2);
    }

    public static final boolean isAixIbm()
    {
        return (isIbmJvm && isAix) || isDigitalUnix;
    }

    public static final boolean supportsNewSwing()
    {
        return (navigatorVersion >= 6.0)
               && (javaVersion >= java12Version)
               && isPlainJavaPlatform();
    }

    public static final boolean isMacOsNoOji()
    {
        return isMacOs && !hasOjiPlugin;
    }

    public static final boolean isAppleNonMac()
    {
        return isAppleJvm && !(isMacOs);
    }

    public static boolean isAppleApplicationFont(Font font)
    {
        if (!isAppleNonMac())
        {
            return false;
        }

        // Only an Apple JVM on a non-Mac OS gets past the check above; a null font returns false.
        if (font != null && "Application".equals(font.getName()))
        {
            return true;
        }

        return false;
    }

    public static boolean isMacOsBrowser()
    {
        return isMacOs;
    }

    public static boolean needsOjiWorkaround()
    {
        return isMacOs && !hasOjiPlugin && isJapanese();
    }

    public static boolean isLinuxJava12To14()
    {
        return isLinux
                && (javaVersion >= java12Version && javaVersion < java14Version);
    }

    public static final boolean isLinuxUpTo14()
    {
        // The bound is inclusive at 140, so Java 1.4.0 matches while 1.4.1 (141) does not.
        return isLinux && javaVersion <= java14Version;
    }

    public static final boolean isWindowsPlatform()
    {
        return isWindows;
    }

    public static final boolean isLinuxOrHpUx()
    {
        return isLinux || isHpUx;
    }

    public static final boolean isPostJava12Plain()
    {
        return isPlainJavaPlatform() && javaVersion >= java12Version;
    }

    public static boolean isLinuxNavigatorOrMac()
    {
        // && binds tighter than ||, so this is Linux with Navigator 6 or later, or Mac OS with any
        // browser.
        return isLinux && navigatorVersion >= 6.0 || isMacOs;
    }

    public static boolean isSunOrMac()
    {
        return isSolaris || isMacOs;
    }

    public static boolean isSolarisPlatform()
    {
        return isSolaris;
    }

    public static boolean isMacOsPlugin()
    {
        return isMacOs;
    }

    public static boolean isWindowsOrLinuxOld()
    {
        return isWindows || (isLinux && javaVersion < java14Version) || isOs2;
    }

    public static boolean isOs2Java12Plus()
    {
        return isOs2 && javaVersion >= java12Version;
    }

    public static boolean isWindowsOnly()
    {
        return isWindows;
    }

    public static boolean isOs2Only()
    {
        return isOs2;
    }

    public static final boolean isChar(char c)
    {
        // True only for the null character and for 0xFFFF.
        return c == 0 || c == (char) 0xFFFF;
    }

    public static final String getEncodingFor(String name)
    {
        // Returns null for a name that heads no row, for a row where no alias worked, or before
        // detectCapabilities has run.
        return (String) encodingMap.get(name);
    }

    public static boolean isReservedPortName(final String name)
    {
        if (!isWindows && !isOs2)
        {
	        return false;
    	}

        // Example: "lpt3" and "PRN" match, while "LPT0" and "LPT10" do not; name must be non-null
        // on Windows or OS/2.
        return name.equalsIgnoreCase("PRN") || name.length() == 4
                && name.substring(0, 3).equalsIgnoreCase("LPT")
                && name.charAt(3) >= '1' && name.charAt(3) <= '9';
    }

    public static boolean isWindowsOrOs2()
    {
        return isWindows || isOs2;
    }

    public static boolean isWindowsJava12Plus()
    {
        return javaVersion >= java12Version && isWindows;
    }

    public static boolean isWindowsJava13To14()
    {
        return javaVersion >= java13Version
                && javaVersion < java14Version && isWindows;
    }

    public static boolean isWindowsNt14Plus()
    {
        // Read as (Java 1.4 or later on Windows) or any Microsoft JVM.
        return javaVersion >= java14Version && isWindows || isMicrosoftJvm;
    }

    public static boolean isJavaUpTo14()
    {
        return javaVersion <= java14Version;
    }

    public static final boolean isMicrosoftOrOs2()
    {
        return isMicrosoftJvm || isOs2;
    }

    public static final boolean isMacOsEmbedded()
    {
        return isMacOs;
    }

    public static final boolean isMicrosoftJvmOld()
    {
        // True for a Microsoft JVM whose BuildIncrement is 3234 or less, or whose version cannot
        // be read.
        return isMicrosoftJvm && !isMicrosoftJvmBuildOld();
    }

    private static final boolean isMicrosoftJvmBuildOld()
    {
        try
        {
            // The version properties are fetched reflectively; any failure, including a missing or
            // non-numeric BuildIncrement, lands in the catch and returns false.
            Class kSystemVersionManager = reflector.loadClass("com.ms.util.SystemVersionManager");
            Method m = reflector.getMethod(kSystemVersionManager, "getVMVersion", clsNoClasses);
            Properties pp = (Properties) m.invoke(null, objNoArgument);
            int buildInc = Integer.parseInt(pp.getProperty("BuildIncrement"));
            if (buildInc <= 3234)
            {
		        return false;
	    	}
            else
            {
		        return true;
	    	}
        }
        catch (Exception e)
        {
            return false;
    	}
    }

    public static final boolean isMacOsHost()
    {
        return isMacOs;
    }

    public static final boolean isMacOsSession()
    {
        return isMacOs;
    }
}

// EOF
