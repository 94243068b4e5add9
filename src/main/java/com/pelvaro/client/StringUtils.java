/*
 * A static toolkit for a desktop client that finds and cleans the local host name, loads images,
 * validates and parses user input, and wraps text to a pixel width. It also holds the keyboard
 * layout and type tables, finds AWT parent windows, and renames or copies files. Several members
 * fill static fields lazily on first call and reuse them after that: the icon images, the shared
 * frame and the working-directory URL. Image loading tries a classpath resource first, then a file
 * under the working directory, and falls back to a blank image when both fail.
 */
package com.pelvaro.client;

import com.pelvaro.StripeCanvas;
import com.pelvaro.client.util.JapaneseBreakIterator;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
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
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.BreakIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The only constructor is private, so callers reach every member statically.
 */
final public class StringUtils implements ConfigurableItem {
    private static final String logPrefix = "Util>               ";

    private static Image blankImage = null;

    private static Image bigIcon = null;

    private static Image defaultImage = null;

    private static Image errorImage = null;

    private static Image warningImage = null;

    private static Image infoImage = null;

    private static Image questionImage = null;

    /**
     * Limits the host name in two places: getHostName rejects a longer name, and toSafeHostName
     * cuts a name down to its maxLength argument.
     */
    public static final int maxHostNameLength = 20;

    private StringUtils() {
    }

    /**
     * Returns the short local host name, or null when the host cannot be resolved, when a security
     * manager forbids the lookup, or when the name is "localhost".
     */
    public static final String getHostName() {
        String name = null;
        try {
            InetAddress inetLocalHost = InetAddress.getLocalHost();
            name = inetLocalHost.getHostName();
            // Keeps only the part before the first dot, so "build-box.example.org" becomes
            // "build-box". A name that starts with a dot gives index 0 and is kept whole.
            int dotIndex = name.indexOf('.');
            if (dotIndex > 0) {
                name = name.substring(0, dotIndex);
            }
            // A name that is too long or has a character outside the allowed Unicode categories is
            // replaced by toSafeHostName's result, which is usually the numeric address.
            if (!isValidHostName(name)) {
                name = toSafeHostName(inetLocalHost, maxHostNameLength);
            }
            // Checked after sanitizing, so a loopback name is reported as no name at all.
            if ("localhost".equalsIgnoreCase(name)) {
                return null;
            } else {
                return name;
            }
        } catch (SecurityException se) {
            return null;
        } catch (UnknownHostException uhe) {
            return null;
        }
    }

