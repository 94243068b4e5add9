package com.pelvaro.client.Ui.j2settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This action shows the settings dialog.
 *
 * @see SettingsDialog
 */
class ShowDialogAction implements ActionListener
{
   /** The dialog shown by this action. */
   private final SettingsDialog owner;

   /**
    * This constructs the action for the provided dialog.
    *
    * @param dialog The dialog that will be shown when the action is executed.
    */
   ShowDialogAction(SettingsDialog dialog)
   {
      // The dialog is kept so the same instance is shown each time.
      owner = dialog;
   }

   /**
    * Makes the dialog visible.
    *
    * @param e The event firing this action; ignored.
    */
   public void actionPerformed(ActionEvent e)
   {
      owner.setVisible(true);
   }
}
