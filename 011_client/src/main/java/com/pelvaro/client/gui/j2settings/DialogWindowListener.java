package com.pelvaro.client.gui.j2settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/**
 * Sets the dialog's option pane value to CLOSED_OPTION when the dialog window
 * is closed.
 */
class DialogWindowListener extends WindowAdapter {
    private final CdmDriveDialog owner;

    DialogWindowListener(final CdmDriveDialog owner) {
        this.owner = owner;
    }

    /**
     * Called when the dialog window is being closed.
     */
    public void windowClosing(WindowEvent e) {
        // Closing the window stores CLOSED_OPTION as the option pane value, so the dialog reports
        // it like any other dismissal.
        CdmDriveDialog.getOptionPane(owner).setValue(new Integer(JOptionPane.CLOSED_OPTION));
    }
}
