package com.pelvaro.client.util;

import com.ms.win32.POINT;
import com.ms.win32.RECT;

/**
 * Encapsulate various details about the current window geometry.
 */
public class WindowGeometry
{
  /**
   * Public fields with no checks; callers fill them in directly.
   */
  public int mode;
  public RECT rect;
  public POINT point;
}
