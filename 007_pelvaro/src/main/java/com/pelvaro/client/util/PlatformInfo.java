package com.pelvaro.client.util;

import com.pelvaro.client.PrivilegeState;

import java.awt.Dimension;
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
 *  PlatformInfo provides information about the current execution environment.
 */
public class PlatformInfo
{
    /**
     * Returned in place of any property that cannot be read, so os and vendor checks simply match
     * nothing.
     */
    private static final String INVALID_JVM_DEFAULT = "Acme's invalid JVM";
    
    public static final String  ENCODING_UNICODE_LITTLE = "UnicodeLittleUnmarked";
    public static final String  ENCODING_UTF8 = "UTF8";
    public static final String  ENCODING_CP1252 = "Cp1252";
    public static final String  ENCODING_CP437 = "Cp437";
    public static final String  ENCODING_ASCII = "ASCII";
    public static final String  ENCODING_SJIS = "SJIS";
    public static final String  ENCODING_LATIN1 = "Latin1";
    public static final String  ENCODING_EUC_JP = "EUC_JP";

    /**
    *  Collation of the various aliases that represent each of the standard encodings 
    *  used by the Java API.
    */
    private static final String[][] ENCODING_ALIASES = 
    {
        {ENCODING_UNICODE_LITTLE, "x-utf-16le", "UnicodeLittle"}, 
        {ENCODING_UTF8, "unicode-1-1-utf-8", "UTF-8"},  
        {ENCODING_CP1252, "windows-1252", "8859_1"}, 
        {ENCODING_CP437, "ibm437", "ibm-437", "437", ENCODING_ASCII, "us-ascii", "Default"}, 
        {ENCODING_ASCII, "us-ascii", "Default", "8859_1"}, 
        {ENCODING_LATIN1, "ISO8859_1", "ISO-8859-1", "8859_1"}, 
        {ENCODING_SJIS, "MS932", "JISAutoDetect"}, 
        {ENCODING_EUC_JP, "EUCJIS"}, 
    };

    private static double ieVersion;
    private static double netscapeVersion;
    private static double osVersion;

    private static String osName;
    private static String jvmVendor;

    private static double javaVersion;

    private static boolean windows;
    private static boolean aix;
    private static boolean os2;
    private static boolean linux;
    private static boolean macOs;
    private static boolean macOsX;
    private static boolean solaris;
    private static boolean hpUx;
    private static boolean digitalUnix;

    private static boolean windows9x;
    private static boolean windowsNt4;
    private static boolean windows2000;

    private static boolean microsoftJvm;
    private static boolean ibmJvm;
    private static boolean appleJvm;
    private static boolean sunJvm;
    private static boolean blackdownJvm;
    private static boolean netscapeJvm;
    private static boolean hpJvm;
    private static boolean compaqJvm;

    private static boolean netscapeBrowser;
    private static boolean ieBrowser;
    private static boolean netscape4;
    
    private static boolean unixLike;
    private static boolean javaSound;
    private static boolean sunAudio;
    private static boolean cursorSupport;
    private static boolean commApi;
    private static boolean sslModel;
    private static boolean dialogOwner;

    /**
     * Maps each logical name in the first column of ENCODING_ALIASES to the first alias this JVM
     * can round-trip.
     */
    private static Hashtable encodingMap = new Hashtable(ENCODING_ALIASES.length);

    /**
    *  The Toolkit class (avoids having to do a Class.forName every time).
    */
    static Class toolkitClass;


    /**
    *  The Dialog class (avoids having to do a Class.forName every time).
    */
    static Class dialogClass;

    private PlatformInfo()
    {
    }
    

