/*
 * Base for an optional capability: subclasses report whether it is available, and acceptsProfile
 * accepts any profile unless overridden.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.icaprofile.IcaProfileReader;

public abstract class ModuleFeature
{
    abstract public boolean isAvailable( );

    public boolean acceptsProfile( IcaProfileReader profile ) {
        return true;
    }

}
