package com.pelvaro.client.module.virtualdriver;

import com.pelvaro.client.module.ModuleException;

/**
 * Exceptions related to <code>VirtualDriver</code>s should be wrapped in this
 * exception.
 */
public class VirtualDriverException extends ModuleException
{
   /**
    * @param vd    The virtual driver that caused the exception.
    */
    public VirtualDriverException(Throwable throwable, VirtualDriver vd, boolean reportOnceOnly)
    {
        super(throwable, vd, reportOnceOnly);
    }
}
