/*
 * Integer codes 1 through 5, which ThinwireVirtualDriver inherits by implementing this interface.
 */
package com.pelvaro.client.module.vd.thinwire;

public interface ThinwireCodes {

  public static final int CODE_1 = 1;
  public static final int CODE_2 = 2;
  public static final int CODE_3 = 3;
  public static final int CODE_4 = 4;
  public static final int CODE_5 = 5;

}
