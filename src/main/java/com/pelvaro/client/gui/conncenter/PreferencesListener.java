package com.pelvaro.client.gui.conncenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreferencesListener implements ActionListener {

  private final ConnectionCenterPanel connectionCenterPanel;

  PreferencesListener(final ConnectionCenterPanel connectionCenterPanel) {
    this.connectionCenterPanel = connectionCenterPanel;
  }

  /**
   * Same action as SettingsButtonListener: the reflected settings method is called with the panel's
   * parent, and failures are ignored.
   */
  public void actionPerformed(final ActionEvent evt) {
    try {
      ConnectionCenterPanel.getSettingsMethod().invoke(
          null, new Object[]{this.connectionCenterPanel.getParent()});
    } catch (final Exception ex) {
      // ignore
    }
  }
}
