/*
 * Shows the panel's dialog centred on the panel's dialog parent. The location is set before
 * setVisible, so the dialog opens already in place.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowDialogListener implements ActionListener {

  private final ConnectionCenterPanel connectionCenterPanel;

  ShowDialogListener(final ConnectionCenterPanel connectionCenterPanel) {
    this.connectionCenterPanel = connectionCenterPanel;
  }

  public void actionPerformed(final ActionEvent evt) {
    ConnectionCenterPanel.getDialog(this.connectionCenterPanel)
        .setLocationRelativeTo(
            ConnectionCenterPanel.getDialogParent(this.connectionCenterPanel));
    ConnectionCenterPanel.getDialog(this.connectionCenterPanel).setVisible(true);
  }
}
