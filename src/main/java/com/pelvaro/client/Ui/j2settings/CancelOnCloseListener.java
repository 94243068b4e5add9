/*
 * Records a window-frame close on the owner's option pane as CLOSED_OPTION, so code reading the
 * pane's value sees a close rather than an answer.
 */
package com.pelvaro.client.Ui.j2settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

class CancelOnCloseListener extends WindowAdapter
{
   private final SettingsDialog owner;

   CancelOnCloseListener(SettingsDialog owner)
   {
      this.owner = owner;
   }

   public void windowClosing(WindowEvent e)
   {
      SettingsDialog.getOptionPane(owner).setValue(new Integer(JOptionPane.CLOSED_OPTION));
   }
}
