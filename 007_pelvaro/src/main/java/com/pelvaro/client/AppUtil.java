package com.pelvaro.client;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.util.PlatformInfo;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.BreakIterator;
import java.util.Stack;
import java.util.Vector;

// ---------------------------------------------------------------------------
/**
* Provides misc utility functions
**/
final public class AppUtil implements ConfigurableItem {
    //------------------------------------------------------------------------
    /** The log prefix constant. */
    private static final String LOG_PREFIX = "Util>               ";

    /** The pn icon image. */
    private static Image pnIconImage = null;    

    /** The big ica image. */
    private static Image bigIcaImage = null;

    /** The custom folder image. */
    private static Image customFolderImage = null;

    /** The blank image. */
    private static Image blankImage = null;

    /** The default ica image. */
    private static Image defaultIcaImage = null;

    /** The pn farm image. */
    private static Image pnFarmImage = null;

    /** The default farm image. */
    private static Image defaultFarmImage = null;

    /** The size mode. */
    public static int sizeMode = 0;

    /** The last size mode. */
    public static int lastSizeMode;

    /** The mode auto. */
    public static int modeAuto = 1;
    
    /** The mode fixed. */
    public static int modeFixed = 2;

    /** The mode width only. */
    public static int modeWidthOnly = 1;
    
    /** The mode height only. */
    public static int modeHeightOnly = 2;

    /** To determine whether already initialized. */
    public static boolean initialized = false;

    /** The active frame. HACK */
    public static Frame activeFrame = null;

    /** The anon client name constant, used when no other client name can be found. */
    private static final String ANON_CLIENT_NAME = "AnonJava";

    /** Max horizontal resolution. */
    public static final int MAX_HRES = 2048;
           
    /** Max vertical resolution. */
    public static final int MAX_VRES = 2048;

    /** The keyboard layout names */
    private static final String[] KEYBOARD_LAYOUT_NAMES = {
        "(Server Default)"                    , "Albanian" ,
        "Belarusian"                          , "Belgian Dutch" ,
        "Belgian French"                      , "Brazilian (ABNT)" ,
        "British"                             , 
        "Bulgarian (Latin)"                   , "Bulgarian" ,
        "Canadian English (Multilingual)"     , 
        "Canadian French (Multilingual)"      , "Canadian French" ,
        "Croatian"                            , "Czech (QWERTY)" ,
        "Czech"                               , "Danish" ,
        "Dutch"                               , "Estonian" ,
        "Finnish"                             , "French" ,
        "German (IBM)"                        , "German",
        "Greek (220) Latin"                   , "Greek (220)" ,
        "Greek (319) Latin"                   , "Greek (319)" ,
        "Greek Latin"                         , "Greek" ,
        "Hungarian 101-Key"                   , "Hungarian" ,
        "Icelandic"                           , "Irish" ,
        "Italian (142)"                       , "Italian" ,
        "Japanese"                            , "Korean" ,
        "Latin American"                      , 
        "Latvian (QWERTY)"                    , "Latvian" ,
        "Lithuanian"                          , "Norwegian" ,
        "Polish (214)"                        , "Polish (Programmers)" ,
        "Portuguese"                          , "Romanian" ,
        "Russian (Typewriter)"                , "Russian" ,
        "Serbian (Cyrillic)"                  , "Serbian (Latin)" ,
        "Slovak (QWERTY)"                     , "Slovak" ,
        "Slovenian"                           , "Spanish Variation" ,                
        "Spanish"                             , "Swedish" ,
        "Swiss French"                        , "Swiss German" ,
        "Taiwan"                              , "Turkish (F)" ,
        "Turkish (Q)"                         , "Ukrainian" ,
        "United Kingdom"                      , "US" ,
        "US-Dvorak for Right hand"            , 
        "US-Dvorak for left hand"             , "US-Dvorak" ,
        "US-International"
    };

    /**  The constant for the no special setting flag. */
    public static final int DEFAULT_FLAG = 0;

    /** The keyboard layout code */
    private static final int [] KEYBOARD_LAYOUT_CODES = {
                         DEFAULT_FLAG,  // (Server Default)
                         1052,          // Albanian
                         1059,          // Belarusian
                         2067,          // Belgian Dutch
                         2060,          // Belgian French
                         1046,          // Brazilian (ABNT)
                         2057,          // British
                         66562,         // Bulgarian (Latin)
                         1026,          // Bulgarian
                         4105,          // Canadian English (Multilingual)
                         68620,         // Canadian French (Multilingual)
                         3084,          // Canadian French
                         1050,          // Croatian
                         66565,         // Czech (QWERTY)
                         1029,          // Czech
                         1030,          // Danish
                         1043,          // Dutch
                         1061,          // Estonian
                         1035,          // Finnish
                         1036,          // French
                         66567,         // German (IBM)
                         1031,          // German
                         197640,        // Greek (220) Latin
                         66568,         // Greek (220)
                         263176,        // Greek (319) Latin
                         132104,        // Greek (319)
                         328712,        // Greek Latin
                         1032,          // Greek
                         66574,         // Hungarian 101-Key
                         1038,          // Hungarian
                         1039,          // Icelandic
                         6153,          // Irish
                         66576,         // Italian (142)
                         1040,          // Italian
                         1041,          // Japanese
                         1042,          // Korean
                         2058,          // Latin American
                         66598,         // Latvian (QWERTY)
                         1062,          // Latvian
                         1063,          // Lithuanian
                         1044,          // Norwegian
                         66581,         // Polish (214)
                         1045,          // Polish (Programmers)
                         2070,          // Portuguese
                         1048,          // Romanian
                         66585,         // Russian (Typewriter)
                         1049,          // Russian
                         3098,          // Serbian (Cyrillic)
                         68634,         // Serbian (Latin)
                         66587,         // Slovak (QWERTY)
                         1051,          // Slovak
                         1060,          // Slovenian
                         66570,         // Spanish Variation
                         1034,          // Spanish
                         1053,          // Swedish
                         4108,          // Swiss French
                         2055,          // Swiss German
                         1028,          // Taiwan
                         66591,         // Turkish (F)
                         1055,          // Turkish (Q)
                         1058,          // Ukrainian
                         2057,          // United Kingdom
                         1033,          // US
                         263177,        // US-Dvorak for Right hand
                         197641,        // US-Dvorak for left hand
                         66569,         // US-Dvorak
                         132105         // US-International
    };

