package com.pelvaro.client.module.wd;

/**
 * Listens for a Driver
 */
public interface DriverListener {
  /**
   * Called when a driver is attached.
   */
  public void onDriverAttached(WinstationDriver pDriver);
}
