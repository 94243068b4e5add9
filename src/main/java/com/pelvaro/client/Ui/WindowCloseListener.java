/*
 * Passes a window-closing request to the owning detached frame without closing the window itself.
 */
package com.pelvaro.client.Ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {

  private final DetachedFrame owner;

  WindowCloseListener(DetachedFrame w) {
    owner = w;
  }

  public void windowClosing(WindowEvent e) {
    owner.notifyListener();
  }
}
