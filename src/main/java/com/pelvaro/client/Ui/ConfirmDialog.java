/*
 * Hotkey action that acts only while the session reports state 3: it shows a yes/no dialog over
 * the stored parent, titled with the string looked up by key in the engine string table, and
 * closes the session when the dialog returns true.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.io.hid.HotkeyAction;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.widgets.Dialogs;

import java.awt.Component;

public class ConfirmDialog implements HotkeyAction {

  private SessionManager session;
  private String titleKey;
  private Component parent;
  private String message;

  public ConfirmDialog(SessionManager session, String titleKey, Component p, String message) {
    super();
    this.session = session;
    this.titleKey = titleKey;
    this.parent = p;
    this.message = message;
  }

  public void showMessage() {
    String title = LocaleManager.engineStrings.getString(titleKey);
    if (Dialogs.showYesNoDialog(parent, message, title)) session.close();
  }

  public void perform() {
    if (session.getSessionState() == 3) showMessage();
  }

}
