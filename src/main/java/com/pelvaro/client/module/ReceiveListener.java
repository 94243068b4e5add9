package com.pelvaro.client.module;

/**
 * Receives each block a session reads, for the event log.
 */
public interface ReceiveListener {
  public void logReceive(byte[] data, int offset, int length);
}
