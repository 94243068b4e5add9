package com.pelvaro.client.Ui;

import com.pelvaro.ConnectionCenter;

/**
 * A session view that is attached to a connection center and can be switched active or inactive.
 */
public interface SessionHost {

  void attach(ConnectionCenter connectCenter);

  void activate();

  void deactivate();

  boolean isActive();

  /**
   * Lets the host refuse a close request.
   */
  boolean canClose();

}
