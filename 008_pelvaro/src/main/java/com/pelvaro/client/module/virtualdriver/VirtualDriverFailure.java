/*
 * Wraps a throwable raised by a virtual driver, together with that driver, as a FatalException.
 */
package com.pelvaro.client.module.virtualdriver;

import com.pelvaro.client.util.FatalException;

public class VirtualDriverFailure extends VirtualChannelException implements FatalException {
  public VirtualDriverFailure(Throwable cause, VirtualDriver source) {
    super(cause, source);
  }
}
