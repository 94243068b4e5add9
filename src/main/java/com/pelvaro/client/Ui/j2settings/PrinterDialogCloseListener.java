/*
 * Records a window-frame close on the owner's option pane as CLOSED_OPTION, so code reading the
 * pane's value sees a close rather than an answer.
 */
package com.pelvaro.client.Ui.j2settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

class PrinterDialogCloseListener extends WindowAdapter
{
   private final PrinterDialog owner;

   PrinterDialogCloseListener(PrinterDialog owner)
   {
      this.owner = owner;
   }

   public void windowClosing(WindowEvent e)
   {
      PrinterDialog.getOptionPane(owner).setValue(new Integer(JOptionPane.CLOSED_OPTION));
   }
}
