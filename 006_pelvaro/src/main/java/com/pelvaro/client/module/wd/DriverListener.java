package com.pelvaro.client.module.wd;

/*
 * simple call back interface for listeners that are handed a driver
 */
public interface DriverListener {
  /**
   * Called to hand the listener a driver.
   */
  void onDriverAttached(WinstationDriver driver);
}
