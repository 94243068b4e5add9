package com.pelvaro.client.module.vd.printer;

/**
 * Reports whether the printer driver can be loaded; it always can.
 **/
public class CanLoad
{
    /**
     * Always returns true; nothing about the environment is checked.
     */
    public static boolean canLoad()
    {
        return true;
    }
}
