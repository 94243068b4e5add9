package com.pelvaro.client.gui.j2settings;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Handles double-clicks on the Settings window's table on some settings panels.
 */
class ModifyOnDoubleClickListener extends MouseAdapter {
    private final SettingsTablePanel owner;

    ModifyOnDoubleClickListener(final SettingsTablePanel owner) {
        this.owner = owner;
    }

    /**
     * Called when the user clicks on a row in the Settings table. If the user
     * double-clicked on a row in the table, this is treated the same as the
     * user had clicked the Modify button.
     */
    public void mouseClicked(MouseEvent e) {
        // Only a click count of exactly 2 acts; the double-click then runs the same "Modify"
        // command as the button, on the selected row.
        if (e.getClickCount() != 2)
            return;

        owner.actionPerformed(new ActionEvent(owner.table, 0, "Modify"));
    }
}
