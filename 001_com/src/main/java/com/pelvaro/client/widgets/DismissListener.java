package com.pelvaro.client.widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DismissListener implements ActionListener
{
  private final ReconnectFrame dialog;

  /**
   * Package-private, so the dialog in this package can create the listener for its buttons.
   */
  DismissListener(ReconnectFrame dialog)
  {
    super();
    this.dialog = dialog;
  }

  /**
   * Dismiss the dialog; the Cancel command also marks it as not reconnected.
   */
  public void actionPerformed(ActionEvent event)
  {
    String command = event.getActionCommand();

    // A stop is requested for every command, not only for Cancel.
    dialog.setStopRequested(true);
    dialog.setVisible(false);

    // Throws if the event has no action command.
    if (command.equals("CANCEL"))
      dialog.setReconnected(false);
  }
}
