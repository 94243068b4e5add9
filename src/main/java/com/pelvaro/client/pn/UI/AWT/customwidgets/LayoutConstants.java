/*
 * Two-value constant, IN or OUT, compared by identity; the private constructor prevents any
 * further instances.
 */
package com.pelvaro.client.pn.UI.AWT.customwidgets;

public class LayoutConstants {
  
  public static final LayoutConstants OUT = new LayoutConstants();
  
  public static final LayoutConstants IN = new LayoutConstants();
  
  public String toString() {
    if (this == OUT) {
      return getClass().getName() + "=OUT";
    }
    return getClass().getName() + "=IN";
  }
  
  private LayoutConstants() {
  }
}
