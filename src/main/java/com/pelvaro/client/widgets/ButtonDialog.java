package com.pelvaro.client.widgets;

import java.awt.Button;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

/**
 * ButtonDialog is an interface that provides button dialogs with
 * a common set of buttons and associated actions.
 *
 * @see OkDialog
 *
 */
public interface ButtonDialog extends ActionListener, KeyListener
{
	/**
	 * Action command reserved for a cancel button in implementing dialogs.
	 */
	public final String CANCEL_COMMAND = "CANCEL";

	/**
	 * Returns the yes/no state of the button dialog.
	 */
	public boolean getYesNoState();

	/** Sets the visibility state to <code>true</code>.  
	 */

	public void show();

	/** Sets the visibility state to <code>false</code>.
	 */

	public void hide();

	/** Makes the dialog visible or invisible, depending on whether b is true or false. */

	public void setVisible(boolean b); 

	/** Returns a container for the button panel.
	 */
	public Container getButtonBar();

	/** Returns the OK button.
	 */
	public Button getOKButton();
}