    /**
    *  Determines whether the client is running within Internet Explorer and, if so,
    *  its version.
    */
    private static void detectIeVersion()
    {
        ieVersion = 0.0;
        
        // Check if Microsoft Active Scripting Host is running.
        if (readProperty("browser").equalsIgnoreCase("ActiveX Scripting Host"))
            ieVersion = 0.1;

        // Try to find the MSIE version string in the http.agent property.
        String userAgent = getProperty("http.agent");
        int msIndex = userAgent.indexOf("MSIE");
        
        if (msIndex >= 0)
        {
            int seperator = userAgent.indexOf(";", msIndex);
            // Takes the text between the space after "MSIE" and the next ';'; for example "MSIE
            // 5.5; Windows" gives 5.5. A user agent without a ';' after "MSIE" makes substring
            // throw.
            ieVersion = parseVersion(userAgent.
                substring(userAgent.indexOf(" ", msIndex), 
                seperator).trim());
        }
    }

    /**
    *  Determines if the client is running in Netscape, if so, will attempt
    *  to determine the version.
    */
    private static void detectNetscapeVersion()
    {
        String browser = readProperty("browser");
        String vendor = getProperty("browser.vendor");
        
        if (browser.indexOf("Netscape") >= 0 ||
            vendor.indexOf("Netscape") >= 0)
        {
            // Versions above zero mark a Netscape browser.
            netscapeVersion = parseVersion(readProperty("browser.version", "0.0"));
        }
        else netscapeVersion = 0.0;
    }

    /*
     *  Return a system property as a String.  If a security exception is
     *  thrown, INVALID_JVM_DEFAULT is returned.
     */
    public static String getProperty(String property)
    {
        return getProperty(property, INVALID_JVM_DEFAULT);
    }

    /*
     *  Return a system property as a String.  If a security exception is
     *  thrown or property reading is denied, the default value supplied is returned.
     */
    public static String getProperty(String property, String defaultString)
    {
        String result = defaultString;
        try
        {
            // When property reading is denied, the default is returned without trying
            // System.getProperty.
            if (! com.pelvaro.client.PrivilegeState.isPropertyReadDenied()) {
                try {
                    // Requests the privilege where the Netscape security API permits it; if
                    // refused, the plain read below may still succeed.
                    PrivilegeManager.enablePrivilege("UniversalPropertyRead");
                }
                catch (ForbiddenTargetException fte)
                {
                    // Just try a normal "getProperty".
                }
                
                result = System.getProperty(property, defaultString);
            }
        }
        catch (SecurityException se) 
        {
            // A security manager may not allow us to read the property; keep the default.
        }
        return result;
    }
    
    /*
     *  Return a system property as a String.  If a security exception is
     *  thrown, INVALID_JVM_DEFAULT is returned.
     */
    private static String readProperty(String property)
    {
        return getProperty(property, INVALID_JVM_DEFAULT);
    }

    /*
     *  Return a system property as a String without requesting privileges.
     *  If a security exception is thrown, the default value supplied is returned.
     */
    private static String readProperty(String property, String defaultString)
    {
        String result = defaultString;
        try
        {
            // Unlike getProperty, this never asks for extra privileges and ignores the denied-read
            // state.
            result = System.getProperty(property, defaultString);
        }
        catch (SecurityException se) 
        {
            // A security manager may not allow us to read the property; keep the default.
        }
        return result;
    }

