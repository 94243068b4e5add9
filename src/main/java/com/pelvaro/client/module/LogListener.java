package com.pelvaro.client.module;

/**
 * Receives a session's connect and disconnect, and its errors and warnings, for the event log.
 */
public interface LogListener {
  public void logConnected();

  public void logDisconnected();

  public void logFatalError(String message);

  public void logNonFatalError(String message);
}
