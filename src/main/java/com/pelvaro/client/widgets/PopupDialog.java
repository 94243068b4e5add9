/*
 * Declares a popup that can be shown or hidden, reports whether it is active, and receives its own
 * action and key events.
 */
package com.pelvaro.client.widgets;

import java.awt.Button;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

public interface PopupDialog extends ActionListener, KeyListener
{
  static final String CANCEL_COMMAND = "CANCEL";

  boolean isActive();

  void show();

  void hide();

  void setVisible(boolean visible);
  Container getContainer();
  Button getButton();
}
