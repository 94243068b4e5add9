package com.pelvaro.client.module;

/**
 * Interface implemented by modules that can consume input stream objects
 * 
 */
public interface InputStreamConsumer {
  public void setInputStream(DataReader is);
}