    /**
     *  Detects the platform; must be called before the accessors are used.
     */
    public final static void init()
    {
        // Called once before any accessor; the flags are only ever set to true here, so calling
        // init again does not clear earlier results.
        jvmVendor = readProperty("java.vendor");
        // Read with a "0.0" default so an unreadable version parses to zero rather than to the
        // invalid-JVM text.
        javaVersion = parseVersion(readProperty("java.version", "0.0"));
        
        osName = readProperty("os.name");
        osVersion = parseVersion(readProperty("os.version", "0.0"));

        if (osName.startsWith("Windows"))
        {
            windows = true;

            if (osName.equals("Windows 95") ||
                osName.equals("Windows 98"))
            {
                windows9x = true;
            }
            else if (osName.startsWith("Windows NT"))
            {
                // Windows NT 4 reports version 4.x and Windows 2000 reports 5.x under the "Windows
                // NT" name.
                if (osVersion >= 4.0 && osVersion < 5.0)
                    windowsNt4 = true;
                else if (osVersion >= 5.0 && osVersion < 6.0)
                    windows2000 = true;
            }
            else if (osName.startsWith("Windows 2000"))
                windows2000 = true;
        }
            
        if (osName.equals("OS/2"))
            os2 = true;

        if (osName.equals("AIX"))
            aix = true;

        if (osName.equals("Linux"))
            linux = true;

        if (osName.equals("Mac OS"))
            macOs = true;
            
        if (osName.equals("Mac OS X"))
            macOsX = true;

        if (osName.equals("Solaris") || osName.equals("SunOS"))
            solaris = true;

        if (osName.equals("HP-UX"))
            hpUx = true;

        if (osName.equals("Compaq's Digital Unix") || osName.equals("OSF1"))
            digitalUnix = true;

        if (jvmVendor.equals("IBM Corporation"))
            ibmJvm = true;
            
        if (jvmVendor.startsWith("Microsoft"))
            microsoftJvm = true;
            
        if (jvmVendor.startsWith("Sun Microsystems"))
            sunJvm = true;

        if (jvmVendor.startsWith("Blackdown"))
            blackdownJvm = true;
            
        if (jvmVendor.startsWith("Netscape"))
            netscapeJvm = true;
            
        if (jvmVendor.startsWith("Apple Computer"))
            appleJvm = true;
        
        if (jvmVendor.startsWith("Hewlett-Packard") || jvmVendor.startsWith("Hewlett Packard"))
            hpJvm = true;

        if (jvmVendor.startsWith("Compaq Computer"))
            compaqJvm = true;
            
        detectIeVersion();
        // Browser detection must follow the OS and vendor checks because detectFeatures depends on
        // netscape4 and linux.
        if (ieVersion > 0.0)
            ieBrowser = true;
            
        detectNetscapeVersion();
        if (netscapeVersion > 0.0)
        {
            netscapeBrowser = true;
            
            if (netscapeVersion >= 4.0 && netscapeVersion < 5.0)
                netscape4 = true;
        }
        
        // Must run last, since the feature probes read the OS, JVM and browser flags set above.
        detectFeatures();
    }
    
    /**
     *  Seeks and parses text for a numeric version string i.e. 1.34.0.1.234
     */
    private static final float parseVersion(String text)
    {
        // Locale.US keeps '.' as the decimal separator whatever the default locale is.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        ParsePosition position = new ParsePosition(0);
        Number number = null;

        int startOff = position.getIndex();
        int endOff;
        
        do
        {
            number = format.parse(text, position);

            // If the parser has failed, skip past the next '.' (or a single character) and try again.
            if (number == null)
            {
                // On failure, skips to just past the next '.', or one character on if there is
                // none, so leading text is passed over until a number is found.
                endOff = text.indexOf(".", startOff);
                
                if (endOff >= 0)
                    position.setIndex(endOff + 1);
                else
                    position.setIndex(startOff + 1);
                    
                startOff = position.getIndex();
            }
        }
        while (number == null && startOff < text.length());
        
        // Text with no number anywhere, including an empty string, gives 0.
        if (number == null)
            return 0.0f;
        
        return number.floatValue();
    }
    
    /**
    *  Detects the optional features of the current runtime.
    */
    private static final void detectFeatures()
    {
        // Set for '/' path separators and also for Windows.
        if (File.separatorChar == '/' || windows)
            unixLike = true;
        
        // Audio probing is skipped on IBM AIX and Digital Unix, leaving javaSound and sunAudio
        // false.
        if (!isIbmAixOrDigitalUnix())
            detectAudio();
            
        detectCursorSupport();
        buildEncodingMap();
        detectCommApi();
        detectSslModel();
        detectDialogOwner();
    }
    
