/*
 * Immutable virtual driver name and required flag; only built-in non-Thinwire defaults are
 * optional.
 */
package com.pelvaro.client.session;

final class VirtualDriverSpec
{
    final String driverName;
    final boolean required;
    
    public VirtualDriverSpec(String driverName, boolean required)
    {
        this.driverName = driverName;
        this.required = required;
    }
}
