/*
 * Lets a module be handed the OutputChannel it writes to.
 */
package com.pelvaro.client.module;

public interface WriteStreamAware {
  public void setWriteStream(OutputChannel writeStream);
}