    /** The keyboard type names */
    private static final String [] KEYBOARD_TYPE_NAMES = {
        "(Default)",
        "IBM PC/XT or compatible keyboard",
        "101 Keyboard (Japanese)",
        "106 Keyboard (Japanese)",
        "NEC PC-9800 on PC98-NX (Japanese)",
        "NEC PC-9800 on PC98-NX 2 (Japanese)",
        "NEC PC-9800 Windows 95 and 98 (Japanese)",
        "NEC PC-9800 Windows NT (Japanese)",
        "Japanese Keyboard for 106n (Japanese)",
        "DEC LK411-JJ Keyboard (Japanese)",
        "DEC LK411-AJ Keyboard (Japanese)"
    };
    /** The keyboard type code */
    private static final int [] KEYBOARD_TYPE_CODES = {
        786436,      // (Default)
        786436,      // IBM PC/XT or compatible keyboard
        786439,      // 101 Keyboard (Japanese)
        34340871,    // 106 Keyboard (Japanese)
        -2129723385, // NEC PC-9800 on PC98-NX (Japanese)
        -2112946169, // NEC PC-9800 on PC98-NX 2 (Japanese)
        -2096168953, // NEC PC-9800 Windows 95 and 98 (Japanese)
        -2079391737, // NEC PC-9800 Windows NT (Japanese)
        -2046033913, // Japanese Keyboard for 106n (Japanese)
        -2062811129, // DEC LK411-JJ Keyboard (Japanese)
        -2029256697  // DEC LK411-AJ Keyboard (Japanese)
    };

    /**
     * This stack holds the candidate owner frames, with the most recently fronted frame on top.
     */
    private static Stack frameStack = new Stack();

    private static URL workingDirUrl = null;
    /**
     * This is true until the directory has been set or derived once.
     */
    private static boolean workingDirPending = true;
    // ---------------------------------------------------------------------------
    /**
    * Suppresses default constructor, ensuring non-instantiability.
    **/
    private AppUtil ()  {    }

    public final static String getClientName(IcaProfile icaProfile) {
        String clientName = null;

        //Default clientName is derived from localhost with user override in the profile
        //clientName is not specified, but use host name is specified as false
        //clientName is specified
        //if all else fails, will derive from ANON_CLIENT_NAME

        do {
            // The do/while(false) is a block that the breaks can leave early. A user-level
            // ClientName always wins.
            clientName = icaProfile.po("user", "WFClient", "ClientName", null);
            if (clientName != null)
            { // user defined so, grab it
                //break from here -- has higher priority
                break;
            }

            // The client-level ClientName is consulted only when UseHostname is explicitly false.
            // Otherwise the host name is preferred.
            if (!icaProfile.lo("client", "WFClient", "UseHostname", true)) {
              //no clientnames are specified
              //not use host name either
              clientName = icaProfile.po("client", "WFClient", "ClientName", null);

              if (clientName != null) 
              {
                 //clientName was specified in the config file -- use that
                 //break from here               
                 break;
              }

            }

            // if all else fails, use the local host name..
            clientName = getLocalHostName();
            if (clientName != null) {
                // got one, break
                break;
            }

        } while (false);

        // This is reached only when no profile name was set and the host name was unavailable or
        // "localhost". icaProfile itself must not be null.
        if (clientName == null) {
            // only use the default if it failed, but it shouldn't
            clientName = ANON_CLIENT_NAME;
        }
        return clientName;
    }

    public final static String getLocalHostName() {
        String clientName = null;
        try {
            clientName = InetAddress.getLocalHost().getHostName();
            // "localhost" does not identify the machine, so it is treated as no name and the
            // caller falls back to another source.
            if ("localhost".equalsIgnoreCase(clientName)) {
                clientName = null;
            }
        } catch (SecurityException e) { // applet
            clientName = null;
        } catch (UnknownHostException e) {
            clientName = null;
        }

        return clientName;
    }

    // ---------------------------------------------------------------------------
    /**
    * getDesiredWidth
    *
    * Get the desired horizontal resolution and range-chk it
    * 
    * @param icaProfile The profile
    * @return The desired horizontal resolution value.
    **/
    public static int getDesiredWidth (IcaProfile icaProfile) {
        int dhres = -1;
        if (icaProfile != null) {

            // A "width" entry above 15 takes precedence when sizeMode is modeWidthOnly, and it is
            // capped at MAX_HRES instead of being replaced by the fallback.
            if(sizeMode == modeWidthOnly) {
                dhres = icaProfile.mo("width", 10, -1);
                if(dhres > 15) {
                    return Math.min(dhres, MAX_HRES);
                }
            }

            int winType = icaProfile.mo("DesiredWinType", 10, -1);
            // DesiredWinType 6 sizes the window to ScreenPercent of the screen, and 7 uses the
            // full screen. For example, a 1280-wide screen at 75 percent gives 1280 * 75 / 100 =
            // 960. Multiplying first keeps the percentage from truncating to 0.
            if(winType == 6 || winType == 7) {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                if(winType == 6) {
                    int  ScreenPercent = icaProfile.mo("ScreenPercent", 10, 100);
                    screenSize.width *= ScreenPercent;
                    screenSize.width /= 100;
                }
                dhres = screenSize.width;
            } 

            // -1 means "not set". When no window type applies, the profile entry is tried first,
            // then the Thinwire3.0 value in the system section, then the one in the global
            // section.
            if (dhres == -1) {
                dhres = icaProfile.mo("DesiredHRes", 10, -1);
            }
            if (dhres == -1) {
                dhres = icaProfile.mo("system", 
                 "Thinwire3.0", "DesiredHRes", 10, -1);
            }
            if (dhres == -1) {
                dhres = icaProfile.mo("global", 
                 "Thinwire3.0", "DesiredHRes", 10, -1);
            }
        }
        // Anything outside 16 to MAX_HRES becomes 640. This includes a screen-derived width above
        // 2048, for example a 2560-wide screen at 100 percent.
        if (dhres <= 15 || dhres > MAX_HRES) {
            // fall-back value
            dhres = 640;
        }

        return dhres;
    }

