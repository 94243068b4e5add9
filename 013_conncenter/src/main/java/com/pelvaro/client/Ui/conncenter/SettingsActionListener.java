/*
 * Opens at most one settings dialog per panel. The panel's open flag is set before the dialog is
 * built and is cleared when creation fails or, through SettingsWindowListener, when the window
 * closes.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.icaprofile.UserProfile;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsActionListener implements ActionListener {

    private final ConnectionCenterPanel panel;

    SettingsActionListener(ConnectionCenterPanel panel) {
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent event) {
        // only one settings window at a time
        if (!ConnectionCenterPanel.isSettingsOpen(panel)) {
            // Because the flag is set before the dialog is built, a second press while it is being
            // built is ignored.
            ConnectionCenterPanel.setSettingsOpen(panel, true);

            try {
                UserProfile profile = new UserProfile();
                profile.load();
                ConnectionCenterPanel.setSettingsDialog(panel, new com.pelvaro.client.Ui.settings.b(panel.getParent(), profile));
                ((Window) ConnectionCenterPanel.getSettingsDialog(panel)).addWindowListener(new SettingsWindowListener(this));
            } catch (Exception dd) {
                // Without this reset, a failed load would keep the button from ever opening a
                // dialog.
                ConnectionCenterPanel.setSettingsOpen(panel, false);
            }
        }
    }

    static ConnectionCenterPanel getPanel(SettingsActionListener listener) {
        return listener.panel;
    }
}
