/*
 * Shared compile-time constants for the client: dialog and panel sizes, image resource paths for
 * dialog, connection and printer icons, display defaults, small integer options, codes and flag
 * bits, and short string keys. Every field is a static final primitive or String literal, so each
 * is a constant expression that compiling classes copy in. A changed value only takes effect in
 * classes recompiled against this interface.
 */
package com.pelvaro.client;

public interface ClientConstants
{

    /**
     * Dialog sizes are independent ints. dialogHeight (309), wideDialogHeight (310) and
     * narrowDialogHeight (149) are separate constants, so changing one leaves the others as they
     * are.
     */
    public static final int dialogWidth = 1673;
    public static final String clientVersion = "8.0";

    public static final String emptyString = "";

    /**
     * Image paths have no leading slash. Passed to ClassLoader.getResource they resolve from the
     * classpath root, while Class.getResource would resolve them relative to the calling class's
     * package.
     */
    public static final String bigIcaIcon = "com/pelvaro/client/bigica.gif";
    public static final String pDialogTitleIcon = "com/pelvaro/client/pdialogtitle.gif";
    public static final int dialogHeight = 309;
    public static final int panelMargin = 44;
    public static final int smallGap = 33;
    public static final int mediumGap = 33;

    public static final String questionIcon = "com/pelvaro/client/question.gif";
    public static final String warningIcon = "com/pelvaro/client/warning.gif";
    public static final String errorIcon = "com/pelvaro/client/error.gif";
    public static final String icaLogoIcon = "com/pelvaro/client/icalogo.gif";

    public static final int wideDialogHeight = 310;
    public static final int narrowDialogHeight = 149;

    public static final String connectionsIcon = "com/pelvaro/client/connections16x16.gif";
    public static final String seamlessIcon = "com/pelvaro/client/seamless16x16.gif";
    public static final String seamlessSslIcon = "com/pelvaro/client/seamless_ssl16x16.gif";
    public static final String serverIcon = "com/pelvaro/client/server16x16.gif";
    public static final String serverSslIcon = "com/pelvaro/client/server_ssl16x16.gif";
    public static final String printerIcon = "com/pelvaro/client/printer.gif";
    public static final String defaultPrinterIcon = "com/pelvaro/client/printer_default.gif";
    public static final String autoPrinterIcon = "com/pelvaro/client/printer_auto.gif";
    public static final String defaultAutoPrinterIcon = "com/pelvaro/client/printer_auto_default.gif";
    public static final String unavailablePrinterIcon   = "com/pelvaro/client/printer_unavailable.gif";

    public static final int minDepth = 1;
    /**
     * Default display size of 640 by 480 pixels.
     */
    public static final int defaultWidth = 640;
    public static final int defaultHeight = 480;

    public static final int smallIconSize = 128;
    public static final int mediumIconSize = 128;
    public static final int smallArea = 6400;
    public static final int mediumArea = 4800;

    public static final int minColors = 1;
    public static final int colorDepthFive = 5;
    public static final int colorDepthSix = 6;

    /**
     * Option values run consecutively from 0 to 5, so each fits a zero-based index.
     */
    public static final int noneOption = 0;
    public static final int oneOption = 1;
    public static final int twoOption = 2;
    public static final int threeOption = 3;
    public static final int fourOption = 4;
    public static final int fiveOption = 5;

    /**
     * Flag values are distinct powers of two, so they combine with bitwise OR and test with AND;
     * for example oneFlag | fourFlag is 5, and 5 & fourFlag is nonzero.
     */
    public static final int oneFlag = 1;
    public static final int twoFlag = 2;
    public static final int fourFlag = 4;
    public static final int eightFlag = 8;

    public static final int sixCode = 6;
    public static final int sevenCode = 7;
    public static final int fiveCode = 5;
    public static final int threeCode = 3;

    public static final String separatorLine = "-----";

    public static final int maxHeight = 1080;

    /**
     * noValue is -1, below every other counter value here, so it cannot collide with the
     * zero-based values that follow.
     */
    public static final int noValue = -1;
    /**
     * 443 is the standard TCP port for HTTPS.
     */
    public static final int sslPort = 443;
    public static final int zeroValue = 0;
    public static final int oneValue = 1;
    public static final int twoValue = 2;
    public static final int threeValue = 3;

    public static final int twoLevel = 2;

    /**
     * Six keys, each the letter a followed by one digit from 0 to 5.
     */
    public static final String lookupKey0 = "a0";
    public static final String lookupKey1 = "a1";
    public static final String lookupKey2 = "a2";
    public static final String lookupKey3 = "a3";
    public static final String lookupKey4 = "a4";
    public static final String lookupKey5 = "a5";

}

// EOF
