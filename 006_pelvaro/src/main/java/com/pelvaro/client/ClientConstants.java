package com.pelvaro.client;

/**
 * ClientConstants is an interface containing a set of constants
 * used throughout the java ICA client.
 *
 */
public interface ClientConstants
{
    // ** Constants need for the client engine ** //
    /** Buffer size when receiving data from the ICA network connection */
    public static final int RECEIVE_BUFFER_SIZE = 1518;

    /** Buffer size when sending data to the ICA network connection */
    public static final int SEND_BUFFER_SIZE = 9458;

    /** ICA Client Version String */
    public static final String CLIENT_VERSION = "7.0";
	
    /** Empty String */
    public static final String EMPTY_STRING = "";
    
   // ** Constants needed for the client user interface ** //
    /** Name of Image used for the About Box */
    public static final String BIG_ICA_ICON = "com/pelvaro/client/bigica.gif";
    /** Width of the image used for the About Box */
    public static final int ICON_WIDTH = 33;
    /** Height of the image used for the About Box */
    public static final int ICON_HEIGHT = 33;

    /** Name of Icon used as questionmark image */
    public static final String QUESTION_ICON = "com/pelvaro/client/question.gif";
    /** Name of Icon used as warning image */
    public static final String WARNING_ICON = "com/pelvaro/client/warning.gif";
    /** Name of Icon used as error image */
    public static final String ERROR_ICON = "com/pelvaro/client/error.gif";
    /** Name of Icon used as ICA Logo image */
    public static final String LOGO_ICON = "com/pelvaro/client/icalogo.gif";

    /** Width of the message dialog */
    public static final int DIALOG_WIDTH = 310;
    /** Height of the message dialog */
    public static final int DIALOG_HEIGHT = 149;

    /** Name of the image used for connections */
    public static final String CONNECTIONS_ICON = "com/pelvaro/client/connections16x16.gif";
    /** Name of the image used for a seamless application */
    public static final String SEAMLESS_ICON = "com/pelvaro/client/seamless16x16.gif";

     /** Name of the image used for a seamless application using SSL */
    public static final String SEAMLESS_SSL_ICON = "com/pelvaro/client/seamless_ssl16x16.gif";

    /** Name of the image used for servers */
    public static final String SERVER_ICON = "com/pelvaro/client/server16x16.gif";
    /** Name of the image used for servers using SSL encryption */
    public static final String SERVER_SSL_ICON = "com/pelvaro/client/server_ssl16x16.gif";

    //  ** Values for option fields ** //
    /** Single option value */
    public static final int OPTION_SINGLE = 1;

    /** Default width */
    public static final int DEFAULT_WIDTH = 640;
    /** Default height */
    public static final int DEFAULT_HEIGHT = 480;
    /** Number of rows */
    public static final int GRID_ROWS = 15;
    /** Number of columns */
    public static final int GRID_COLUMNS = 15;
    
    /** Large width value */
    public static final int LARGE_WIDTH = 6400;
    /** Large height value */
    public static final int LARGE_HEIGHT = 4800;
    
    /** Enabled option value */
    public static final int OPTION_ENABLED = 1;

    /** Mode setting value five */
    public static final int MODE_FIVE = 5;
    /** Mode setting value six */
    public static final int MODE_SIX = 6;
   
     // ** Constants used for state changes ** //
    /** State zero value */
    public static final int STATE_NONE = 0;
    /** State one value */
    public static final int STATE_ONE = 1;
    /** State two value */
    public static final int STATE_TWO = 2;
    /** State three value */
    public static final int STATE_THREE = 3;
    /** State four value */
    public static final int STATE_FOUR = 4;
    /** State five value */
    public static final int STATE_FIVE = 5;
    
    /** Control flags flag value one */
    public static final int FLAG_ONE = 1;
    /** Control flags flag value two */
    public static final int FLAG_TWO = 2;
    /** Control flags flag value four */
    public static final int FLAG_FOUR = 4;
    /** Control flags flag value eight */
    public static final int FLAG_EIGHT = 8;

    /** Type six flag */
    public static final int TYPE_SIX = 6;
    /** Type seven flag */
    public static final int TYPE_SEVEN = 7;
    /** Type five flag */
    public static final int TYPE_FIVE = 5;
    /** Type three flag */
    public static final int TYPE_THREE = 3;
    
     // ** Miscellaneous constants ** //
    /** Dashed line */
    public static final String SEPARATOR_LINE = "-----";

    /** Port number that SOCKS services use */
    public static final int SOCKS_PORT = 1080;

    /** Indication of no value */
    public static final int NO_VALUE = -1;
    /** SSL Port */
    public static final int SSL_PORT = 443;

    // ** Constants for state machines ** //
    /** Protocol value zero */
    public static final int PROTO_ZERO = 0;
    /** Protocol value one */
    public static final int PROTO_ONE = 1;
    /** Protocol value two */
    public static final int PROTO_TWO = 2;
    /** Protocol value three */
    public static final int PROTO_THREE = 3;
    /** Alternate protocol value two */
    public static final int PROTO_TWO_ALT = 2;
	
    /** Used for some string lookups */
    public static final String KEY_A0 = "a0";

    /** Used for some string lookups */
    public static final String KEY_A1 = "a1";
    /** Used for some string lookups */
    public static final String KEY_A2 = "a2";
    /** Used for some string lookups */
    public static final String KEY_A3 = "a3";
    /** Used for some string lookups */
    public static final String KEY_A4 = "a4";
    /** Used for some string lookups */
    public static final String KEY_A5 = "a5";

}
