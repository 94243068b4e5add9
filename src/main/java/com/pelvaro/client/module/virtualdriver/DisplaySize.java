/*
 * Exposes a width and a height through two int getters.
 */
package com.pelvaro.client.module.virtualdriver;

public interface DisplaySize {
  public int getWidth();

  public int getHeight();
}
