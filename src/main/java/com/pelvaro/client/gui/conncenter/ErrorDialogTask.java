/*
 * Shows the message in an error dialog over the applet, titled with the localized ERROR string,
 * and then closes the page.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.LocaleManager;

import javax.swing.JOptionPane;

/**
 * This Runnable shows an error dialog and then shuts down the applet.
 */
class ErrorDialogTask implements Runnable {
  private final String msg;

  private final SessionCenter sessionCenter;

  ErrorDialogTask(final SessionCenter sessionCenter, final String msg) {
    this.sessionCenter = sessionCenter;
    this.msg = msg;
  }

  public void run() {
    final String title = LocaleManager.engineStrings.getString("ERROR");
    JOptionPane.showMessageDialog(this.sessionCenter.connectionCenter, this.msg,
        title, JOptionPane.ERROR_MESSAGE);
    // showMessageDialog blocks until the user dismisses the dialog, so the page closes only after
    // the message has been read.
    this.sessionCenter.connectionCenter.closePage();
  }
}
