/*
 * Adds a second flags value to the module descriptor and fixes the kind to KIND_4.
 */
package com.pelvaro.client.module.pd;

import com.pelvaro.client.module.ModuleDescriptor;
import com.pelvaro.client.module.ModuleInfo;

public class DriverDescriptor extends ModuleDescriptor
{
  /* driver flags */
  public  final int flags2;

  /**
   * The timestamp is taken once, at construction, from the parsed build date or from the current
   * time.
   */
  public DriverDescriptor(String name,
                          int priority,
                          int flags,
                          String helpText,
                          int flags2)
  {
    // class name is null and state is 0
    super(name, ModuleInfo.KIND_4, priority, flags,null, helpText,  ModuleDescriptor.currentTimestamp(), 0);
    this.flags2 = flags2;
  }
}
