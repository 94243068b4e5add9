/*
 * Static helpers for the client: a short local host name, images loaded with fallbacks, lenient
 * number and boolean parsing, name-to-code tables for keyboard layouts and types, AWT frame
 * helpers, moving a file aside and checking IPv4 address text. Several results are cached in
 * static fields on first use: the two icons, the default frame and the base URL. loadImage calls
 * getBaseUrl for its second lookup. Each name table is paired with a code array of the same
 * length, and the lookups go by shared index.
 */
package com.pelvaro.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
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
import java.util.StringTokenizer;

public final class ClientStrings {

    /**
     * Cached on the first getBigIcon call. loadImage never returns null, so the file is read only
     * once.
     */
    private static Image bigIcon = null;

    private static Image smallIcon = null;

    /**
     * Lowercase words that count as true. Callers lowercase their input before matching, so "YES"
     * and "On" also match.
     */
    private static final String[] trueStrings = { "true", "t", "1", "yes", "on" };

    private static final String[] falseStrings = { "false", "f", "0", "no", "off" };

    private ClientStrings() {
    }

    /**
     * Returns null for "localhost", when the host cannot be resolved, or when a security manager
     * refuses the lookup.
     */
    public static final String getClientHostName() {
        try {
            InetAddress clientAddr = InetAddress.getLocalHost();
            String hostName = clientAddr.getHostName();
            int dotpos = hostName.indexOf('.');
            // A dot at index 0 keeps the whole name. For "pc7.corp.example" the result is "pc7".
            if (dotpos > 0) {
               hostName = hostName.substring(0, dotpos);
            }
            // A label that is too long or holds a disallowed character is replaced by
            // getHostLabel, which with a limit of 20 may return the numeric address.
            if (!isValidHostName(hostName)) {
               hostName = getHostLabel(clientAddr, 20);
            }
            if (!"localhost".equalsIgnoreCase(hostName)) {
               return hostName;
            }
            else {
               return null;
            }
        }
        catch (java.lang.SecurityException se) {
            return null;
        }
        catch (java.net.UnknownHostException uhe) {
            return null;
        }
    }

    /**
     * Accepts at most 20 characters, each a Unicode letter, mark, number or one of the listed
     * punctuation types. Spaces, symbols and control characters fall to the default case and fail
     * the check.
     */
    private static boolean isValidHostName(String hostName) {
        if (hostName.length() > 20) {
            return false;
        }
        char[] hostChars = hostName.toCharArray();
        for (int i=0; i<hostChars.length; i++) {
            // For the punctuation cases, continue and break both move on to the next character, so
            // they act the same.
            switch (Character.getType(hostChars[i])) {
            default: return false;
            case Character.UPPERCASE_LETTER: break;
            case Character.LOWERCASE_LETTER: break;
            case Character.TITLECASE_LETTER: break;
            case Character.MODIFIER_LETTER: break;
            case Character.OTHER_LETTER: break;
            case Character.NON_SPACING_MARK: break;
            case Character.ENCLOSING_MARK: break;
            case Character.COMBINING_SPACING_MARK: break;
            case Character.DECIMAL_DIGIT_NUMBER: break;
            case Character.LETTER_NUMBER: break;
            case Character.OTHER_NUMBER: break;
            case Character.DASH_PUNCTUATION:
                continue;
            case Character.START_PUNCTUATION:
                continue;
            case Character.END_PUNCTUATION:
                continue;
            case Character.CONNECTOR_PUNCTUATION:
                continue;
            case Character.OTHER_PUNCTUATION:
                continue;
            }
        }
        return true;
    }

