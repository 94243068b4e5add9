/*
 * Callback contract for a consumer of keyboard and mouse events, activation changes and refresh
 * requests.
 */
package com.pelvaro.client.module.wd;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Receives input events
 */
public interface InputListener {
  public void onActiveChanged(boolean pState);
  public void onRefresh();
  
  public void onKeyPress(KeyEvent pEvent);
  public void onKeyRelease(KeyEvent pEvent);

  public void onMouse(MouseEvent pEvent);
}
