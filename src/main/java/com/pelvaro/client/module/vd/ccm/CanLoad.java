package com.pelvaro.client.module.vd.ccm;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.module.ModuleFeature;

/**
 * Reports whether this module can load: false unless the Java communications API is there
 * and the driver class resolves.
 */
public class CanLoad extends ModuleFeature
{
    public boolean isAvailable()
    {
        if (!PlatformInfo.isCommApi()) return false;

        try
        {
            // Exception does not cover ClassFormatError, an Error subclass, so it needs its own
            // catch.
            Class.forName("com.pelvaro.client.module.vd.ccm.ComVirtualDriver");
        }
        catch(Exception e)
        {
            return false;
        }
        catch (ClassFormatError e)
        {
            return false;
        }
        catch (LinkageError e)
        {
            return false;
        }

        return true;
    }
}
