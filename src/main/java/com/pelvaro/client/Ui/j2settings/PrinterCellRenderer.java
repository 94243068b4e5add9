package com.pelvaro.client.Ui.j2settings;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the name column of the printer table. The cell value is the entry's own label, which
 * carries the printer icon and tooltip; it is given the table's font and selection colours.
 */
class PrinterCellRenderer implements TableCellRenderer
{
   private final PrinterMappingPanel owner;

   PrinterCellRenderer(PrinterMappingPanel owner)
   {
      this.owner = owner;
   }

   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column)
   {
      JLabel label = (JLabel)value;
      label.setFont(table.getFont());
      label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
      return label;
   }
}
