package com.pelvaro.client.module.vd.cdm;

import com.pelvaro.client.Platform;
import com.pelvaro.client.module.VirtualDriverModule;

public class CanLoad extends VirtualDriverModule
{
  /**
   * Reports true only outside restricted platforms and only if the driver class loads; any load or
   * class format failure yields false.
   */
  public boolean isAvailable()
  {
    boolean result = false;

    if (!Platform.isRestricted())
    {
      try
      {
        Class.forName("com.pelvaro.client.module.vd.cdm.CDMVirtualDriver");
        result = true;
      }
      catch (Exception e)
      {
        // could not load CDMVirtualDriver class
      }
      catch (ClassFormatError cfe)
      {
        // the CDMVirtualDriver class could not be read
      }
    }
    return result;
  }
}