    /**
    *  Detects sound support for the current JVM.
    */
    private static final void detectAudio()
    {
        // javax.sound is not probed on Netscape 4 or Linux.
        if (!isNetscapeOrLinux())
        {
            try
            {
                Class.forName("javax.sound.sampled.SourceDataLine");
                javaSound = true;
            }
            catch(Exception e) 
            {
                javaSound = false;
            }
        }
        else javaSound = false;
        
        try
        {
            Class.forName("sun.audio.AudioPlayer");
            
            try
            {
                // sun.audio is only used when AudioPlayer exists and AudioSecurity does not.
                Class.forName("sun.audio.AudioSecurity");
                sunAudio = false;
            }
            catch(Exception e)
            {
                sunAudio = true;
            }
        }
        catch(Exception e)
        {
            sunAudio = false;
        }
    }

    /**
    *  Detect the ability to display cursor images on this JVM.
    */
    private static final void detectCursorSupport()
    {
        try
        {
        	Class clazz = toolkitClass != null ? toolkitClass : (toolkitClass = loadClass("java.awt.Toolkit"));
         
            // Looked up by reflection so that a Toolkit lacking this method gives
            // NoSuchMethodException rather than a link failure.
            Method method = clazz.getMethod("getMaximumCursorColors", new Class[] {} );

            Toolkit toolkit = Toolkit.getDefaultToolkit();
            cursorSupport = ((Integer) method.invoke(toolkit, new Object[] {} )).intValue() > 0;
            
            method = clazz.getMethod("getBestCursorSize", new Class[] { int.class, int.class } );
            
            Dimension cursorSize = (Dimension) method.invoke(toolkit, new Object[] { new Integer(32), new Integer(32) } );

            // Cursor images are only used if a 32x32 cursor is supported.
            cursorSupport &= (cursorSize.width >= 32 && cursorSize.height >= 32);
        }
        catch (NoSuchMethodException e)
        {
            cursorSupport = false;
        }
        catch (ClassCastException e)
        {
            cursorSupport = false;
        }
        catch (IllegalAccessException e)
        {
            cursorSupport = false;
        }
        catch (InvocationTargetException e)
        {
            cursorSupport = false;
        }
    }

    /**
    *  Performs the mapping between a logical encoding name and a concrete encoding name
    *  supported by the local JVM.
    */
    private static final void buildEncodingMap()
    {
        for (int index = 0; index < ENCODING_ALIASES.length; index++)
        {
            String encodingName = findSupportedEncoding(ENCODING_ALIASES[index]);
        
            if (encodingName != null)
            {
                encodingMap.put(ENCODING_ALIASES[index][0], encodingName);
            }
        }
    }

    /**
    *  Returns the first choice in the list that is supported by the local JVM.
    */
    public final static String findSupportedEncoding(String[] choices)
    {
        String StringOfChars = "ICA";
        
        for (int index = 0; index < choices.length; index++)
        {
            try
            {
                String encoding = choices[index];
                // An encoding is accepted only if "ICA" survives the round trip through bytes; an
                // unsupported name throws and the next choice is tried.
                byte[] srcBuffer = StringOfChars.getBytes(encoding);
                String stringUpdated = new String (srcBuffer, encoding);
                
                if (StringOfChars.equals(stringUpdated))
                    return encoding;

            }
            // Failure just implies Encoding isnt supported.
            catch (Exception e) {}  
        }
        // Null when no choice works, and the logical name then gets no entry in encodingMap.
        return null;
    }

    /**
    *  Determine whether the Java communications API is available in the JVM.
    */
    private static final void detectCommApi()
    {
        try
        {
            Class.forName("javax.comm.CommPortIdentifier");
            commApi = true;
        }
        catch (Exception e)
        {
            commApi = false;
        }
    }


    /**
    *  Determine whether the client has the SSL ConnectionModel class.
    */
    private static final void detectSslModel()
    {
        try
        {
            Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");
            sslModel = true;
        }
        catch (Exception e)
        {
            sslModel = false;
        }
    }
    
