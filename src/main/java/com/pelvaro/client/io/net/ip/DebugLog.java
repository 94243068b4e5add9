/*
 * One static flag guarding diagnostic console output; only package code can set it.
 */
package com.pelvaro.client.io.net.ip;

public class DebugLog
{
    private static boolean enabled = false; 

    static void setEnabled(boolean value)
    {
        enabled = value;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }
}
