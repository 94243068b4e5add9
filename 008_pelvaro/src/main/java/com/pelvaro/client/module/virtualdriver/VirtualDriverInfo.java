/*
 * Descriptor that adds the channel name and the maximum buffer size VirtualDriver.attachStack
 * opens its channel with.
 */
package com.pelvaro.client.module.virtualdriver;

import com.pelvaro.client.module.ModuleDescriptor;

public class VirtualDriverInfo extends ModuleDescriptor {
  public final String channelName;

  public final int maxBufferSize;

  public VirtualDriverInfo(String moduleName, int priority, int flags, String channelName, int maxBufferSize) {
    // Fixes the remaining descriptor fields and stamps the current time.
    super(moduleName, 3, priority, flags, null, "ICA",
        ModuleDescriptor.currentTimestamp(), 0);
    this.maxBufferSize = maxBufferSize;
    this.channelName = channelName;
  }
}