    /**
    *  Detects whether the Dialog class has a constructor taking an owner Dialog.
    */
    private static final void detectDialogOwner()
    {
        try
        {
        	Class clazz = dialogClass != null ? dialogClass : (dialogClass = loadClass("java.awt.Dialog")); 
             
            // Succeeds only when Dialog has a constructor taking a Dialog owner.
            clazz.getConstructor(new Class[] { clazz });
            
            dialogOwner = true;
        }
        catch (Exception e)
        {
            dialogOwner = false;
        }
    }

    public final static boolean isIbmOs2Jvm()
    {
        return (ibmJvm && os2);
    }
    
    public final static boolean isJavaSound()
    {
        return javaSound;
    }

    public final static boolean isSunAudio()
    {
        return sunAudio;
    }

    public final static boolean isCursorSupport()
    {
        return cursorSupport;
    }

    public final static boolean isCommApi()
    {
        return commApi;
    }
    
    public final static boolean isSslModel()
    {
        return sslModel;
    }

    public final static boolean isDialogOwner()
    {
        return dialogOwner;
    }

    public final static boolean isUnixLike()
    {
        return unixLike;
    }
    
    public final static boolean isGenericPlatform()
    {
        return (!windows && !macOs && !macOsX && !os2);
    }
    
    public final static boolean isMacOs()
    {
        return macOs;
    }
    
    public final static boolean isOs2()
    {
        return os2;
    }
    
    public final static boolean isAppleJvm()
    {
        return appleJvm;
    }
    
    public final static boolean isLegacyWindowsOrHpUx()
    {
        return ((netscape4 && windows9x) || hpUx);
    }
    
    public final static boolean isIeBrowser()
    {
        return ieBrowser;
    }

    public final static boolean isMicrosoftOrIbmOs2Jvm()
    {
        return (microsoftJvm || (ibmJvm && os2));
    }
    
    public final static boolean isIbmAixOrDigitalUnix()
    {
        return ((ibmJvm && aix) || digitalUnix);
    }

    public final static boolean isAppleJvmNotMacOsX()
    {
        return ((appleJvm && !macOsX));
    }

    public final static boolean isNetscapeOrLinux()
    {
        return (netscape4 || linux);
    }

    public final static boolean isNetscape4Windows()
    {
        return (netscape4 && windows9x);
    }

    public final static boolean isWindows()
    {
        return windows;
    }

    public final static boolean isUnixOrLinuxLike()
    {
        return (linux || hpUx || (netscape4 && solaris));
    }

    public final static boolean isMacOsXNoSetLocation() 
    {
        // Setting citrix.useSetLocation to "true" (any case) makes Mac OS X behave as if
        // setLocation is usable.
        String forceMacOsXSetLocation = getProperty("citrix.useSetLocation", null);
        boolean forceSLAction = (forceMacOsXSetLocation != null && forceMacOsXSetLocation.equalsIgnoreCase("true"));
        
        return (macOsX && !forceSLAction);
    }
    
    public final static boolean isGenericJava12()
    {
        return (isGenericPlatform() && javaVersion >= 1.2);
    }
    
    public final static boolean isNullOrMaxChar(char character) 
    {
        return (character == 0 || character == 0xFFFF);
    }
    
    public final static String getEncodingName(String encoding)
    {
        // Returns null for names not in the first column of ENCODING_ALIASES or not supported by
        // this JVM.
        return (String) encodingMap.get(encoding);
    }

    /**
     * Load the named class with Class.forName.
     * @param className Name of the class to load.
     * @return The named class.
     * @throws NoClassDefFoundError if the class could not be located.
     */
    static Class loadClass(String className) {
    	try {
    		return Class.forName(className);
    	} catch (ClassNotFoundException e) {
    		// Turns the checked exception into an Error, so callers catching only Exception will
    		// not see it.
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
    
}