    // ---------------------------------------------------------------------------
    /**
    * getDesiredHeight
    *
    * Get the desired vertical resolution and range-chk it
    * 
    * @param icaProfile The profile
    * @return The desired vertical resolution value.
    **/
    public static int getDesiredHeight (IcaProfile icaProfile) {
        int dvres = -1;
        if (icaProfile != null) {

            if(sizeMode == modeWidthOnly) {
                dvres = icaProfile.mo("height", 10, -1);
                if(dvres > 15) {
                    return Math.min(dvres, MAX_VRES);
                }
            }

            // This uses the same window type and screen percentage rules as getDesiredWidth. An
            // example is a 1024-high screen at 50 percent giving 512.
            int winType = icaProfile.mo("DesiredWinType", 10, -1);
            if(winType == 6 || winType == 7) {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                if(winType == 6) {
                    int  ScreenPercent = icaProfile.mo("ScreenPercent", 10, 100);
                    screenSize.height *= ScreenPercent;
                    screenSize.height /= 100;
                }
                dvres = screenSize.height;
            } 

            if (dvres == -1) {
                dvres = icaProfile.mo("DesiredVRes", 10, -1);
            }
            if (dvres == -1) {
                dvres = icaProfile.mo("system",
                                    "Thinwire3.0", 
                                    "DesiredVRes", 10, -1);
            }
            if (dvres == -1) {
                dvres = icaProfile.mo("global", 
                                "Thinwire3.0", 
                                    "DesiredVRes", 10, -1);
            }
        }
        // Anything outside 16 to MAX_VRES becomes 480.
        if (dvres <= 15 || dvres > MAX_VRES) {
            // fall-back value
            dvres = 480;
        }

        return dvres;
    }

    /**
     *  Sleep is simple and not precise or signal safe
     *
     * @param seconds  The number of seconds to sleep.
     */
    public static void sleepSeconds(int seconds) {
        try {
            // Thread.sleep throws for a negative value. An interrupt ends the sleep early and
            // clears the thread's interrupted status.
            Thread.sleep(1000*seconds);
        }
        catch(InterruptedException ie) {
        }
    }

    // ---------------------------------------------------------------------------
    /**
    * loadImage
    * 
    * @param component The component.
    * @param name The name.
    * @return the image.
    **/
    public static Image loadImage (Component component, String name) 
    {
        Image image = null;

        // Get it from the jar
        InputStream imageStream = component.getClass().getResourceAsStream("/" + name.replace('\\', '.'));

        if (imageStream != null)  {            
            // convert to image
            try
            {
                byte[] imageBytes = new byte[1024];
                int bytesRead = 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(imageBytes.length);
                // The stream is read in 1 KB chunks until read() returns -1. Zero-length reads are
                // skipped.
                while(bytesRead >= 0) {
                    if (bytesRead > 0) {
                        baos.write(imageBytes, 0, bytesRead);
                    }
                    bytesRead = imageStream.read(imageBytes, 0, imageBytes.length);
                }
                imageBytes = baos.toByteArray();
                image = Toolkit.getDefaultToolkit().createImage(imageBytes, 0, (int) imageBytes.length);
            } catch(IOException ioe) {
                image = null;
            }
        }

        if(image == null)
        {
            // If we didn't get it, look for it relative to the working directory
            try {
                URL imageUrl = getWorkingDirectory();
                // Toolkit.getImage loads lazily and returns an Image object even for a missing
                // file, so a bad path does not reach the blank-image step.
                image = Toolkit.getDefaultToolkit().getImage(new URL(imageUrl, name));
            }
            // error loading icon -> not a big problem
            catch (MalformedURLException e1)  {
                image = null;
            } catch (SecurityException e) {
                image = null;
            }
        }

        if(image == null)
        {
            // still don't have one, make a blank
            MemoryImageSource mis = new MemoryImageSource(1, 1, ColorModel.getRGBdefault(), new int[1], 0, 1);
            image = Toolkit.getDefaultToolkit().createImage(mis);
        }

        return image;
    }

    // ---------------------------------------------------------------------------
    /**
    * setFrameIcon
    * 
    * @param frame The frame.
    **/
    public static void setFrameIcon (Frame frame) {

        if (pnIconImage == null) {
            pnIconImage = loadImage(frame, "com/pelvaro/client/pnicon.gif");    
        }        

        // This blocks the calling thread until the icon has loaded, so the frame gets a complete
        // image.
        waitForImage(frame, pnIconImage);
        frame.setIconImage(pnIconImage);

    }

    // ---------------------------------------------------------------------------
    /**
    * Return the big ICA picture for the application.
    *
    * @param component The component.
    */
    public static Image getBigIcaImage(Component component) {

        if (bigIcaImage == null) {

            // The component only supplies a class for the resource lookup, so a throwaway Panel is
            // enough. The loaded image is cached for all later callers.
            if (component == null) {
                component = new Panel();
            }

            bigIcaImage = loadImage(component, "com/pelvaro/client/bigica.gif");
        }

        return bigIcaImage;
    }

    // ---------------------------------------------------------------------------
    /**
    * Return the custom folder picture
    * @param component The component.
    */
    public static Image getCustomFolderImage(Component component) {

        if (customFolderImage == null) {

            if (component == null) {
                component = new Panel();
            }

            customFolderImage = loadImage(component, "com/pelvaro/client/customfolder.gif");
        }

        return customFolderImage;
    }

    // ---------------------------------------------------------------------------
    /**
    * Return the default ICA application picture.
    */
    public static Image getDefaultIcaImage(Component component) {

        if (defaultIcaImage == null) {

            if (component == null) {
                component = new Panel();
            }

            defaultIcaImage = loadImage(component, "com/pelvaro/client/defaultica.gif");
        }

        return defaultIcaImage;
    }

