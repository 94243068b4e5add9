/*
 * Holds two flags for SSL debug output, which the constructor sets by comparing a value
 * case-insensitively against ON and VERBOSE.
 */
package com.pelvaro.zalmerix.debug;

class DebugConfig
{
    public static final String PROPERTY_NAME = "ZALMERIX_SSL_DEBUG";
    public static final String VALUE_ON = "ON";
    public static final String VALUE_VERBOSE = "VERBOSE";
    private boolean debugEnabled = false;
    private boolean verboseEnabled = false;
    
    public DebugConfig()
    {
        String s = null;
        if(VALUE_ON.equalsIgnoreCase(s))
        {
            debugEnabled = true;
            verboseEnabled = false;
        }
        if(VALUE_VERBOSE.equalsIgnoreCase(s))
        {
            debugEnabled = true;
            verboseEnabled = true;
        }
    }

    public boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    public boolean isVerboseEnabled()
    {
        // Verbose output counts only while debug output is also on, so the verbose flag alone
        // reports false.
        return verboseEnabled && isDebugEnabled();
    }
}
