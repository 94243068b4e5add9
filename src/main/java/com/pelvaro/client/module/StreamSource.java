package com.pelvaro.client.module;

/**
 * Interface for providing a stream. A <code>null</code> return can be used to
 * indicate that the stream is not available.
 * 
 */
public interface StreamSource {
  public DataReader getInputStream();
}
