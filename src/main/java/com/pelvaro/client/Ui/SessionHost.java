package com.pelvaro.client.Ui;

import com.pelvaro.ConnectionCenter;

/**
 * The controller a connection center loads to run its sessions.
 */
public interface SessionHost {

  void attach(ConnectionCenter connectCenter);

  void activate();

  void stop();

  boolean isTransitioning();

  /**
   * Whether the host's session is connected and logged on.
   */
  boolean isFullyConnected();

}
