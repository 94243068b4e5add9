package com.pelvaro.client;

/**
 * Fixed build identification values returned as constants.
 */
public class BuildInfo {

    /**
     * Build date
     */
    private static String buildDate = "07/31/2006:12:06:26";

    /**
     * Gets current build time stamp
     * 
     * @return String build time
     */
    public static String getBuildDate() {
        return buildDate;
    }

    /**
     * Gets ICA client build number
     * 
     * @return build number
     */
    public static int getBuildNumber() {
        // The build number is hard-coded and changes only when the source is rebuilt with a new
        // value.
        return 261;
    }

}
