package com.pelvaro.client.Ui;

/**
 * A small logging interface for classes in this package.
 */
public interface Logger {
  /**
   * prefix identifies the caller; message is the text to log.
   */
  void logMessage(String prefix, String message);

  void logWarning(String prefix, String message);

  /**
   * Returns true if the message is confirmed.
   */
  boolean confirm(String prefix, String message);

  void logException(Throwable ex);

  void logError(Throwable e, boolean fatal);
}
