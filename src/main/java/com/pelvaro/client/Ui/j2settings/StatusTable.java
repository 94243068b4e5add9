/*
 * Printer table that, after each layout not driven by a header drag, sizes its four columns from
 * the table width and the widest status text, then turns auto resize off.
 */
package com.pelvaro.client.Ui.j2settings;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableModel;

class StatusTable extends JTable
{
   private final PrinterMappingPanel owner;

   StatusTable(PrinterMappingPanel owner, TableModel dm)
   {
      super(dm);
      this.owner = owner;
   }

   public void doLayout()
   {
      super.doLayout();
      
      int averageStatus = 0;
      DefaultTableColumnModel columnModel;
      int spaceForStatus;

      // Leave the column widths alone while the user is resizing a column
      if(tableHeader.getResizingColumn() == null)
      {
         String[] status = new String[]{
            PrinterMappingPanel.getStrings().getString("STATUS"),
            PrinterMappingPanel.getStrings().getString("ENABLED"),
            PrinterMappingPanel.getStrings().getString("DISABLED"),
            PrinterMappingPanel.getStrings().getString("UNAVAILABLE")
         };

         // Widest of the texts the status column can show
         for (int s=0; s<status.length; ++s)
         {
            // Measured with throwaway labels, averageStatus ends as the largest preferred width
            // among the four texts.
            averageStatus = Math.max(averageStatus, new JLabel(status[s]).getPreferredSize().width);
         }
        
         spaceForStatus = this.getWidth();
         columnModel = (DefaultTableColumnModel)this.getColumnModel();
         // If the status text needs under a quarter of the width, column 3 gets exactly that and
         // the rest splits equally: width 600 and status 90 give columns 0 to 2 170 each.
         if (averageStatus < spaceForStatus / 4)
         {
            columnModel.getColumn(3).setPreferredWidth(averageStatus);
            spaceForStatus -=averageStatus;
            
            for (int i=0; i<3; ++i)
            {
               columnModel.getColumn(i).setPreferredWidth(spaceForStatus/3);
            }
         }
         else
         {
            // Otherwise each column gets a quarter, integer division dropping any remainder.
            for (int i=0; i<4; ++i)
            {
               columnModel.getColumn(i).setPreferredWidth(spaceForStatus/4);
            }
         }
         setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      }
   }
}
