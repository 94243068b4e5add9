/*
 * Ends the whole Java process with status 0 as soon as its window starts closing.
 */
package com.pelvaro.client.Ui.j2settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseListener extends WindowAdapter
{
	public void windowClosing(WindowEvent e)
	{
		System.exit(0);
	}
}