    /**
     * Prefers the host name when it fits maxLength and is made only of ASCII letters, digits, '-'
     * and '.'. Otherwise it falls back to the numeric address text. If that is empty, it returns
     * the truncated name with bad characters turned into '-'. For example, with a limit of 20,
     * "lab_pc" contains '_' and so yields the numeric address.
     */
    public static String getHostLabel(InetAddress address, int maxLength) {
        String hostName = address.getHostName();
        if ("".equals(hostName)) {
            hostName = null;
        }
        if (hostName != null) {
            boolean isValidHostName = true;
            // Truncation alone marks the name invalid, so an overlong name is never returned while
            // a numeric address exists.
            if (hostName.length() > maxLength) {
                isValidHostName = false;
                hostName = hostName.substring(0, maxLength);
            }
            char[] hostNameChars = hostName.toCharArray();
            for (int i=0; i<hostNameChars.length; ++i) {
                if (!isHostNameChar(hostNameChars[i])) {
                    isValidHostName = false;
                    hostNameChars[i] = '-';
                }
            }
            if (isValidHostName) {
                return hostName;
            }
            hostName = new String(hostNameChars);
        }
        // Reached only when the name was missing or invalid.
        String hostAddr = address.getHostAddress();
        if ("".equals(hostAddr)) {
            hostAddr = null;
        }
        if (hostAddr != null) {
            return hostAddr;
        }
        if (hostName != null) {
            return hostName;
        }
        return null;
    }

    private static boolean isHostNameChar(char c) {
        // Trace: below 'A', a character below '0' passes only if it is '-' or '.', and otherwise
        // passes only up to '9'. From 'A' up, it passes up to 'Z', or from 'a' up to 'z'. So ':'
        // through '@' and '[' through '`' are rejected.
        return c < 'A' ? c < '0' ? c == '-' || c == '.' : c <= '9' : c < 'a' ? c <= 'Z' : c <= 'z';
    }

