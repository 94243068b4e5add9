/*
 * Drive mapping table that left-aligns the path column and centres the others, and after each
 * layout widens the path column to at least its header text.
 */
package com.pelvaro.client.Ui.j2settings;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

class DriveTable extends JTable
{
   private final DriveMappingPanel owner;

   DriveTable(DriveMappingPanel owner, TableModel dm)
   {
      super(dm);
      this.owner = owner;
   }


   public Component prepareRenderer(TableCellRenderer renderer,
                                    int row,
                                    int column)
   {
      Component component = super.prepareRenderer(renderer, row, column);
      // Column 1 is the path; the cast relies on the renderer's component being a JLabel, as the
      // default table renderers are.
      if (column == 1)
         ((JLabel)component).setHorizontalAlignment(SwingConstants.LEFT);
      else
         ((JLabel)component).setHorizontalAlignment(SwingConstants.CENTER);

      return component;
   }

   public void doLayout()
   {
      super.doLayout();
      
      // Leave the column widths alone while the user is resizing a column
      if(tableHeader.getResizingColumn() == null)
      {
         TableColumn path = ((DefaultTableColumnModel)getColumnModel()).getColumn(1);
         
         JLabel  pathLabel=new JLabel(DriveMappingPanel.getStrings().getString("SP_CDM_PATH"));         
         // The larger of the current width and the header label's preferred width keeps the column
         // from being narrower than its title.
         path.setPreferredWidth(Math.max(path.getWidth(),pathLabel.getPreferredSize().width));
         // With auto resize off, later layouts keep these widths instead of shrinking columns to
         // fit the table width.
         setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      }
   }
   
}
