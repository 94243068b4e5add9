/*
 * Table model for the printer list: keeps PrinterEntry rows sorted by name and shows name label,
 * destination, driver text and status. It also tracks the default printer's row in defaultIndex,
 * shifting it on insert and removal and clearing the old entry's flag when another printer becomes
 * default.
 */
package com.pelvaro.client.Ui.j2settings;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import com.pelvaro.client.StringUtils;

class PrinterTableModel extends AbstractTableModel
{
   private Vector entries;
   /**
    * Row of the default printer, or -1 when none is marked.
    */
   private int defaultIndex;
   String columnNames[];
   private final PrinterMappingPanel owner;

   PrinterTableModel(PrinterMappingPanel owner)
   {
      this.owner = owner;
      entries = new Vector();
      defaultIndex = -1;
      columnNames = new String[] {
         PrinterMappingPanel.getStrings().getString("SP_PRINTING_NAME"),
         PrinterMappingPanel.getStrings().getString("SP_PRINTING_LOCATION"),
         PrinterMappingPanel.getStrings().getString("SP_PRINTING_DRIVER"),
         PrinterMappingPanel.getStrings().getString("STATUS"),
      };
   }

   public int getColumnCount()
   {
      return columnNames.length;
   }

   public int getRowCount()
   {
      return entries.size();
   }

   public String getColumnName(int column)
   {
      return columnNames[column];
   }

   public PrinterEntry getEntry(int row)
   {
      return (PrinterEntry)entries.elementAt(row);
   }

   public Object getValueAt(int row, int column)
   {
      if (entries.size() == 0)
         return null;

      PrinterEntry entry = (PrinterEntry)entries.elementAt(row);
      switch (column)
      {
         case 0:
            return entry.getLabel();
         case 1:
            return entry.getDestination();
            
         case 2:
         {
            // Auto-detected printers get a mode prefix: mode 1 with driver "X" shows
            // "PostScript/X", mode 2 with no driver shows "PCL4", other modes leave the driver
            // text.
            String printerName = entry.getDriver();

            if (entry.getType() == PrinterEntry.TYPE_JAVA)
            {
               String modeString = null;
               switch (entry.getMode())
               {
                  case 1:
                     modeString = "PostScript";
                     break;

                  case 2:
                     modeString = "PCL4";
                     break;

                  default:
                     break;
               }

               if (modeString != null)
               {
                  if (StringUtils.isEmpty(printerName))
                     printerName = modeString;
                  else
                     printerName = new StringBuffer()
                  .append(modeString).append("/").append(printerName).toString();
               }
            }

            return printerName;
         }

         case 3:
            // Unavailable applies only to auto-detected printers; others show enabled or disabled
            // from the entry's toggle flag.
            if (entry.getType() == PrinterEntry.TYPE_JAVA && !entry.isAvailable())
               return PrinterMappingPanel.getStrings().getString("UNAVAILABLE");
            else if (entry.isEnabled())
               return PrinterMappingPanel.getEnabledText(owner);
            else
               return PrinterMappingPanel.getDisabledText(owner);

         default:
            return null;
      }
   }

   public void addEntry(PrinterEntry entry)
   {
      int position = 0;

      // Keep the rows sorted by printer name
      String entryName = entry.getName();

      // Stops at the first row whose name sorts after the new one under case-sensitive compareTo,
      // so equal names keep insertion order and "b" goes after "Z".
      while (position < entries.size())
      {
         if (((PrinterEntry)entries.elementAt(position)).getName().compareTo(entryName) > 0)
            break;
         ++position;
      }

      // Update the default

      if (entry.isDefault())
      {
         // The previous default is cleared and its row repainted before the new entry takes over
         // as default at its insertion position.
         if (defaultIndex != -1)
         {
            ((PrinterEntry)entries.elementAt(defaultIndex)).setDefault(false);
            fireTableRowsUpdated(defaultIndex, defaultIndex);
         }
         defaultIndex = position;
      }
      else if (defaultIndex != -1 && position <= defaultIndex)
         ++defaultIndex;

      // A non-default row inserted at or before the default row has already moved defaultIndex up
      // one; default at 2, insert at 1, default becomes 3.
      entries.insertElementAt(entry, position);
      fireTableRowsInserted(position, position);
   }

   public void removeEntry(int row)
   {
      PrinterEntry entry = (PrinterEntry)entries.elementAt(row);

      // Update the default

      if (defaultIndex != -1)
      {
         // Removing the default row leaves no default; removing an earlier row shifts the index
         // down one.
         if (row == defaultIndex)
            defaultIndex = -1;
         else if (row < defaultIndex)
            --defaultIndex;
      }

      entries.removeElementAt(row);
      fireTableRowsDeleted(row, row);
   }

   public void clearEntries()
   {
      entries.removeAllElements();
      defaultIndex = -1;
      fireTableDataChanged();
   }

   /**
    * A default entry moves the default here and clears the old one; a non-default entry on the
    * default row leaves none. The row keeps its position without re-sorting by name.
    */
   public void setEntry(int row, PrinterEntry entry)
   {
      // Update default flag

      if (entry.isDefault() && defaultIndex != row)
      {
         if (defaultIndex != -1)
         {
            ((PrinterEntry)entries.elementAt(defaultIndex)).setDefault(false);
            fireTableRowsUpdated(defaultIndex, defaultIndex);
         }
         defaultIndex = row;
      }
      else if (!entry.isDefault() && defaultIndex == row)
         defaultIndex = -1;

      // Update entry

      entries.setElementAt(entry, row);
      fireTableRowsUpdated(row, row);
   }
}
