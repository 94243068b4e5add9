/*
 * Offers a static load check that unconditionally reports the module as loadable.
 */
package com.pelvaro.client.module.wd.ica30;

public class CanLoad
{
    
    public static boolean canLoad()
    {
     
        return true;

    }
}