    // ---------------------------------------------------------------------------

    /**
    * Return the farm picture for the application.
    */
    public static Image getPnFarmImage(Component component) {
        if (pnFarmImage == null) {

            if (component == null) {
                component = new Panel();
            }

            pnFarmImage = loadImage(component, "com/pelvaro/client/pnfarm.gif");
        }

        return pnFarmImage;
    }

    // ---------------------------------------------------------------------------
    /**
    * Return the default farm picture.
    */
    public static Image getDefaultFarmImage(Component component) {

        if (defaultFarmImage == null) {

            if (component == null) {
                component = new Panel();
            }

            defaultFarmImage = loadImage(component, "com/pelvaro/client/defaultfarm.gif");
        }

        return defaultFarmImage;
    }


    // ---------------------------------------------------------------------------
    /**
    * writeShortToBytes
    * 
    * @param ret The bytes to add the short to.
    * @param index The index in to the bytes array to add the short
    * @param val The value to add.
    * @return The new index in to the bytes array.
    **/
    final public static int writeShortToBytes (byte[] ret, int index, int val) {

        // Values are written little-endian, low byte first. For example, 0x1234 becomes 0x34 then
        // 0x12. The array must have room for 2 bytes at index.
        ret[index++] = (byte)(val);
        ret[index++] = (byte)(val >> 8);
        return index;
    }

    // ---------------------------------------------------------------------------
    /**
    * writeIntToBytes.
    * 
    * @param ret The bytes to add the integer to.
    * @param index The index in to the bytes array to add the integer
    * @param val The value to add.
    * @return The new index in to the bytes array.
    **/
    final public static int writeIntToBytes (byte[] ret, int index, int val) {

        // Values are written little-endian. For example, 0x01020304 becomes 04 03 02 01. The
        // returned index is index + 4.
        ret[index++] = (byte)(val);
        ret[index++] = (byte)(val >> 8);
        ret[index++] = (byte)(val >> 16);
        ret[index++] = (byte)(val >> 24);
        return index;
    }

    final public static void writeShort(ByteArrayOutputStream baos, int val)
    {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, and the bytes are written in
        // the same order as writeShortToBytes.
        baos.write((byte) (val));
        baos.write((byte) (val >> 8));
    }

    final public static void writeInt(ByteArrayOutputStream baos, int val)
    {
        baos.write((byte) (val));
        baos.write((byte) (val >> 8));
        baos.write((byte) (val >> 16));
        baos.write((byte) (val >> 24));
    }

    // ---------------------------------------------------------------------------
    // a conversion id of 1 means two bytes per character, anything else one byte
    final public static int stringByteLength(int nConvId, String s, int cbNullTerminatorSize) {
        // For example, "abc" with a 1-byte terminator and conversion id 1 gives (3 + 1) * 2 = 8
        // bytes.
        return (s.length() + cbNullTerminatorSize) * 
            (nConvId == 1 ? 2 : 1);
    }
    // ---------------------------------------------------------------------------

    // Note: this copies into the buffer, but does not 
    // null terminate!
    final public static void writeString(byte[] abData, int cbOffset, int cbConvId, String s) {

        // length should be allocated by validateBuffer
        int incr = (cbConvId == 1 ? 2 : 1);
        for (int i = 0; i < s.length(); i++) {
            // With conversion id 1, each char is written as a UTF-16 little-endian unit. Otherwise
            // only its low byte is written, so chars above 0xFF lose their high byte. Nothing is
            // bounds-checked, so the caller sizes abData.
            abData[cbOffset + i * incr] = (byte) (s.charAt(i));
            if (cbConvId == 1) {
                abData[cbOffset + i * incr + 1] = (byte) (s.charAt(i) >>> 8);
            }
        }
    }

    // ---------------------------------------------------------------------------
    final public static void writeNullTerminatedString(byte[] abData, int cbOffset, int cbConvId, String s) 
    {
        writeString(abData, cbOffset, cbConvId, s);

        int incr = (cbConvId == 1 ? 2 : 1);

        int nstrlen = s.length();
        abData[cbOffset + nstrlen * incr] = 0;
        if (incr == 2) {
            abData[cbOffset + nstrlen * incr + 1] = 0;
        }
    }


    /**
     * parseLongOr
     * 
     * @param strLong The string with a long in it that we are attempting to parse.
     * @param radix The radix to use for conversion.
     * @param dvDefault The default value if the string does not contain a long value.
     * @return The converted value or the default value depending on whether the conversion was successful.
     **/
    public static final long parseLongOr(String strLong, int radix, long dvDefault) {

        long result = dvDefault;
        if (strLong != null) {
            // The "0x" prefix is removed only for radix 16 and only when digits follow it. A bare
            // "0x", a sign before the prefix, or any parse failure returns dvDefault.
            if ((radix == 16) && (strLong.length() > 2) && 
                    (strLong.startsWith("0x") || strLong.startsWith("0X"))) {
                strLong = strLong.substring(2, strLong.length());
            }

            try
            {
                result = Long.parseLong(strLong, radix);
            }
            catch (NumberFormatException nfe)
            {
            }
            catch (Throwable t)
            {
            }
        }
        return result;
    }

    /**
     * parseIntOr
     * 
     * @param strInt The string with an int in it that we are attempting to parse.
     * @param radix The radix to use for conversion.
     * @param dvDefault The default value if the string does not contain an int value.
     * @return The converted value or the default value depending on whether the conversion was successful.
     **/
    public static final int parseIntOr(String strInt, int radix, int dvDefault) {
        // Only the low 32 bits of the long are kept. For example, "0xFFFFFFFF" in radix 16 parses
        // to 4294967295 and becomes -1.
        return (int) parseLongOr(strInt, radix, dvDefault);
    }

