package com.pelvaro.client.module.vd.zlfont;

/**
 * Intended to discover this driver at runtime.  Checks for the presence of the class.
 */
public class CanLoad extends com.pelvaro.client.module.ModuleCheck
{
    public boolean isAvailable()
    {
        boolean available = false;
        // ClassFormatError is an Error, not an Exception, so it needs its own catch; any other
        // Error still propagates.
        try
        {
            Class.forName("com.pelvaro.client.module.vd.zlfont.ZLFontVirtualDriver");
            available = true;
        }
        catch(Exception ex)
        {
            //we don't have the driver
        }
        catch(ClassFormatError err)
        {
            //we don't have the driver
        }
        return available;
    }

}
