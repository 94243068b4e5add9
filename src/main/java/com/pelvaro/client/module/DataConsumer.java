package com.pelvaro.client.module;

/**
 * Interface for a data sink. Consumes data that has been received from some
 * origin.
 * 
 */
public interface DataConsumer {
  /**
   * Only len bytes from offset are valid, and data may be the sender's array rather than a copy.
   */
  public void consumeData(byte[] data, int offset, int len);
}
