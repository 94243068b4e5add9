/*
 * Opens the editor for a printer table row on a double-click, finding the row under the pointer
 * and passing it to PrinterMappingPanel.editRow.
 */
package com.pelvaro.client.Ui.j2settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PrinterTableClickAdapter extends MouseAdapter {
    private final PrinterMappingPanel panel;

    PrinterTableClickAdapter(PrinterMappingPanel panel) {
        this.panel = panel;
    }

    public void mouseClicked(MouseEvent e) {
        // Single and triple clicks are ignored; only a click count of exactly two reaches the row
        // lookup.
        if (e.getClickCount() != 2) {
            return;
        }

        int row = PrinterMappingPanel.getTable(panel).rowAtPoint(e.getPoint());
        PrinterMappingPanel.editRow(panel, row);
    }
}