    /**
    * parseBooleanOr
    * 
    * @param strBool The string with a boolean in it that we are attempting to parse.
    * @param dvDefault The default value if the string does not contain a boolean value.
    * @return The converted value or the default value depending on whether the conversion was successful.
    **/
    public static final boolean parseBooleanOr(String strBool, boolean dvDefault) {
        boolean result = dvDefault;
        if (strBool != null) {
            // Matching ignores case. A string that is in neither list leaves dvDefault.
            String locstring = strBool.toLowerCase();
            if(locstring.equals("true") || locstring.equals("t") || 
                    locstring.equals("1") || locstring.equals("yes") || 
                    locstring.equals("on")) {
                result = true;
            }
            else if(locstring.equals("false") || locstring.equals("f") || 
                    locstring.equals("0") || locstring.equals("no") || 
                    locstring.equals("off")) {
                result = false;
            }
        }
        return result;
    }

    /**     
     * toHexByte
     *
     * @param b, a byte
     * @return b, as a hex string --- no error checkin in this code...
     */
    public static final String toHexByte(byte b)  {
        // OR-ing in 0x100 forces three hex digits so that substring(1) keeps two, with a leading
        // zero. For example, 5 gives "105" and then "05", and -1 gives "1ff" and then "ff".
        return (Integer.toString((b & 0xFF) | 0x100,16)).substring(1);
    }

    public static final String[] getIndexedStrings(IcaProfile profile, String secProtocol
      ,String secName ,String baseName , int num)
    {
        String[] strings;
        String str = null;

        // fill the string array with combinations from baseName + integer
        if (num <= 0)
        {
            // find num of params
            num  = 0;
            do
            {
                // Entries are named baseName, baseName2, baseName3 and so on; there is never a "1"
                // suffix. Counting stops at the first missing name.
                String strname = (num == 0 ? baseName : baseName + (num+1));
                str = profile.po(secProtocol, secName, strname, null);
                if (str != null)
                    num++;
            }
            while (str != null);
        }
        if(num == 0)
            str =null;
        else
        {
            strings = new String[num];
            for (int i = 0; i < num; i++)
            {
                str = (i == 0 ? baseName : baseName + (i+1));
                strings[i] = profile.po(secProtocol, secName, str, null);  
            }
            return strings;
        }

        return null;
    }
 
    // ---------------------------------------------------------------------------
    /**
    * Get an array of strings with indexed name pattern.
    *
    * @param profile The profile.
    * @param baseName To make up the names.
    * @param num The number of strings to get.
    * @return array of strings
    */
    public static final String[] getIndexedStrings(IcaProfile profile, String baseName, int num)
    {
        String[] strings;
        String str = null;

        // fill the string array with combinations from baseName + integer
        if (num <= 0)
        {
            // find num of params
            num  = 0;
            do
            {
                // Entries use the same naming as the other overload. A positive num skips the
                // counting.
                String strname = (num == 0 ? baseName : baseName + (num+1));
                str = (String) profile.po(strname, (String) null);
                if (str != null)
                    num++;
            }
            while (str != null);
        }
        if(num == 0)
            str =null;
        else
        {
            strings = new String[num];
            for (int i = 0; i < num; i++)
            {
                str = (i == 0 ? baseName : baseName + (i+1));
                strings[i] = (String) profile.po(str, (String) null);  
            }
            //check if the there is really a string in the strings array   
            boolean isStrExisted = false;
            for (int i = 0; i < num; i++)
            {
                if(strings[i]!=null)
                    isStrExisted = true;
            }

            // null is returned when none of the looked-up entries were present.
            if(isStrExisted)
                return strings;
        }

        return null;
    }

    public static final String[] wrapText(String text, int width, FontMetrics fm)  {
        return wrapText(text, width, -1, fm);
    }

    // ---------------------------------------------------------------------------
    /**
    * Wrap some text so it will be displayed nicely.
    *
    * @param text The text string.
    * @param width Wrap line when this width is reached.
    * @param maxlines Maximum number of lines to wrap to.
    * @param lm The metrics for the wrap text.
    * @return The wrapped text array.
    */
    public static final String[] wrapText (String text, int width, int maxlines, FontMetrics lm) {

        // Line-break positions come from the BreakIterator. "first" is where the line being built
        // starts, and "previousSubStart" is where the current break segment starts.
        BreakIterator bt = BreakIterator.getLineInstance();
        bt.setText(text);

        Vector    result = new Vector();
        int       lines  = 0;

        int       last   = bt.last();
        int       first  = bt.first();
        int       previousSubStart = first;

        int       prevLineWidth = -1;
        String    prevSubString = null;
        String    prevResult    = null;

        // find lines in text
        while (first < last) {
            int next = bt.next();

            if (next == BreakIterator.DONE) {
                next = last;
            }

            String subString = text.substring(first, next);
            int    lineWidth = lm.stringWidth(subString);

            // Once maxlines lines have been emitted, the last emitted line is replaced by a
            // version ending in "...". The two-argument overload passes -1, which lines never
            // reaches, so it never truncates.
            if (lines == maxlines) {
                // just add elipses to the last string
                final String elipses = "...";
                int          elipsesLength = lm.stringWidth(elipses);

                // prevResult is still null when no line has been emitted yet, for example when
                // maxlines is 0. In that case there is nothing to put the ellipsis on.
                if (prevResult == null) {
                    // just return an empty array...
                    return new String[0];
                }

                String prevResultStr = prevResult;

                // create shorter string
                if (lm.stringWidth(prevResult) + elipsesLength > width) {
                    int         limit = width - elipsesLength;
                    BreakIterator ct = BreakIterator.getCharacterInstance();
                    ct.setText(prevResult);
                    String elipsesResult = "";

                    for (int subStart = ct.last(); subStart != BreakIterator.DONE;
                    subStart = ct.previous()) {
                        elipsesResult = prevResult.substring(0, subStart);

                        if (lm.stringWidth(elipsesResult) <= limit) {
                            break;
                        }
                    }

                    prevResultStr = elipsesResult;
                }

                result.setElementAt(prevResultStr + elipses, lines - 1);
                break;
            }
            else if (lineWidth > width) { // break string
                lines ++;

                // A single segment that is wider than the line, or a previous piece that was
                // already too wide, has to be split between characters instead of at a word break.
                if (first == previousSubStart || prevLineWidth > width) {
                    // break word
                    BreakIterator ct = BreakIterator.getCharacterInstance();
                    int firstStart = ct.first();
                    int subStart;
                    String characterResult;
                    ct.setText(subString);

                    // This walks backwards from the end of the segment and keeps the longest
                    // prefix that fits. "first" then advances past it, so the rest is wrapped on
                    // the next pass.
                    for (subStart = ct.last(); 
                        subStart != firstStart;
                        subStart = ct.previous())
                    {
                        characterResult = subString.substring(0, subStart);

                        if (lm.stringWidth(characterResult) <= width)
                        {
                            result.addElement(characterResult);
                            prevResult = characterResult;

                            first += subStart;
                            break;
                        }
                    }

                    // Not even one character fits the width, so wrapping stops here.
                    if (subStart == firstStart)
                    {
                        first = last;  // time to quit?
                    }
                }
                else
                { // add word before
                    // This emits the line built so far, without the current segment. Resetting
                    // "first" to the segment start makes that segment begin the next line.
                    result.addElement(prevSubString);

                    prevResult = prevSubString;
                    first = previousSubStart;
                }
            }
            else if (next == last)
            { // string in range, and the last piece
                result.addElement(subString);
                first = last;
            }

            // When a new line has just started, the remembered piece is only the current segment.
            // Otherwise it is the whole line up to this break.
            if (first == previousSubStart)
            {
                prevSubString = text.substring(previousSubStart, next);
                prevLineWidth = lm.stringWidth(prevSubString);
            }
            else
            {
                prevLineWidth = lineWidth;
                prevSubString = subString;
            }

            previousSubStart = next;
        }

        String[] realresult = new String[result.size()];

        for (int i = 0; i < result.size(); i++) {
            realresult[i] = (String) result.elementAt(i);
        }

        return realresult;
    }

