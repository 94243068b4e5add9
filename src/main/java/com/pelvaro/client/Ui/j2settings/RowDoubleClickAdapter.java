/*
 * Opens the editor for a drive mapping table row on a double-click, finding the row under the
 * pointer and passing it to DriveMappingPanel.editRow.
 */
package com.pelvaro.client.Ui.j2settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowDoubleClickAdapter extends MouseAdapter {
    private final DriveMappingPanel owner;

    RowDoubleClickAdapter(DriveMappingPanel owner) {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
        // Single and triple clicks are ignored; only a click count of exactly two reaches the row
        // lookup.
        if (e.getClickCount() != 2) {
            return;
        }

        int row = DriveMappingPanel.getTable(owner).rowAtPoint(e.getPoint());
        DriveMappingPanel.editRow(owner, row);
    }
}
