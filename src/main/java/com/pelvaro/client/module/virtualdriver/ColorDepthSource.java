/*
 * Lets an implementer report a color depth through one getter.
 */
package com.pelvaro.client.module.virtualdriver;

public interface ColorDepthSource {
  public int getColorDepth();
}
