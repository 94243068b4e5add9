package com.pelvaro.client.module;

/**
 * Receives the keys a session sends, for the event log: a key alone, or a key with its scan codes.
 */
public interface KeyboardListener {
  public void logKeyboardDetail(int keyCode, byte[] scanCodes, int length);

  public void logKeyboardEvent(int keyCode);
}
