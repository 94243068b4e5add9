package com.pelvaro.client.module;

/**
 * Receives each block a session sends, for the event log.
 */
public interface TransmitListener {
  public void logTransmit(byte[] data, int offset, int length);
}
