/*
 * Clears the panel's settings-open flag once the settings window has closed, so the Settings
 * button can open a new dialog.
 */
package com.pelvaro.client.Ui.conncenter;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SettingsWindowListener extends WindowAdapter {

    private final SettingsActionListener owner;

    SettingsWindowListener(SettingsActionListener owner) {
        this.owner = owner;
    }

    public void windowClosed(WindowEvent event) {
        ConnectionCenterPanel.setSettingsOpen(SettingsActionListener.getPanel(owner), false);
    }
}
