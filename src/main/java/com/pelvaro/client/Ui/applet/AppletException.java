/*
 * Defines the proxy applet's localized, non-retryable I/O error; constructors pass null for any
 * cause or message parameters they omit.
 */
package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.util.LocalizedIOException;
import com.pelvaro.client.util.NonRetryableException;

/**
 * Exception thrown by the proxy applet.
 */
public class AppletException extends LocalizedIOException implements NonRetryableException {

  public AppletException(String message, Throwable cause, Object[] params) {
    super(message, cause, params);
  }

  public AppletException(String message, Throwable cause) {
    super(message, cause, null);
  }

  /**
   * Used where no cause exists, such as an unsupported platform.
   */
  public AppletException(String message) {
    super(message, null, null);
  }
}
