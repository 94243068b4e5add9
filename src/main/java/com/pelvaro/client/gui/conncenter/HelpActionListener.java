package com.pelvaro.client.gui.conncenter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.ListenerRegistry;

/**
 * Opens the Connection Center help page.
 */
class HelpActionListener implements ActionListener {
    private final ConnectionCenterPanel connectionCenter;

    HelpActionListener(final ConnectionCenterPanel connectionCenter) {
        this.connectionCenter = connectionCenter;
    }

    /**
     * Called when the action is performed; shows the help page.
     */
    public void actionPerformed(ActionEvent e) {
        // The page name is fixed, so every action shows the same help page and the event itself is
        // ignored.
        ListenerRegistry.showHelp("ConnectionCenter.html", LocaleManager.getLocale());
    }
}
