/*
 * Exposes a maximum width and height through two int getters.
 */
package com.pelvaro.client.module.virtualdriver;

public interface DisplayExtent {
  public int getMaxWidth();

  public int getMaxHeight();
}
