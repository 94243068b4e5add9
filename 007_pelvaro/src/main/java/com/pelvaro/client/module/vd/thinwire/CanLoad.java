/*
 * Reports whether the thinwire driver class can be loaded by name; any exception gives false.
 */
package com.pelvaro.client.module.vd.thinwire;

import com.pelvaro.client.module.BaseCanLoad;

public class CanLoad extends BaseCanLoad
{
  public boolean isLoadable()
  {
    try
    {
      Class.forName("com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver");
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }
}
