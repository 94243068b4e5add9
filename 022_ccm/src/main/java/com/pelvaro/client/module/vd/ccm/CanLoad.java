package com.pelvaro.client.module.vd.ccm;

import com.pelvaro.client.d;
import com.pelvaro.client.module.c;

/**
 * Reports whether this module can load: false unless d.t() holds and the driver class resolves.
 */
public class CanLoad extends c
{
    public boolean a()
    {
        if (!d.t()) return false;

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

        return true;
    }
}