    public static final int maxStringWidth(String[] text, FontMetrics lm) {
        int width = 0;

        // An empty array gives 0.
        for (int i = 0; i < text.length; i++) {
            int w = lm.stringWidth(text[i]);

            if (w > width) {
                width = w;
            }
        }

        return width;
    }

    public static boolean isValidProductKey (String prodKey) {
        final int PROD_KEY_LENGTH = 20;
        final char DASH = '-';

        boolean result = false;

        // A missing key (null or zero length) counts as valid. Any other key must match the
        // length, dash and checksum rules exactly.
        if (prodKey == null || prodKey.length() == 0) {
            result = true;
        } else {
            if ((prodKey.length() == PROD_KEY_LENGTH) && (prodKey.charAt(4) == DASH)
            && (prodKey.charAt(8) == DASH) && (prodKey.charAt(13) == DASH)) {
            // A valid key is 20 characters with dashes at indices 4, 8 and 13. This keeps indices
            // 0 to 8, including the dash at 8.
            String part2 = prodKey.substring(0, 9);
            // This keeps everything from the dash at index 13 to the end. With "0000" spliced
            // between the two parts, the string has the same length and dash positions as the key.
            String part3 = prodKey.substring(13);
            String part1 = prodKey.substring(9, 13);

            // the checksum is computed over the key with its checksum digits zeroed
            String keyWithoutChecksum = part2 + "0000" + part3;
            // The checksum is taken over the upper-cased text, so letter case outside the checksum
            // digits does not change the result.
            keyWithoutChecksum = keyWithoutChecksum.toUpperCase();

            int checksum = computeProductKeyChecksum(keyWithoutChecksum);
            int intval;

            try {
                // The four characters at indices 9 to 12 hold the checksum as hex. Masking to 16
                // bits matches computeProductKeyChecksum's range, so "ffff" and "FFFF" both give
                // 65535.
                intval = Integer.parseInt(part1, 16);
                intval &= 0xFFFF;

                if (intval == checksum) {
                result = true;
                } else {
                result = false;
                }
            } catch (NumberFormatException e) {
                result = false;
            }
            }
        }

        return result;
    }

    public static int computeProductKeyChecksum (String serialNumber) {
        // getBytes() uses the platform default charset. For the ASCII hex digits and dashes that a
        // valid key contains, this gives one byte per character.
        byte [] sndata = serialNumber.getBytes();
        int shift, byteSer;
        final int seed = 1098238873;
        long checksum = 0;

        for (int i = 0; i < sndata.length; i++)
        {
            // This picks byte (i % 4) of the seed, cycling through its four bytes from the lowest.
            // At i = 0 the term is (0 ^ shift) because byteSer * 0 + 0 is 0.
            shift    = (seed >> ((i % 4) * 8));
            shift   &= 0xFF;
            byteSer  = sndata[i];
            byteSer &= 0xFF;
            // An odd input byte moves its term up by 8 bits. The sum is kept in a long and only
            // reduced to 16 bits after the loop, so it cannot overflow part-way.
            checksum += ((byteSer * i + i) ^ shift) << ((byteSer & 1) * 8) ;	                
        }

        checksum &= 0xFFFF;
        return (int)checksum;
    }

    /**
     * getKeyboardLayoutNames
     * 
     * @return the keyboard layout names.
     **/
    public static String[] getKeyboardLayoutNames() {
        return KEYBOARD_LAYOUT_NAMES;
    }


    /**
     * getKeyboardLayoutCode.
     * 
     * @param name The string value of the keyboard layout for which we want the code.
     * @return the keyboard layout code for the specified String layout.
     **/
    public static int getKeyboardLayoutCode(String name) {
        int result = 0;
        // KEYBOARD_LAYOUT_NAMES and KEYBOARD_LAYOUT_CODES are parallel arrays, so both must keep
        // the same length and order. An unknown name gives 0, which is DEFAULT_FLAG, and name must
        // not be null.
        for (int i=0; i<KEYBOARD_LAYOUT_NAMES.length; i++) {
            if (name.equalsIgnoreCase(KEYBOARD_LAYOUT_NAMES[i])) {
                result = KEYBOARD_LAYOUT_CODES[i];
                break;
            }
        }
        return result;
    }

