/*
 * Decides whether the SpeedBrowse driver can load, and whether a session profile turns it on. The
 * driver class must load and the platform must support image I/O.
 */
package com.pelvaro.client.module.vd.speedbrowse;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.ModuleFeature;

public class CanLoad extends ModuleFeature {

  public boolean isAvailable() {
    try {
      Class.forName("com.pelvaro.client.module.vd.speedbrowse.SpeedBrowseVirtualDriver");
    }
    catch (Exception e) {
      return false;
    }
    catch (ClassFormatError cfe) {
      return false;
    }

    return PlatformInfo.hasImageIoSupport();
  }

  public boolean acceptsProfile(IcaProfileReader ipr) {
    // The user's WFClient setting serves as the default.
    return ipr.getBoolean("SpeedScreenBA",
            ipr.getBooleanInSection("user", "WFClient", "SpeedScreenBA", true));
  }

}
