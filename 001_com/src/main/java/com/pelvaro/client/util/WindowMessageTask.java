/*
 * Looks up the native handle of the widget's window through the handler, sends message 34212 to
 * it, then reports that handle back through onMessageSent.
 */
package com.pelvaro.client.util;

import com.ms.win32.User32;

import java.awt.Window;

/**
 * Sends an IME message to the native window of a widget.
 */
class WindowMessageTask implements Runnable
{
  volatile Restorable widget;
  final IMEHandler_JVIEW handler;

  public WindowMessageTask(IMEHandler_JVIEW handler, Restorable widget)
  {
    this.handler = handler;
    this.widget = widget;
  }

  public void run()
  {
    Window wind = widget.getWindow();
    Integer h32 = handler.getWindowHandle(wind);

    // With no handle, nothing is sent and onMessageSent is not called.
    if (h32 != null)
    {
      int hwnd = h32.intValue ();
      User32.SendMessage(hwnd, 34212, 0, 0);
      handler.onMessageSent(hwnd);
    }
  }
}