    /**
     * Accepts names of up to maxHostNameLength chars whose every char is a letter, digit, mark or
     * punctuation. Spaces, control chars and symbols such as '$' or '+' fail. An empty name
     * passes.
     */
    private static boolean isValidHostName(String name) {
        if (name.length() > maxHostNameLength) {
            return false;
        }
        char charArray[] = name.toCharArray();
        for (int iLoop = 0; iLoop < charArray.length; iLoop++) {
            switch (Character.getType(charArray[iLoop])) {
                case Character.UPPERCASE_LETTER:
                case Character.LOWERCASE_LETTER:
                case Character.TITLECASE_LETTER:
                case Character.MODIFIER_LETTER:
                case Character.OTHER_LETTER:
                case Character.LETTER_NUMBER:
                case Character.OTHER_NUMBER:
                case Character.DECIMAL_DIGIT_NUMBER:
                case Character.COMBINING_SPACING_MARK:
                case Character.NON_SPACING_MARK:
                case Character.ENCLOSING_MARK:
                case Character.DASH_PUNCTUATION:
                case Character.START_PUNCTUATION:
                case Character.END_PUNCTUATION:
                case Character.CONNECTOR_PUNCTUATION:
                case Character.OTHER_PUNCTUATION:
                    break;

                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns the host name unchanged when it is non-empty, fits maxLength and uses only ASCII
     * letters, digits, '-' and '.'. In every other case the numeric host address wins. The cleaned
     * name, cut to length and with bad chars turned to '-', is returned only when the address is
     * empty. Returns null when both are empty.
     */
    public static String toSafeHostName(InetAddress inetAddr, int maxLength) {
        String name = inetAddr.getHostName();
        if ("".equals(name)) {
            name = null;
        }
        boolean valid = false;
        if (name != null) {
            valid = true;
            // Cutting the name to length marks it invalid. The cut copy then only matters if no
            // address is available.
            if (name.length() > maxLength) {
                valid = false;
                name = name.substring(0, maxLength);
            }
            char[] charArray = name.toCharArray();
            for (int iLoop = 0; iLoop < charArray.length; iLoop++) {
                // Example: "my_host" has '_' at index 2, so the array becomes "my-host" and valid
                // turns false.
                if (!isHostNameChar(charArray[iLoop])) {
                    valid = false;
                    charArray[iLoop] = '-';
                }
            }
            if (valid) {
                return name;
            }
            name = new String(charArray);
        }
        String addr = inetAddr.getHostAddress();
        if ("".equals(addr)) {
            addr = null;
        }
        if (addr != null) {
            return addr;
        } else if (name != null) {
            return name;
        } else {
            return null;
        }
    }

    /**
     * The nested ranges allow only '-', '.', '0'-'9', 'A'-'Z' and 'a'-'z'. Chars between those
     * ranges, such as ':' to '@' and '[' to '`', are rejected, and so is anything above 'z', which
     * includes all non-ASCII chars.
     */
    private static boolean isHostNameChar(char chr) {
        if (chr < 'A') {
            if (chr < '0') {
                if (chr != '-' && chr != '.') {
                    return false;
                }
            } else if (chr > '9') {
                return false;
            }
        } else if (chr < 'a') {
            if (chr > 'Z') {
                return false;
            }
        } else if (chr > 'z') {
            return false;
        }
        return true;
    }

    /**
     * Sleeps the given number of seconds, converted to milliseconds with int arithmetic. An
     * interrupt ends the sleep early and is swallowed. Thread.sleep has already cleared the
     * thread's interrupt flag when it throws, so callers cannot detect it. A negative count makes
     * Thread.sleep throw IllegalArgumentException.
     */
    public static void sleepSeconds(int secondsToSleep) {
        try {
            Thread.sleep(secondsToSleep * 1000);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Never returns null. It tries the classpath resource, then the same relative path under the
     * working directory URL, and as a last resort returns a transparent 1x1 image.
     */
    public static Image loadImage(String fileName) {
        Image image = null;

        InputStream imageIn = StringUtils.class.getResourceAsStream(
            "/" + fileName.replace('\\', '.'));
        if (imageIn != null) {
            try {
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream out = new ByteArrayOutputStream(
                                                buffer.length);
                // The loop starts with bytes set to 0 so the first read happens, and it stops when
                // read returns -1 at end of stream. Only positive counts are appended to the
                // buffer.
                for (int bytes = 0; bytes >= 0; bytes = imageIn.read(buffer, 0,
                 buffer.length)) {
                    if (bytes > 0) {
                        out.write(buffer, 0, bytes);
                    }
                }
                byte[] imageData = out.toByteArray();

                image = Toolkit.getDefaultToolkit().createImage(imageData, 0,
                                                                imageData
                                                                .length);
            } catch (IOException ie) {
                image = null;
            }
        }

        // Toolkit.getImage does not check the file at once, so this step mostly fails when
        // building the URL fails. One such case is getWorkingDirUrl returning null: the relative
        // fileName then has no protocol, and the URL constructor throws MalformedURLException.
        if (image == null) {
            try {
                URL dirURL = getWorkingDirUrl();
                image = Toolkit.getDefaultToolkit()
                        .getImage(new URL(dirURL, fileName));
            } catch (MalformedURLException e) {
                image = null;
            } catch (SecurityException se) {
                image = null;
            }
        }

        if (image == null) {
            image = blankImage();
        }

        return image;
    }

    /**
     * The pixel array holds one 0, which in the default ARGB model is a fully transparent pixel.
     */
    private static Image blankImage() {
        final MemoryImageSource mis = new MemoryImageSource(1, 1,
         ColorModel.getRGBdefault(), new int[1], 0, 1);
        return Toolkit.getDefaultToolkit().createImage(mis);
    }

    /**
     * Loads the image once and caches it in a static field. The icon getters below follow the same
     * pattern.
     */
    public static Image getDefaultIcon() {
        if (defaultImage == null) {
            defaultImage = loadImage("com/pelvaro/client/defaultica.gif");
        }
        return defaultImage;
    }

    private static Image frameIcon;

    /** Gives a frame the farm browser's icon (4.11's ImageLoader.setFrameIcon). */
    public static void setFrameIcon(Frame frame) {
        if (frameIcon == null) {
            frameIcon = loadImage("com/pelvaro/client/pnicon.gif");
        }
        frame.setIconImage(frameIcon);
    }

    public static Image getBigIcon() {
        if (bigIcon == null) {
            bigIcon = loadImage("com/pelvaro/client/bigica.gif");
        }
        return bigIcon;
    }

    public static int mode = 0;
    public static int lastMode = 0;
    public static final int MODE_PN_APPLET = 2;
    public static final int MODE_APPLICATION = 1;
    public static final int MODE_BROWSER = 2;

    private static Image customFolderIcon = null;
    private static Image connectionIcon = null;
    private static Image farmIcon = null;
    private static Image defaultFarmIcon = null;

    /**
     * Blocks until the image has finished loading. If MediaTracker reports an error for ID 0, the
     * load failed, and a blank image is returned in place of the broken one.
     */
    public static Image loadImage(Component comp, String name, int maxBytes) {
        Image image = loadImage(name);
        MediaTracker tracker = waitForImage(comp, image);
        return tracker.isErrorID(0) ? blankImage() : image;
    }

    /**
     * Registers the image under ID 0 and waits for it. An interrupt stops the wait early, and the
     * tracker is returned anyway so callers can still query its status.
     */
    public static MediaTracker waitForImage(Component comp, Image image) {
        MediaTracker tracker = new MediaTracker(comp);
        try {
            tracker.addImage(image, 0);
            tracker.waitForID(0);
        } catch (InterruptedException ie) {
        }
        return tracker;
    }

    public static Image getCustomFolderIcon(Component comp) {
        if (customFolderIcon == null) {
            // MediaTracker needs a component, so a fresh Panel is used when the caller has none.
            customFolderIcon = loadImage(comp == null ? new Panel() : comp, "com/pelvaro/client/customfolder.gif", 0);
        }
        return customFolderIcon;
    }

    public static Image getConnectionIcon(Component comp) {
        if (connectionIcon == null) {
            connectionIcon = loadImage(comp == null ? new Panel() : comp, "com/pelvaro/client/icaconn.gif", 0);
        }
        return connectionIcon;
    }

    public static Image getFarmIcon(Component comp) {
        if (farmIcon == null) {
            farmIcon = loadImage(comp == null ? new Panel() : comp, "com/pelvaro/client/pnfarm.gif", 0);
        }
        return farmIcon;
    }

    /**
     * Checks an id shaped like "XXXX-XXX-CCCC-XXXXXX": 20 chars, with dashes at indexes 4, 8 and
     * 13 and four hex checksum digits at 9-12. A null or empty id counts as valid. Any other
     * length or dash layout is invalid.
     */
    public static boolean isValidClientId(String id) {
        final int length = 20;
        final int dash = '-';
        boolean result = false;
        if (id == null || id.length() == 0) {
            result = true;
        } else if (id.length() == length && id.charAt(4) == dash && id.charAt(8) == dash
                   && id.charAt(13) == dash) {
            // prefix keeps indexes 0-8, including the second dash, and suffix keeps index 13
            // onward, including the third dash. The checksum is computed over the id with its
            // checksum field replaced by "0000" and upper-cased, so the case of letters does not
            // matter.
            String prefix = id.substring(0, 9);
            String suffix = id.substring(13);
            String expect = id.substring(9, 13);
            int checksum = clientIdChecksum((prefix + "0000" + suffix).toUpperCase());
            try {
                // A checksum field that is not hex throws and leaves result false. The & 0xFFFF
                // lets a parsed negative value such as "-FFF" compare on its low 16 bits.
                result = ((Integer.parseInt(expect, 16) & 0xFFFF) == checksum);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Sums one term per byte and keeps the low 16 bits. A term is (byte * index + index) XORed
     * with one byte of the seed, and it is shifted up 8 bits when the byte is odd.
     */
    private static int clientIdChecksum(String id) {
        final long mask = 0xFFFF;
        long accum = 0;
        final int seed = 0x4175CB99;
        byte[] idBytes = id.getBytes();
        int sample;
        for (int idx = 0; idx < idBytes.length; ++idx) {
            // Picks the seed's bytes in turn, lowest first, cycling every four positions: idx 0
            // uses bits 0-7, idx 1 uses bits 8-15, and idx 4 starts over at bits 0-7.
            sample = (seed >> (8 * (idx % 4))) & 0xFF;
            accum += (((idBytes[idx] & 0xFF) * idx + idx) ^ sample) << (8 * (idBytes[idx] & 0x01));
        }
        return (int) (accum & mask);
    }

    public static Image getDefaultFarmIcon(Component comp) {
        if (defaultFarmIcon == null) {
            defaultFarmIcon = loadImage(comp == null ? new Panel() : comp, "com/pelvaro/client/defaultfarm.gif", 0);
        }
        return defaultFarmIcon;
    }

    /**
     * Returns defaultNumber for null or unparsable input instead of throwing. In radix 16 a
     * leading "0x" or "0X" is dropped first, so ("0x1F", 16, -1) gives 31. A bare "0x" is not
     * stripped because of the length check, so it fails to parse and gives the default.
     */
    final public static long parseLong(String numberStringIn,
                                                int radix,
                                                long defaultNumber) {
        long returnValue = defaultNumber;
        String numberString = numberStringIn;
        if (numberString != null) {
            if (radix == 16 && numberString.length() > 2) {
                if (numberString.startsWith("0x") ||
                    numberString.startsWith("0X")) {
                    numberString = numberString.substring(2, numberString.
                                    length());
                }
            }
            try {
                returnValue = Long.parseLong(numberString, radix);
            } catch (NumberFormatException ef) {
            } catch (Throwable t) {
            }
        }
        return returnValue;
    }

    /**
     * Parses as a long and then casts, so values outside int range wrap instead of falling back.
     * For example, "4294967297" in radix 10 becomes 1.
     */
    final public static int parseIntOrDefault(String numberString, int radix,
                                              int defaultNumber) {
        return (int) parseLong(numberString, radix,
                                        (long) defaultNumber);
    }

    /**
     * Exact, case-sensitive match. value must not be null, because equals is called on it.
     */
    final public static boolean containsString(String value, String[] values) {
        boolean found = false;
        for (int iLoop = 0; iLoop < values.length; iLoop++) {
            if (value.equals(values[iLoop])) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Accepted spellings, matched after lower-casing. trueValues is tested first.
     */
    private static final String trueValues[] =
            new String[] {"true", "t", "1", "yes", "on"};
    private static final String falseValues[] =
            new String[] {"false", "f", "0", "no", "off"};

    /**
     * Lower-cases the input, so "YES" and "Off" are recognized. Input matching neither list, such
     * as "maybe", returns defaultValue.
     */
    final public static boolean parseBoolean(String boolString,
                                                      boolean defaultValue) {
        boolean returnValue = defaultValue;
        if (boolString != null) {
            String lcaseString = boolString.toLowerCase();
            if (containsString(lcaseString, trueValues)) {
                returnValue = true;
            } else if (containsString(lcaseString, falseValues)) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Same vocabulary as parseBoolean, but unrecognized or null input gives null.
     */
    final public static Boolean parseBooleanObject(String boolString) {
        Boolean returnValue = null;
        if (boolString != null) {
            String lcaseString = boolString.toLowerCase();
            if (containsString(lcaseString, trueValues)) {
                returnValue = Boolean.TRUE;
            } else if (containsString(lcaseString, falseValues)) {
                returnValue = Boolean.FALSE;
            }
        }
        return returnValue;
    }

    /**
     * Setting bit 8 makes toString always give three hex digits, and substring(1) drops the
     * leading '1'. So 5 becomes "105" and then "05", and (byte) -1 becomes "1ff" and then "ff".
     */
    final public static String toHexByte(byte value) {
        return Integer.toString(((int) value & 0xFF) | 0x100, 16).substring(1);
    }

    /**
     * Passing -1 as the line limit means no limit, because lineIndex starts at 0 and only
     * increases, so it never equals -1.
     */
    public static final String[] wrapText(String text, int maxWidth,
                                          FontMetrics fm) {
        return wrapText(text, maxWidth, -1, fm);
    }

    /**
     * Splits text into lines that each fit maxWidth pixels, breaking at line-break opportunities
     * and only between characters when one segment alone is too wide. With maxLineCount >= 0, text
     * beyond that many lines is cut, and the last kept line ends in "...". Empty text gives an
     * empty array. Example with 1-pixel chars, maxWidth 8: "aaa bbb ccc" gives ["aaa bbb ",
     * "ccc"].
     */
    public static final String[] wrapText(String text, int maxWidth,
                                          int maxLineCount, FontMetrics fm) {
        BreakIterator bi = new JapaneseBreakIterator(BreakIterator.
                getLineInstance());
        bi.setText(text);
        Vector vLines = new Vector();

        int lineIndex = 0;
        // startIndex marks the start of the line being built and endIndex the last break already
        // accepted on it. prevLineText and prevLineWidth hold the text from startIndex to that
        // break, and lastLine is the most recent line emitted.
        int end = bi.last();
        int startIndex = bi.first();
        int endIndex = startIndex;

        int prevLineWidth = -1;
        String prevLineText = null;
        String lastLine = null;
        while (startIndex < end) {
            int breakIndex = bi.next();
            // After the last real break the iterator returns DONE. Treating that as end lets a
            // remainder carried over from an overflow still be measured and emitted.
            if (breakIndex == BreakIterator.DONE) {
                breakIndex = end;
            }
            String ittoLineText = text.substring(startIndex, breakIndex);
            int itoLineWidth = fm.stringWidth(ittoLineText);

            // This is reached only when text is left after maxLineCount lines. In the example with
            // maxLineCount 1, "aaa bbb " plus "..." is 11 pixels, more than 8, so it is cut to
            // "aaa b" and the result is ["aaa b..."].
            if (lineIndex == maxLineCount) {
                String ellipsis = "...";
                int ellipsisWidth = fm.stringWidth(ellipsis);

                // Truncate last line if it is too long.
                String lastLineTruncated = null;
                // A limit of 0 reaches this point before any line exists, so the result is an
                // empty array.
                if (lastLine == null) {
                    return new String[] {
                            };
                }
                // Walks back over character boundaries from the end until the prefix leaves room
                // for the ellipsis. The empty prefix at offset 0 is the last candidate.
                if (fm.stringWidth(lastLine) + ellipsisWidth > maxWidth) {
                    int lastLineMaxWidth = maxWidth - ellipsisWidth;
                    BreakIterator bi2 = BreakIterator.getCharacterInstance();
                    bi2.setText(lastLine);

                    int offset = bi2.last();
                    lastLineTruncated = "";
                    while (offset != BreakIterator.DONE) {
                        lastLineTruncated = lastLine.substring(0, offset);
                        if (fm.stringWidth(lastLineTruncated) <=
                            lastLineMaxWidth) {
                            break;
                        }
                        offset = bi2.previous();
                    }
                } else {
                    lastLineTruncated = lastLine;
                }
                    // Replaces the last emitted line in place, so the line count stays at
                    // maxLineCount.
                    vLines.setElementAt(lastLineTruncated + ellipsis, lineIndex -
                                    1);
                break;
            }

            // The candidate no longer fits. In the example, "aaa bbb ccc" (11 pixels) overflows,
            // "aaa bbb " is emitted, and startIndex moves to 8.
            if (itoLineWidth > maxWidth) {
                lineIndex++;

                // Breaks between characters when the candidate is one segment at the line start,
                // or when the carried-over piece was already too wide. The second case covers what
                // is left of a long word after the previous character break.
                if (startIndex == endIndex || prevLineWidth > maxWidth) {

                    // The itto line has only one word and is too wide,
                    // or the previous part of the line was already too
                    // wide, so break the line between characters.
                    BreakIterator bi2 = BreakIterator.getCharacterInstance();
                    int firstOffset = bi2.first();
                    bi2.setText(ittoLineText);
                    int offset = bi2.last();
                    while (offset != firstOffset) {
                        String breakoutLine = ittoLineText.substring(0, offset);
                        if (fm.stringWidth(breakoutLine) <= maxWidth) {
                            vLines.addElement(breakoutLine);
                            lastLine = breakoutLine;
                            startIndex += offset;
                            break;
                        }
                        offset = bi2.previous();
                    }
                    // No prefix fits even one character, so the rest of the text is dropped by
                    // jumping startIndex to end.
                    if (offset == firstOffset) {
                        startIndex = end;
                    }
                } else {
                    // Emits the line up to the previous break. The segment that overflowed is not
                    // consumed: it becomes the start of the next line, because startIndex now
                    // equals endIndex.
                    vLines.addElement(prevLineText);
                    lastLine = prevLineText;
                    startIndex = endIndex;
                }
            } else if (breakIndex == end) {

                // We have reached the end of our search string.
                vLines.addElement(ittoLineText);
                startIndex = end;
            }

            // When a new line has just started at the previous break, only the overflowing segment
            // is carried forward. In the example, prevLineText becomes "ccc", with width 3.
            if (startIndex == endIndex) {
                prevLineText = text.substring(endIndex, breakIndex);
                prevLineWidth = fm.stringWidth(prevLineText);
            } else {
                prevLineText = ittoLineText;
                prevLineWidth = itoLineWidth;
            }

            // Records the break just measured as the last accepted one. The next bi.next() then
            // extends the candidate from the same startIndex.
            endIndex = breakIndex;
        }

        String retvalString[] = new String[vLines.size()];

        for (int iLoop = 0; iLoop < vLines.size(); iLoop++) {
            retvalString[iLoop] = (String) vLines.elementAt(iLoop);
        }

        return retvalString;
    }

    /**
     * Parallel to keyboardLayoutIds: the name at each index pairs with the id at the same index,
     * so both arrays must be edited together. Some ids appear under more than one name.
     */
    private static final String[] keyboardLayoutNames = {"(Server Default)",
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
                                                         "Czech", "Danish",
                                                         "Dutch", "Estonian",
                                                         "Finnish", "French",
                                                         "German (IBM)",
                                                         "German",
                                                         "Greek (220) Latin",
                                                         "Greek (220)",
                                                         "Greek (319) Latin",
                                                         "Greek (319)",
                                                         "Greek Latin",
                                                         "Greek",
                                                         "Hungarian 101-Key",
                                                         "Hungarian", "Icelandic",
                                                         "Irish",
                                                         "Italian (142)",
                                                         "Italian",
                                                         "Japanese (client IME only)",
                                                         "Japanese (server IME only)",
                                                         "Japanese (client and server IME)",
                                                         "Korean",
                                                         "Latin American",
                                                         "Latvian (QWERTY)",
                                                         "Latvian", "Lithuanian",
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
                                                         "Slovak", "Slovenian",
                                                         "Spanish Variation",
                                                         "Spanish", "Swedish",
                                                         "Swiss French",
                                                         "Swiss German",
                                                         "Taiwan",
                                                         "Turkish (F)",
                                                         "Turkish (Q)",
                                                         "Ukrainian",
                                                         "United Kingdom", "US",
                                                         "US-Dvorak for Right hand",
                                                         "US-Dvorak for left hand",
                                                         "US-Dvorak",
                                                         "US-International"};

    public static final int defaultKeyboardLayout = 0;

    /**
     * Index 0 holds 0, which is also defaultKeyboardLayout, so an unknown name and "(Server
     * Default)" give the same id.
     */
    private static final int[] keyboardLayoutIds = {0x00000000, 0x0000041C,
                                                    0x00000423, 0x00000813,
                                                    0x0000080C, 0x00000416,
                                                    0x00000809, 0x00010402,
                                                    0x00000402, 0x00001009,
                                                    0x00010C0C, 0x00000C0C,
                                                    0x0000041A, 0x00010405,
                                                    0x00000405, 0x00000406,
                                                    0x00000413, 0x00000425,
                                                    0x0000040B, 0x0000040C,
                                                    0x00010407, 0x00000407,
                                                    0x00030408, 0x00010408,
                                                    0x00040408, 0x00020408,
                                                    0x00050408, 0x00000408,
                                                    0x0001040E, 0x0000040E,
                                                    0x0000040F, 0x00001809,
                                                    0x00010410, 0x00000410,
                                                    0x00000411, 0xE0010411,
                                                    0xE0010411, 0x00000412,
                                                    0x0000080A, 0x00010426,
                                                    0x00000426, 0x00000427,
                                                    0x00000414, 0x00010415,
                                                    0x00000415, 0x00000816,
                                                    0x00000418, 0x00010419,
                                                    0x00000419, 0x00000C1A,
                                                    0x00010C1A, 0x0001041B,
                                                    0x0000041B, 0x00000424,
                                                    0x0001040A, 0x0000040A,
                                                    0x0000041D, 0x0000100C,
                                                    0x00000807, 0x00000404,
                                                    0x0001041F, 0x0000041F,
                                                    0x00000422, 0x00000809,
                                                    0x00000409, 0x00040409,
                                                    0x00030409, 0x00010409,
                                                    0x00020409};

    /**
     * Names that isServerOnlyLayout always reports as server-only.
     */
    private static final String[] serverOnlyLayoutNames = {"Japanese (server IME only)"};

    private static final String[] keyboardTypeNames = {"(Default)",
                                                       "IBM PC/XT or compatible keyboard",
                                                       "101 Keyboard (Japanese)",
                                                       "106 Keyboard (Japanese)",
                                                       "NEC PC-9800 on PC98-NX (Japanese)",
                                                       "NEC PC-9800 on PC98-NX 2 (Japanese)",
                                                       "NEC PC-9800 Windows 95 and 98 (Japanese)",
                                                       "NEC PC-9800 Windows NT (Japanese)",
                                                       "Japanese Keyboard for 106n (Japanese)",
                                                       "DEC LK411-JJ Keyboard (Japanese)",
                                                       "DEC LK411-AJ Keyboard (Japanese)"};

    private static final int defaultKeyboardType = 0;

    private static final int[] keyboardTypeIds = {0x00000000, 0x000C0004,
                                                  0x000C0007, 0x020C0007,
                                                  0x810F0007, 0x820F0007,
                                                  0x830F0007, 0x840F0007,
                                                  0x860C0007, 0x850C0007,
                                                  0x870C0007};

    /**
     * Returns a copy, so callers cannot reorder or change the shared table.
     */
    public static String[] getKeyboardLayoutNames() {
        try {
            return keyboardLayoutNames.clone();
        } catch (Throwable t) {
            throw new Error(t);
        }
    }

    /**
     * Case-insensitive lookup by index into the parallel id array. Unknown names give 0, and a
     * null name throws NullPointerException.
     */
    public static int getKeyboardLayoutId(String layoutName) {
        for (int iLoop = 0; iLoop < keyboardLayoutNames.length; iLoop++) {
            if (layoutName.equalsIgnoreCase(keyboardLayoutNames[iLoop])) {
                return keyboardLayoutIds[iLoop];
            }
        }
        return defaultKeyboardLayout;
    }

    public static String[] getKeyboardTypeNames() {
        try {
            return keyboardTypeNames.clone();
        } catch (Throwable t) {
            throw new Error(t);
        }
    }

    /**
     * Same lookup as getKeyboardLayoutId but over the keyboard type tables. Unknown names give 0.
     */
    public static int getKeyboardTypeId(String typeName) {
        for (int iLoop = 0; iLoop < keyboardTypeNames.length; iLoop++) {
            if (typeName.equalsIgnoreCase(keyboardTypeNames[iLoop])) {
                return keyboardTypeIds[iLoop];
            }
        }
        return defaultKeyboardType;
    }

    // Maps the special key bytes 0x81-0x87 to their key codes; any other
    // byte maps to 0.
    public static int mapSpecialByte(byte value) {
        // Java bytes are signed, so each label is cast to byte. Without the cast, 0x81 would be
        // the int 129, which no byte value can equal.
        switch (value) {
        case (byte) 0x81:
            return 0x20D01;
        case (byte) 0x82:
            return 0x20015;
        case (byte) 0x83:
            return 0x10D01;
        case (byte) 0x84:
            return 0x00D01;

        case (byte) 0x85:
            return 0x20017;

        case (byte) 0x86:
            return 0x10002;

        case (byte) 0x87:
            return 0x17;
        default:
            return 0;
        }
    }

    /**
     * True when the name is in serverOnlyLayoutNames, compared without case. "(Server Default)"
     * also counts, but only when PlatformInfo.isSupportedByClient() is true. A null name throws
     * NullPointerException.
     */
    final public static boolean isServerOnlyLayout(String layoutName) {
        for (int iLoop = 0; iLoop < serverOnlyLayoutNames.length; iLoop++) {
            if (layoutName.equalsIgnoreCase(serverOnlyLayoutNames[iLoop])) {
                return true;
            }
        }
        if (PlatformInfo.isSupportedByClient()
            && layoutName.equalsIgnoreCase("(Server Default)")) {
            return true;
        }
        return false;
    }

    /**
     * Encodes each char as two bytes, low byte first (UTF-16 little-endian), so "A" becomes {0x41,
     * 0x00}. Surrogate pairs come out as their two code units, and null or empty input gives an
     * empty array.
     */
    final public static byte[] toUnicodeBytes(String str) {
        byte chars[];
        if (str == null || str.length() == 0) {
            chars = new byte[0];
        } else {
            chars = new byte[str.length() * 2];
            for (int iLoop = 0; iLoop < str.length(); iLoop++) {
                chars[iLoop * 2] = (byte) (str.charAt(iLoop) & 0xFF);
                chars[iLoop * 2 + 1] = (byte) ((int) str.charAt(iLoop) >>> 8);
            }
        }
        return chars;
    }

    /**
     * Returns comp itself if it is a Dialog, else the nearest Dialog among its ancestors, or null
     * when there is none.
     */
    public static Dialog getParentDialog(Component comp) {
        if (comp == null) {
            return null;
        }
        if (comp instanceof Dialog) {
            return (Dialog) comp;
        }
        comp = comp.getParent();
        while (comp != null) {
            if (comp instanceof Dialog) {
                return (Dialog) comp;
            }
            comp = comp.getParent();
        }
        return null;
    }

    /**
     * Never returns null: a null comp, or one with no Frame ancestor, gets the shared hidden
     * frame. comp itself is returned only if it is a Frame that is showing, while a Frame ancestor
     * is returned whether showing or not.
     */
    public static Frame getParentFrame(Component comp) {
        if (comp == null) {
            return getSharedFrame();
        } else if ((comp instanceof Frame) && comp.isShowing()) {
            return (Frame) comp;
        }
        comp = comp.getParent();
        while (comp != null) {
            if (comp instanceof Frame) {
                return (Frame) comp;
            }
            comp = comp.getParent();
        }
        return getSharedFrame();
    }

    private static Frame sharedFrame = null;

    /**
     * Created once and then reused. The frame is never made visible here.
     */
    public static final Frame getSharedFrame() {
        if (sharedFrame == null) {
            sharedFrame = new Frame();
            Dimension frameDim = Toolkit.getDefaultToolkit().
                    getScreenSize();
            // Centers the 10x10 frame on the screen. On a 1920-pixel-wide screen its x position is
            // (1920 - 10) / 2 = 955.
            sharedFrame.setSize(10, 10);
            sharedFrame.setLocation((frameDim.width - 10) / 2,
                                    (frameDim.height - 10) / 2);
        }
        return sharedFrame;
    }

    /**
     * The panel an applet shows in place of its own when it cannot start (the striped canvas).
     */
    public static Component createPanel() {
        return new StripeCanvas();
    }

    /**
     * Renames the file in place and returns its new File, or null. It returns null when the file
     * has no writable existing parent directory, or when every attempt below fails.
     */
    public static File renameWithTempSuffix(File fileToRename) {
        File parentDirectory = fileToRename.getParentFile();
        if (parentDirectory == null || !parentDirectory.exists()
            || !parentDirectory.canWrite()) {
            return null;
        }
        String fileName = fileToRename.getName();
        File testfile = new File(parentDirectory, fileName + ".tmp");
        // The first try is name + ".tmp", for example "report.v2.txt" becomes "report.v2.txt.tmp".
        // It is skipped if that file already exists.
        if (testfile.exists() || !fileToRename.renameTo(testfile)) {
            // The second try keeps the name up to its first dot, giving "report.tmp". A name with
            // no dot, or one starting with a dot, skips straight to the last try.
            int dotPos = fileName.indexOf('.');
            if (dotPos > 0) {
                fileName = fileName.substring(0, dotPos);
                testfile = new File(parentDirectory, fileName + ".tmp");
                if (testfile.exists() || !fileToRename.renameTo(testfile)) {
                    testfile = null;
                }
            } else {
                testfile = null;
            }
            // The last try uses the same base name with ".000", for example "report.000", or
            // "data.000" for "data". There is no exists check here; success depends only on
            // renameTo.
            if (testfile == null) {
                testfile = new File(parentDirectory, fileName + ".000");
                if (!fileToRename.renameTo(testfile)) {
                    testfile = null;
                }
            }
        }
        return testfile;
    }

    /**
     * Looks up setFocusTraversalKeysEnabled(boolean) by reflection on the component's class and
     * calls it. Any failure, including the method being absent, is ignored and leaves the
     * component unchanged.
     */
    public static void setFocusTraversalEnabled(Component comp, boolean enable) {
        try {
            Method meth = comp
                .getClass()
                .getMethod("setFocusTraversalKeysEnabled",
                           new Class[] {boolean.class});
            meth.invoke(comp, new Object[] {new Boolean(enable)});
        } catch (Exception ce) {
        }
    }

    private static URL workingDirURL = null;

    /**
     * Cleared in the finally block after the first attempt, so a failed lookup is cached as null
     * and never retried.
     */
    private static boolean workingDirURLPending = true;

    /**
     * Synchronized so that concurrent first calls build the URL only once. It is built from the
     * user.dir system property.
     */
    public synchronized static URL getWorkingDirUrl() {
        if (workingDirURLPending) {
            try {
                workingDirURL = new URL("file:"
                                        + System.getProperty("user.dir"));
            } catch (MalformedURLException e) {
                workingDirURL = null;
            } catch (SecurityException se) {
                workingDirURL = null;
            } finally {
                workingDirURLPending = false;
            }
        }
        return workingDirURL;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** Strips the port portion of string. */
    private static String stripPort(String address) {
        int portSeparator = address.lastIndexOf(':');
        if (portSeparator < 0) {
            return address;
        } else {
            return address.substring(0, portSeparator);
        }
    }

    /**
     * Checks that the string is a dotted IPv4 address with four octets in
     * the range 0-255, optionally followed by a port.
     */
    public static boolean isValidIpv4(String address) {
        String ip = stripPort(address);

        // StringTokenizer skips empty tokens, so leading, trailing or doubled dots do not add
        // octets. For example, "1..2.3.4" yields four tokens.
        StringTokenizer octets = new StringTokenizer(ip, ".");

        String separators[] = {".", ".", "."};
        try {
            for (int i = 0; i < 4; ++i) {
                if (!octets.hasMoreTokens()) {
                    return false;
                }

                String octet = octets.nextToken();
                // Non-numeric octets throw and give false. A negative value such as "-1" parses
                // but fails the range check below.
                int oct = Integer.parseInt(octet);

                if (oct < 0 || oct > 255) {
                    return false;
                }
            }
        } catch (NumberFormatException nfe) {
            return false;
        }

        // A fifth token, as in "1.2.3.4.5", makes the address invalid.
        if (octets.hasMoreTokens()) {
            return false;
        }

        return true;
    }

    /**
     * Copies file to a new temporary file; returns the copy, or null when it can't be made.
     */
    public static File createTempCopy(File file) {
        try {
            // createTempFile has already created the empty copy in the default temp directory. Any
            // IOException, from either step, returns null.
            File copy = File.createTempFile("cdm", ".tmp");
            // REPLACE_EXISTING is needed because the target file already exists. Without it,
            // Files.copy would throw FileAlreadyExistsException and the method would return null.
            java.nio.file.Files.copy(file.toPath(), copy.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (IOException e) {
            return null;
        }
    }
}
