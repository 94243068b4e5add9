package com.pelvaro.client;

/**
 * The constants used by the client engine.
 *
 *
 */
public interface ClientConstants {

    /**
     * Interface fields are implicitly public, static and final, so the modifiers here change
     * nothing.
     */
    static final int defaultTimeout = 1684;

    // The string used to represent the client version
    static final String clientVersion = "8.2";

    // Empty string
    static final String emptyString = "";

    // The location of the logo icon
    static final String bigIconPath = "com/pelvaro/client/bigica.gif";

    // The location of the dialog title icon
    static final String dialogTitleIconPath = "com/pelvaro/client/pdialogtitle.gif";

    // The normal dialog width
    static final int dialogWidth = 309;

    // The normal dialog title height
    static final int dialogTitleHeight = 44;

    // The width of the icon border
    static final int iconBorderWidth = 33;

    // The height of the icon border
    static final int iconBorderHeight = 33;

    // The location of the question icon
    static final String questionIconPath = "com/pelvaro/client/question.gif";

    // The location of the warning icon
    static final String warningIconPath = "com/pelvaro/client/warning.gif";

    // The location of the error icon
    static final String errorIconPath = "com/pelvaro/client/error.gif";

    // The location of the logo icon
    static final String logoIconPath = "com/pelvaro/client/icalogo.gif";

    // The large dialog width
    static final int dialogWidthLarge = 310;

    // The large dialog height
    static final int dialogHeightLarge = 149;

    // The connections icon
    static final String connectionsIconPath = "com/pelvaro/client/connections16x16.gif";

    // The seamless connection icon
    static final String seamlessIconPath = "com/pelvaro/client/seamless16x16.gif";

    // The seamless SSL connection icon
    static final String seamlessSslIconPath = "com/pelvaro/client/seamless_ssl16x16.gif";

    // The server icon
    static final String serverIconPath = "com/pelvaro/client/server16x16.gif";

    // The server SSL icon
    static final String serverSslIconPath = "com/pelvaro/client/server_ssl16x16.gif";

    // The non-default printer icon
    static final String printerIconPath = "com/pelvaro/client/printer.gif";

    // The default printer icon
    static final String printerDefaultIconPath = "com/pelvaro/client/printer_default.gif";

    // The non-default auto-created printer icon
    static final String printerAutoIconPath = "com/pelvaro/client/printer_auto.gif";

    // The default auto-created printer icon
    static final String printerAutoDefaultIconPath = "com/pelvaro/client/printer_auto_default.gif";

    // The unavailable printer icon
    static final String printerUnavailableIconPath =
        "com/pelvaro/client/printer_unavailable.gif";

    /**
     * Scale values below this minimum of 1 are not meaningful.
     */
    static final int minScale = 0x1;

    // The default client width
    static final int defaultWidth = 640;

    // The default client height
    static final int defaultHeight = 480;

    /**
     * The small and medium buffers are both 0x80, that is 128 bytes; the large one is 0x1900, 6400
     * bytes.
     */
    static final int smallBufferSize = 0x80;

    static final int mediumBufferSize = 0x80;

    static final int largeBufferSize = 0x1900;

    /**
     * 0x12c0 is 4800 bytes.
     */
    static final int streamBufferSize = 0x12c0;

    /**
     * stateInitial shares the value 1 with stateOne, so the two cannot be told apart by value.
     */
    static final int stateInitial = 1;

    /**
     * retryLimitExtended is exactly one more than retryLimit.
     */
    static final int retryLimit = 5;

    static final int retryLimitExtended = 6;

    /**
     * The stateNone to stateFive values run 0 to 5 without gaps.
     */
    static final int stateNone = 0;

    static final int stateOne = 1;

    static final int stateTwo = 2;

    static final int stateThree = 3;

    static final int stateFour = 4;

    static final int stateFive = 5;

    /**
     * The flag values are powers of two, so they can be combined with bitwise OR and tested with
     * AND.
     */
    static final int flagOne = 1;

    static final int flagTwo = 2;

    static final int flagFour = 4;

    static final int flagEight = 8;

    /**
     * The mode values are not in numeric order and do not form a contiguous range.
     */
    static final int modeSix = 6;

    static final int modeSeven = 7;

    static final int modeFive = 5;

    static final int modeThree = 3;

    // The separator line
    static final String separatorLine = "-----";

    /**
     * maxHeight of 1080 is well above defaultHeight of 480.
     */
    static final int maxHeight = 1080;

    /**
     * -1 marks an absent value, which works only where valid values are never negative.
     */
    static final int noValue = -1;

    /**
     * 443 is the standard HTTPS port.
     */
    static final int sslPort = 443;

    static final int zeroValue = 0;

    static final int oneValue = 1;

    static final int twoValue = 2;

    static final int threeValue = 3;

    /**
     * twoValueAlt equals twoValue, so comparing by value cannot tell the two apart.
     */
    static final int twoValueAlt = 2;

    // Parameter names
    static final String paramKey0 = "a0";

    /**
     * The parameter keys are looked up by exact string, so renaming one breaks existing profiles
     * that use it.
     */
    static final String paramKey1 = "a1";

    static final String paramKey2 = "a2";

    static final String paramKey3 = "a3";

    static final String paramKey4 = "a4";

    static final String paramKey5 = "a5";
}
