package com.pelvaro.client;

/**
 * A class holding version information of the project.
 *
 *
 */
public class VersionInfo
{
    // Date and time when the build was compiled
    private static String buildDate = "10/11/2004:13:44:06";

    /**
     * Constructs a VersionInfo object.
     */
    public VersionInfo()
    {
    }


    /**
     * Returns the build date.
     *
     * @return The date and time this build was created
     *
     */
    public static String getBuildDate()
    {
        // A fixed string baked into the class; it does not reflect when the running code was
        // actually built.
        return buildDate;
    }


    /**
     * Returns internal build number.
     *
     * @return The internal build number of this build.
     *
     */
    public static int getBuildNumber()
    {
        // Returned as a constant; changing it requires editing this method.
        return 261;
    }
}
