package com.pelvaro.client.gui.j2settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Window listener for a SettingsDialog that reports a close through the dialog's option pane
 * value.
 */
class SettingsCloseListener extends WindowAdapter
{
	private final SettingsDialog dialog;

	SettingsCloseListener(SettingsDialog dialog)
	{
		this.dialog = dialog;
	}

	public void windowClosing(WindowEvent e)
	{
		// when the window closes set the option pane value to -1
		SettingsDialog.getOptionPane(dialog).setValue(new Integer(-1));
	}

}
