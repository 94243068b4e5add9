/*
 * Reports the driver as available only when ThinwireVirtualDriver's class loads by name; any
 * Exception or ClassFormatError yields false.
 */
package com.pelvaro.client.module.vd.thinwire;

public class CanLoad
    extends com.pelvaro.client.module.LoadableModule {

  public boolean isAvailable() {
    try {
      Class.forName("com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver");
      return true;
    }
    catch (Exception ex) {
      return false;
    }
    catch (java.lang.ClassFormatError ex) {
      return false;
    }
  }

}
