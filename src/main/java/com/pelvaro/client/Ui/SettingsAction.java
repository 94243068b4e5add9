/*
 * Hotkey action that calls the resolved static settings method with the panel's parent and
 * profile; any exception is printed, not thrown.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.io.hid.HotkeyAction;

class SettingsAction implements HotkeyAction {


  private final DisplayPanel owner;

  SettingsAction(DisplayPanel owner) {
    this.owner = owner;
  }

  public void perform() {
    try {
      owner.showInstanceMethod.invoke(null, new Object[] { owner.getParent(), owner.profile });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
