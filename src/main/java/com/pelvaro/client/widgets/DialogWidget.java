/*
 * Declares the operations of a dialog that shows progress and messages and offers a cancel action
 * with a shared command string.
 */
package com.pelvaro.client.widgets;

import java.awt.event.ActionListener;

public interface DialogWidget
{
  static final String CANCEL_COMMAND = "CANCEL";
  void showMessage(int progress, String message);
  void setText(String message);
  void resetProgress();
  void hide();
  void addCancelListener(ActionListener listener);
  void setCancelEnabled(boolean enabled);
  void display();
  void dispose();
}
