/*
 * Opens settings by invoking the panel's reflected static settings method with the panel's parent
 * component. Any exception, including a failure inside the method, is swallowed.
 */
package com.pelvaro.client.gui.conncenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsButtonListener implements ActionListener {

  private final ConnectionCenterPanel connectionCenterPanel;

  SettingsButtonListener(final ConnectionCenterPanel connectionCenterPanel) {
    this.connectionCenterPanel = connectionCenterPanel;
  }

  public void actionPerformed(final ActionEvent evt) {
    try {
      ConnectionCenterPanel.getSettingsMethod().invoke(
          null, new Object[]{this.connectionCenterPanel.getParent()});
    } catch (final Exception ex) {
      // ignore
    }
  }
}
