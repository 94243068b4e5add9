/*
 * Collects fixed values shared across the client: network ports, a version string, icon resource
 * paths and sizes, a minimum window size, retry and timeout counts, and sets of status and access
 * codes.
 */
package com.pelvaro.client;

// ===========================================================================
// 
// 
// UTILITY INTERFACE
// 
// <H3>All Constants Used by the Client</H3>
// ===========================================================================
public interface ClientConstants {
    int PRIMARY_PORT     = 1298;
    int SECONDARY_PORT   = 8167;
    String VERSION_STRING = "6.30";
    String EMPTY_STRING = "";

    String BIG_ICON_PATH = "com/pelvaro/client/bigica.gif";
    int DEFAULT_ICON_SIZE  =   33;
    int DEFAULT_ICON_DIM =  33;
    String QUESTION_ICON_PATH = "com/pelvaro/client/question.gif";
    String WARNING_ICON_PATH = "com/pelvaro/client/warning.gif";
    String ERROR_ICON_PATH = "com/pelvaro/client/error.gif";
    int MODE_DEFAULT     = 0x01;
    int MIN_HEIGHT       =  480;
    int MIN_WIDTH        =  640;
    int FLAG_ENABLED     = 0x01;
    int RETRY_COUNT      =    5;
    int TIMEOUT_LIMIT    =    6;
    /**
     * Status codes are distinct sequential values from 0 to 5; they are compared for equality, not
     * combined.
     */
    int STATUS_NONE      = 0x00;
    int STATUS_READY     = 0x01;
    int STATUS_BUSY      = 0x02;
    int STATUS_DONE      = 0x03;
    int STATUS_FAILED    = 0x04;
    int STATUS_CLOSED    = 0x05;
    /**
     * Each access value is a single bit, so they can be OR'd: ACCESS_READ | ACCESS_WRITE gives
     * 0x03, and ANDing with one value tests that bit.
     */
    int ACCESS_READ      = 0x01;
    int ACCESS_WRITE     = 0x02;
    int ACCESS_EXEC      = 0x04;
    int ACCESS_ALL       = 0x08;
    int LEVEL_SIX        =    6;
    int LEVEL_SEVEN      =    7;
    int MODE_FIVE        = 0x05;
    int MODE_THREE       = 0x03;
    String SEPARATOR     = "-----";
    int SOCKS_PORT = 1080;
    int NO_PORT    = -1;
    int HTTPS_PORT = 443;
    int NONE   = 0;
    int ONE    = 1;
    int TWO    = 2;
    int THREE  = 3;
    int TWO_ALT= 2;
}
