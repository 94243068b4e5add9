/*
 * Pairs an int value with a boolean flag, both set by the constructor.
 */
package com.pelvaro.client.module.vd.ccm;

class Setting
{
    int value;
    boolean flag;
    
    Setting(int value, boolean flag)
    {
        this.value = value;
        this.flag = flag;
    
    }
}
