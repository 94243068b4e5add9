/*
 * Callback for integer status codes; WinstationDriver.notifyListeners calls it on each registered
 * listener.
 */
package com.pelvaro.client.module.wd;

/**
 * Receives status changes
 */
public interface StatusListener {
  public final static int STATUS_ONE = 1;
  public final static int STATUS_TWO = 2;

  public void onStatusChanged(int pState);
}
