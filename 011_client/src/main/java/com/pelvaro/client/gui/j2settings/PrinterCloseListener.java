package com.pelvaro.client.gui.j2settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

/**
 * A window listener that sets the dialog's option pane value to
 * CLOSED_OPTION when the dialog window is closed.
 */
class PrinterCloseListener extends WindowAdapter {
    private final PrinterSettingsDialog owner;

    PrinterCloseListener(final PrinterSettingsDialog owner) {
        this.owner = owner;
    }

    /**
     * Called when the dialog window is being closed.
     */
    public void windowClosing(WindowEvent e) {
        // Records CLOSED_OPTION as the pane value when the window frame is closed, so the result
        // can be told apart from a button choice.
        PrinterSettingsDialog.getOptionPane(owner).setValue(new Integer(JOptionPane.CLOSED_OPTION));
    }
}