    /**
    * getKeyboardTypeNames 
    * 
    * @return the keyboard type names.
    **/
    public static String[] getKeyboardTypeNames() {
        return KEYBOARD_TYPE_NAMES;
    }

    /**
    * getKeyboardTypeCode
    * 
    * @param name The string value of the keyboard type.
    * @return The keyboard type code.
    **/
    public static int getKeyboardTypeCode(String name) {
        int result = 0;
        // The name and code arrays must stay aligned. An unknown name gives 0, not the "(Default)"
        // code.
        for (int i=0; i<KEYBOARD_TYPE_NAMES.length; i++) {
            if (name.equalsIgnoreCase(KEYBOARD_TYPE_NAMES[i])) {
                result = KEYBOARD_TYPE_CODES[i];
                break;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------
    /**
    * mapEncodingId
    *
    * Convert encoding id's sent by the host into character
    * converter ids.
    * 
    * @param encoding The encoding id.
    * @return The integer character converter id equivalent.
    **/
    public static int mapEncodingId(byte encoding) {

        // Any encoding id not listed here maps to 0.
        switch (encoding) {
        case -127:
            return 134401;

        case -126:
            return 131093;

        case -125:
            return 68865;

        case -124:
            return 3329;

        case -123:
            return 131095;

        case -122:
            return 65538;

        case -121:
            return 23;

        default:
            return 0;
        }
    } // endMethod() mapEncodingId


    // ---------------------------------------------------------------------------
    public static final short readShort(byte[] buf, int index)
    {
        // The result is signed, so the bytes FF FF give -1, whereas readUnsignedShort gives 65535.
        return (short) ((buf[index + 0] & 0xff) | (((buf[index + 1] & 0xff) << 8)));
    }

    // ---------------------------------------------------------------------------
    public static final int readInt(byte[] buf, int index)
    {
        // Byte 3 lands in the sign bit, so the bytes 01 00 00 80 give a negative value.
        return (buf[index + 0] & 0xff) | ((buf[index + 1] & 0xff) << 8) |
                ((buf[index + 2] & 0xff) << 16) | ((buf[index + 3] & 0xff) << 24);
    }   

    // ---------------------------------------------------------------------------
    public static final int readUnsignedShort(byte[] buf, int index)
    {
        return (int) ((buf[index + 0] & 0xff) | ((buf[index + 1] & 0xff) << 8));
    }

    // ---------------------------------------------------------------------------
    public static final int readUnsignedByte(byte[] buf, int index)
    {
        return (int) (buf[index + 0] & 0xff);
    }

    // ---------------------------------------------------------------------------
    /** 
    * Return utf16 characters as bytes.
    *
    * @param txt, possibly having some UTF16 characters
    * @return set of bytes with utf16 lang chars 2 bytes each
    */
    public static final byte[] toUtf16Bytes(String txt) 
    {
        if (txt == null || txt.length() == 0) {
            return new byte[0];
        }

        int cbLen = txt.length();
        // Each UTF-16 code unit becomes two bytes, low byte first. A surrogate pair becomes four
        // bytes.
        byte[] rgbData = new byte[cbLen * 2];

        for (int n = 0; n < txt.length(); n++)  {
            rgbData[2 * n] = (byte) (txt.charAt(n) & 0xFF);
            rgbData[2 * n + 1] = (byte) (txt.charAt(n) >>> 8);

        }
        return rgbData;
    }

    // ---------------------------------------------------------------------------
    /**
    * readString, reading two bytes per character.
    * 
    * @param abuf The byte array to read.
    * @param cbIndex the offset in to the byte array.  
    **/
    public static String readString(byte[] abuf, int cbIndex) {
        return readString(abuf, cbIndex, 1);
    }

    // a conversion id of 0 reads one byte per character, 1 reads two bytes per character
    public static String readString(byte[] abuf, int cbIndex, int nconvId) {
        StringBuffer rstring = new StringBuffer();

        // One byte per character maps to chars 0 to 255. Any conversion id other than 0 or 1
        // yields an empty string.
        if (nconvId == 0) {
            // Reading stops at a zero byte or at the end of the array, so a missing terminator is
            // tolerated.
            while (cbIndex < abuf.length && abuf[cbIndex] != 0) {
                rstring.append((char) (abuf[cbIndex++] & 0xFF));
            }
        }

        if (nconvId == 1) {
            // Characters are read as little-endian 16-bit units until a zero pair is found. A
            // trailing odd byte is never read.
            while (cbIndex < abuf.length - 1 && (abuf[cbIndex] != 0 || abuf[cbIndex + 1] != 0)) {
                rstring.append((char) ((abuf[cbIndex] & 0xFF) | ((abuf[cbIndex + 1] & 0xFF) << 8)));
                cbIndex += 2;
            }
        }

        return rstring.toString();
    }

    /**
    * getParentDialog.
    * 
    * @param component. The component with which we want to find a parent.
    * @return the parent dialog.
    **/
    public static Dialog getParentDialog (Component component) {

        Dialog dialogFind = null;

        if (component == null) 
            return dialogFind;

        // The component itself counts if it is a Dialog. Otherwise the nearest Dialog ancestor is
        // returned, or null if there is none.
        if (component instanceof Dialog) 
            return (Dialog) component;

        while (true) {

            if ((component = component.getParent()) == null) {
                return dialogFind;
            }

            if (component instanceof Dialog) {
                dialogFind = (Dialog) component;
                break; 
            }
        }

        return dialogFind;
    }

    /**
    * getParentFrame.
    * 
    * @param component The component with which we want to find a parent.
    * @return The parent frame for the specified parameter component.
    **/
    public static Frame getParentFrame (Component component) {
        // When activeFrame is set, it is returned regardless of the component passed in.
        if (activeFrame != null) {
            return activeFrame;
        }

        if (component == null) {
            //get an unparented frame
            return getDefaultFrame();
        }

        // A component that is not showing gets the hidden default frame. A showing component with
        // no Frame ancestor gets null.
        if(!component.isShowing()) {
            // a user will not be able to see this, return the default frame
            return getDefaultFrame();
        }

        Frame frameFind = null;

        if (component instanceof Frame) { 
            return (Frame) component;
        }

        while (true) {

            if (null == (component = component.getParent()))
                return frameFind;

            if (component instanceof Frame) {
                frameFind = (Frame) component;
                break; 
            }
        }

        return frameFind;
    }

    /**
    * getDefaultFrame.
    * 
    * @return the default frame.
    **/
    public static final Frame getDefaultFrame() {
        // A 10x10 frame centred on the screen is created only when the stack is empty. It is never
        // shown here.
        if (frameStack.empty()) {

            final int defaultWidth = 10;
            final int defaultHeight = 10;

            // Create a default frame
            Frame frame = new Frame();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            frame.setSize(defaultWidth, defaultHeight);
            frame.setLocation((screenSize.width - defaultWidth) / 2, 
            (screenSize.height - defaultHeight) / 2);

            frameStack.push(frame);
        }
        return (Frame) frameStack.peek();
    }

    /**
    * bringFrameToFront.
    * 
    * @param frame the frame to bring to the front.
    **/
    public static final void bringFrameToFront(Frame frame) {
        frameStack.removeElement(frame);
        // The frame moves to the top, so getDefaultFrame returns it from now on.
        frameStack.push(frame);
    }

    /** 
    * removeFrame.
    * @param frame the frame to remove.
    **/
    public static final void removeFrame(Frame frame) {
        frameStack.removeElement(frame);
    }



    /**
    * waitForImage
    * 
    * @param component The component.
    * @param image The image.
    **/
    public static void waitForImage(Component component, Image image) {
        MediaTracker tracker = new MediaTracker(component);
       
        try {
          // Every image uses ID 0, and the wait also ends if loading fails. An interrupt ends the
          // wait early.
          tracker.addImage(image, 0);
          tracker.waitForID(0); // wait for the image to finish loading
        } catch (InterruptedException ie) {}
       
        
    }

    /**
    * isApplicationFont
    * 
    * @param font The font.
    * @return Whether the font is an application font.
    **/
    public static boolean isApplicationFont(Font font) {

        // Only Apple JVMs that are not Mac OS X report an application font.
        if (!PlatformInfo.isAppleJvmNotMacOsX()) {
            return false;
        }
        // Don't use equals; null check necessary
        if (font != null && "Application".equals(font.getName())) {
            return true;
        }
        else {
            return false;
        }
    }


    // renames the dest file abc.ext to abc.ext.tmp, else abc.tmp, else abc.000
    // returns the renamed file if successful, else null
    public static File renameToTemp(File saveFile) {

        File outName = null;

        String parentPath = saveFile.getParent();
        File destDir = (parentPath == null ? null : new File(parentPath));
        // A bare relative name has no parent and gets null without any rename.
        if (destDir == null || !destDir.exists() || !destDir.canWrite()) {
            return null;            
        }
        String shortName = saveFile.getName();

        int index = shortName.indexOf('.');	// find where file ext begins, if present
        String baseFileName = shortName;

        // The full name is tried first, so "report.ica" becomes "report.ica.tmp". Then
        // "report.tmp" is tried, then "report.000".
        outName = new File(destDir, baseFileName + ".tmp");		
        if (!outName.exists()) {
            if (saveFile.renameTo(outName)) {
                return outName; // else rename failed
            }
        }

        // indexOf finds the first dot, so "a.b.c" gives the base "a". A name starting with a dot
        // skips this step.
        if (index > 0) { // if the file has got an extension
            baseFileName = shortName.substring(0, index); // name without the extension
            outName = new File(destDir, baseFileName + ".tmp");
            if (!outName.exists()) {
                if (saveFile.renameTo(outName)) {
                    return outName; // else rename failed
                }
            }
        }

        // try to rename with a new number
        outName = new File(destDir, baseFileName + ".000");
        if (saveFile.renameTo(outName)) {
            return outName; // else rename failed
        }

        //else even this failed -- our app cannot do anything at this stage
        return null;
    }

    public static int getEncryptionLevel(String encryptionStr) {
        int             encLevel = 1; 

        // Matching is exact and case-sensitive. null or an unknown name gives 1, the same as
        // "Basic".
        if("None".equals(encryptionStr)) {
            encLevel = 0;
        }
        else if("Basic".equals(encryptionStr)) {
            encLevel =  1;
        }
        else if("EncRC5-0".equals(encryptionStr)) {
            encLevel = 2;
        }
        else if("EncRC5-40".equals(encryptionStr)) {
            encLevel = 3;
        }
        else if("EncRC5-56".equals(encryptionStr)) {
            encLevel = 4;
        }
        else if("EncRC5-128".equals(encryptionStr)) {
            encLevel = 5;
        }

        return encLevel;
    }

    
    public static synchronized void setWorkingDirectory(URL workingDirUrl) {
      // An explicit value, even null, stops getWorkingDirectory from deriving one from user.dir.
      workingDirPending = false;
      AppUtil.workingDirUrl = workingDirUrl;
    }

    public static synchronized URL getWorkingDirectory() {
      if (workingDirPending) {
        try {
          String dir = System.getProperty("user.dir");
          AppUtil.workingDirUrl = new URL("file:" + dir + (dir.endsWith("/") ? "" : "/"));
        } catch (MalformedURLException ex) {
          AppUtil.workingDirUrl = null;
        } catch (SecurityException ex) {
          AppUtil.workingDirUrl = null;
        } finally {
          // The default is computed once, and a failure caches null without retrying.
          workingDirPending = false;
        }
      }

      return AppUtil.workingDirUrl;
    }

    public static String getClientSerialNumber(IcaProfile icaProfile) {
      String snStr = icaProfile.po("ClientSN", null);
      // A key that fails validation is dropped, so callers get either null or a key with a
      // matching checksum.
      if (!isValidProductKey(snStr)) {
        snStr = null;
      }
      return snStr;
    }

} // end class AppUtil