    public static void sleepSeconds(int seconds) {
        try {
            // An interrupt ends the sleep early and the method returns normally.
            Thread.sleep(seconds*1000);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Tries three sources in order: a classpath resource, then a URL relative to getBaseUrl, then
     * a blank 1x1 image. The result is therefore never null.
     */
    public static Image loadImage(String resourceName) {
        Image im = null;
        // Backslashes in the name are replaced with '.' before the resource is looked up from the
        // classpath root.
        InputStream in = ClientStrings.class.getResourceAsStream("/" + resourceName.replace('\\', '.'));
        if (in != null) {
            try {
                byte[] buf = new byte[1024];
                ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
                // n starts at 0, so the first pass writes nothing and only triggers the first
                // read. The loop ends when read returns -1.
                for (int n=0; n >= 0; n = in.read(buf, 0, buf.length)) {
                    if (n > 0) {
                        bos.write(buf, 0, n);
                    }
                }
                buf = bos.toByteArray();
                im = Toolkit.getDefaultToolkit().createImage(buf, 0, buf.length);
            }
            catch (IOException ex) {
                im = null;
            }
        }
        // Reached when the resource is absent or reading it failed.
        if (im == null) {
            try {
                URL baseUrl = getBaseUrl();
                im = Toolkit.getDefaultToolkit().getImage(new URL(baseUrl, resourceName));
            }
            catch (MalformedURLException ex) {
                im = null;
            }
            catch (SecurityException ex) {
                im = null;
            }
        }
        if (im == null) {
            // fall back to a blank 1x1 image
            MemoryImageSource mem = new MemoryImageSource(1, 1, ColorModel.getRGBdefault(),new int[1], 0, 1);
            im = Toolkit.getDefaultToolkit().createImage(mem);
        }
        return im;
    }

    /**
     * Lazily loaded. There is no synchronization, so concurrent first calls may each load the
     * image.
     */
    public static Image getBigIcon() {
        if (bigIcon == null) {
            bigIcon = loadImage("com/pelvaro/client/bigica.gif");
        }
        return bigIcon;
    }

    public static Image getSmallIcon() {
        if (smallIcon == null) {
            smallIcon = loadImage("com/pelvaro/client/smallica.gif");
        }
        return smallIcon;
    }

    /**
     * Returns defaultValue for null or unparsable text, and also for any exception thrown during
     * parsing. With radix 16, "0x1F" becomes "1F", which gives 31. "0x" alone is too short to
     * strip, fails to parse and returns the default.
     */
    public static final long parseLongOr(String s, int radix, long defaultValue) {
        long value = defaultValue;
        if (s != null) {
            try {
                if (radix == 16 && s.length() > 2 && (s.startsWith("0x") || s.startsWith("0X"))) {
                    s = s.substring(2, s.length());
                }
                value = Long.parseLong(s, radix);
            }
            catch (NumberFormatException ex) {
                // leave default assigned
            }
            catch (Throwable ex) {
                // leave default assigned
            }
        }
        return value;
    }

    /**
     * Despite the name, the comparison is exact (equals), so the callers lowercase s first. A null
     * s throws.
     */
    public static final boolean containsIgnoreCase(String s, String[] strings) {
        boolean found = false;
        for (int i=0; i<strings.length; ++i) {
            if (s.equals(strings[i])) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Input the lists do not recognize, such as "maybe", leaves defaultValue in place.
     */
    public static final boolean parseBooleanOr(String s, boolean defaultValue) {
        boolean value = defaultValue;
        if (s != null) {
            String sLower = s.toLowerCase();
            if (containsIgnoreCase(sLower, trueStrings)) {
                value = true;
            }
            else if (containsIgnoreCase(sLower, falseStrings)) {
                value = false;
            }
        }
        return value;
    }

    /**
     * Like parseBooleanOr, but unrecognized or null input yields null, so the caller can tell "not
     * given" from false.
     */
    public static final Boolean toBooleanObject(String s) {
        Boolean value = null;
        if (s != null) {
            String sLower = s.toLowerCase();
            if (containsIgnoreCase(sLower, trueStrings)) {
                value = Boolean.TRUE;
            }
            else if (containsIgnoreCase(sLower, falseStrings)) {
                value = Boolean.FALSE;
            }
        }
        return value;
    }

    /**
     * OR-ing with 0x100 forces three hex digits, and the leading '1' is then dropped. For example,
     * -1 gives 0x1ff, then "1ff", then "ff", and 10 gives 0x10a, then "10a", then "0a".
     */
    public static final String toHex(byte i) {
        return Integer.toString(0xff & i | 0x100,16).substring(1);
    }

    /**
     * Display names paired by index with layoutIds. Both arrays hold 69 entries and must stay in
     * the same order.
     */
    private static final String[] layoutNames = {
        "(Server Default)",
        "Albanian",
        "Belarusian",
        "Belgian Dutch",
        "Belgian French",
        "Brazilian (ABNT)",
        "British",
        "Bulgarian (Latin)",
        "Bulgarian",
        "Canadian English (Multilingual)",
        "Canadian French (Multilingual)",
        "Canadian French",
        "Croatian",
        "Czech (QWERTY)",
        "Czech",
        "Danish",
        "Dutch",
        "Estonian",
        "Finnish",
        "French",
        "German (IBM)",
        "German",
        "Greek (220) Latin",
        "Greek (220)",
        "Greek (319) Latin",
        "Greek (319)",
        "Greek Latin",
        "Greek",
        "Hungarian 101-Key",
        "Hungarian",
        "Icelandic",
        "Irish",
        "Italian (142)",
        "Italian",
        "Japanese (client IME only)",
        "Japanese (server IME only)",
        "Japanese (client and server IME)",
        "Korean",
        "Latin American",
        "Latvian (QWERTY)",
        "Latvian",
        "Lithuanian",
        "Norwegian",
        "Polish (214)",
        "Polish (Programmers)",
        "Portuguese",
        "Romanian",
        "Russian (Typewriter)",
        "Russian",
        "Serbian (Cyrillic)",
        "Serbian (Latin)",
        "Slovak (QWERTY)",
        "Slovak",
        "Slovenian",
        "Spanish Variation",
        "Spanish",
        "Swedish",
        "Swiss French",
        "Swiss German",
        "Taiwan",
        "Turkish (F)",
        "Turkish (Q)",
        "Ukrainian",
        "United Kingdom",
        "US",
        "US-Dvorak for Right hand",
        "US-Dvorak for left hand",
        "US-Dvorak",
        "US-International",
    };

    /**
     * Some ids repeat: "British" and "United Kingdom" share one value, and the two Japanese
     * server-IME entries share another.
     */
    private static final int[] layoutIds = {
            0,
            0x0000041C,
            0x00000423,
            0x00000813,
            0x0000080C,
            0x00000416,
            0x00000809,
            0x00010402,
            0x00000402,
            0x00001009,
            0x00010C0C,
            0x00000C0C,
            0x0000041A,
            0x00010405,
            0x00000405,
            0x00000406,
            0x00000413,
            0x00000425,
            0x0000040B,
            0x0000040C,
            0x00010407,
            0x00000407,
            0x00030408,
            0x00010408,
            0x00040408,
            0x00020408,
            0x00050408,
            0x00000408,
            0x0001040E,
            0x0000040E,
            0x0000040F,
            0x00001809,
            0x00010410,
            0x00000410,
            0x00000411,
            -536804335,
            -536804335,
            0x00000412,
            0x0000080A,
            0x00010426,
            0x00000426,
            0x00000427,
            0x00000414,
            0x00010415,
            0x00000415,
            0x00000816,
            0x00000418,
            0x00010419,
            0x00000419,
            0x00000C1A,
            0x00010C1A,
            0x0001041B,
            0x0000041B,
            0x00000424,
            0x0001040A,
            0x0000040A,
            0x0000041D,
            0x0000100C,
            0x00000807,
            0x00000404,
            0x0001041F,
            0x0000041F,
            0x00000422,
            0x00000809,
            0x00000409,
            0x00040409,
            0x00030409,
            0x00010409,
            0x00020409
    };

    public static String[] getLayoutNames() {
        return (String[]) layoutNames.clone();
    }

    /**
     * Matches ignoring case. An unknown name returns 0, the same code as "(Server Default)". A
     * null name throws.
     */
    public static int getLayoutId(String name) {
        for (int i=0; i<layoutNames.length; ++i) {
            if (name.equalsIgnoreCase(layoutNames[i])) {
                return layoutIds[i];
            }
        }
        return 0; // default
    }

    /**
     * Layout names for which isImeOnlyLayout always answers true.
     */
    private static final String[] imeOnlyNames = {
        "Japanese (server IME only)",
    };

    /**
     * Paired by index with keyboardTypeCodes, 11 entries each.
     */
    private static final String[] keyboardTypeNames = {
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
        "DEC LK411-AJ Keyboard (Japanese)",
    };

    private static final int[] keyboardTypeCodes = {
        0x00000000,
        0x000C0004,
        0x000C0007,
        0x020C0007,
        0x810F0007,
        0x820F0007,
        0x830F0007,
        0x840F0007,
        0x860C0007,
        0x850C0007,
        0x870C0007,
    };

    public static String[] getKeyboardTypeNames() {
       return (String[]) keyboardTypeNames.clone();
    }

    /**
     * An unknown name returns 0, the same code as "(Default)".
     */
    public static int getKeyboardTypeCode(String name) {
        for (int i=0; i<keyboardTypeNames.length; ++i) {
            if (name.equalsIgnoreCase(keyboardTypeNames[i])) {
                return keyboardTypeCodes[i];
            }
        }
        return 0; // default
    }

    /**
     * Maps seven specific byte values to fixed codes. Any other byte yields 0.
     */
    public static int getKeyCodeForByte(byte b) {
        int jk = 0;
        switch (b) {
        case -127:
            jk = 0x20d01;
            break;
        case -126:
            jk = 0x20015;
            break;
        case -125:
            jk = 0x10d01;
            break;
        case -124:
            jk = 0xd01;
            break;
        case -123:
            jk = 0x20017;
            break;
        case -122:
            jk = 0x10002;
            break;
        case -121:
            jk = 0x17;
            break;
        }
        return jk;
    }

    public static final boolean isJapaneseClientIme(String name) {
        return name.equalsIgnoreCase("Japanese (client IME only)");
    }

    /**
     * "(Server Default)" counts only while ClientConfig.isServerImeDefault() is true. "Japanese
     * (client and server IME)" is never treated as IME-only.
     */
    public static final boolean isImeOnlyLayout(String name) {
        for (int i=0; i<imeOnlyNames.length; ++i) {
            if (name.equalsIgnoreCase(imeOnlyNames[i])) {
                return true;
            }
        }
        if (ClientConfig.isServerImeDefault() && name.equalsIgnoreCase("(Server Default)")) {
            return true;
        }
        return false;
    }

    /**
     * A Frame is returned as itself only while it is showing. A hidden Frame is treated like any
     * other component, and the search moves on to its ancestors.
     */
    public static Frame getParentFrame(Component comp) {
        if (comp == null) {
            return getDefaultFrame();
        }
        if (comp instanceof Frame && comp.isShowing()) {
            return (Frame) comp;
        }
        Component parent = comp;
        // The first Frame ancestor is returned whether or not it is showing. Reaching the top of
        // the hierarchy falls back to the shared default frame.
        for (;;) {
            parent = parent.getParent();
            if (parent == null) {
                return getDefaultFrame();
            }
            if (parent instanceof Frame) {
                return (Frame) parent;
            }
        }
    }

    public static void setDecorated(Frame frame, boolean decorate) {
        // Returns early when the frame already has the requested decoration.
        if (!decorate == frame.isUndecorated()) {
            return;
        }
        boolean isVisible = frame.isVisible();
        if (isVisible) {
           frame.setVisible(false);
        }
        // AWT refuses setUndecorated on a displayable frame, so the native peer is released first.
        // A frame that was visible is shown again afterwards.
        frame.dispose();
        frame.setUndecorated(!decorate);
        if (isVisible) {
           frame.setVisible(true);
        }
    }

    private static Frame defaultFrame = null;

    /**
     * Lazily creates a 10x10 frame centred on the screen. It is never made visible here.
     */
    public static final Frame getDefaultFrame() {
        if (defaultFrame == null) {
            defaultFrame = new Frame();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int width = 10;
            int height = 10;
            defaultFrame.setSize(width, height);
            defaultFrame.setLocation((screenSize.width-width)/2, (screenSize.height-height)/2);
        }
        return defaultFrame;
    }

    public static Component createPanel() {
        return new DefaultPanel();
    }

    /**
     * Tries "name.tmp", then the part before the first dot plus ".tmp", then that base plus
     * ".000". For "app.cfg.bak" these are "app.cfg.bak.tmp", "app.tmp" and "app.000". Returns null
     * when the file has no writable parent directory or every rename fails.
     */
    public static File renameAside(File file) {
        File dir = file.getParentFile();
        if (dir == null || !dir.exists() || !dir.canWrite()) {
            return null;
        }
        String name = file.getName();
        File aside = new File(dir, name + ".tmp");
        if (!aside.exists() && file.renameTo(aside)) {
            return aside;
        }
        // A leading dot (dotpos 0) skips this step, so ".rc" goes straight to ".rc.000".
        int dotpos = name.indexOf('.');
        if (dotpos > 0) {
            name = name.substring(0, dotpos);
            aside = new File(dir, name + ".tmp");
            if (!aside.exists() && file.renameTo(aside)) {
                return aside;
            }
        }
        // Unlike the first two attempts, this one does not check whether the target already
        // exists.
        aside = new File(dir, name + ".000");
        if (file.renameTo(aside)) {
            return aside;
        }
        return null;
    }

    private static URL baseUrl;

    /**
     * Kept separate from baseUrl so that a failed resolution, cached as null, is not retried.
     */
    private static boolean baseUrlUnresolved = true;

    /**
     * Builds a file URL from the working directory, ending with '/'. For example, "/opt/app" gives
     * "file:/opt/app/", so relative names resolve inside that directory.
     */
    public static synchronized URL getBaseUrl() {
        if (baseUrlUnresolved) {
            try {
                String dir = System.getProperty("user.dir");
                baseUrl = new URL("file:" + dir + (dir.endsWith("/") ? "" : "/"));
            }
            catch (MalformedURLException ex) {
                baseUrl = null;
            }
            catch (SecurityException ex) {
                baseUrl = null;
            }
            finally {
                // Cleared in finally, so each path through the try, including a failing one,
                // counts as resolved.
                baseUrlUnresolved = false;
            }
        }
        return baseUrl;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String stripPort(String addressPort) {
        int pos = addressPort.lastIndexOf(':');
        if (pos < 0) {
            return addressPort;
        }
        return addressPort.substring(0, pos);
    }

    public static boolean isIpAddress(String address) {
        address = stripPort(address);
        StringTokenizer st = new StringTokenizer(address, ".");
        String[] separators = { ".", ".", "." };
        try {
            for (int octet=0; octet<4; ++octet) {
                if (!st.hasMoreTokens()) {
                    return false;
                }
                int value = Integer.parseInt(st.nextToken());
                if (value < 0 || value > 255) {
                    return false;
                }
            }
        }
        catch (NumberFormatException ex) {
            return false;
        }
        // Rejects extra fields such as "1.2.3.4.5".
        return !st.hasMoreTokens();
    }
}
