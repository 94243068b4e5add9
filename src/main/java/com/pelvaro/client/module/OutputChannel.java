/*
 * Output byte stream contract: write a byte range, then flush it.
 */
package com.pelvaro.client.module;

import java.io.IOException;

public interface OutputChannel {
  public void writeBytes(byte[] b, int offset, int length) throws IOException;

  public void flush() throws IOException;
}
