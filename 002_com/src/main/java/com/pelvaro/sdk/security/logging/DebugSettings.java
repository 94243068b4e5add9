package com.pelvaro.sdk.security.logging;

/**
 * This class gives status regarding the debug settings as either ON/Verbose
 * as needed.
 *
 */
class DebugSettings {

    public static final String VERBOSE_VALUE = "VERBOSE";
    public static final String ON_VALUE = "ON";
    public static final String DEBUG_PROPERTY = "ZALMERIX_SSL_DEBUG";

    private boolean debugOn = false;
    private boolean verbose = false;

    public DebugSettings(){
        // The debug property is not read, so debugging stays off
        String debugProperty = null;
        // A null property matches neither value, so both flags stay false. ON and VERBOSE cannot
        // both match.
        if (ON_VALUE.equalsIgnoreCase(debugProperty)) {
        	debugOn = true;
        	verbose = false;
        }
        if (VERBOSE_VALUE.equalsIgnoreCase(debugProperty)) {
        	debugOn = true;
        	verbose = true;
        }

    }

    public boolean isDebugOn() {
        return debugOn;
    }

    /**
     * Verbose counts only while debugging is also on.
     */
    public boolean isVerbose() {
        return verbose && isDebugOn();
    }

}
