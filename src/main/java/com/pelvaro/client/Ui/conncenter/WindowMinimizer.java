/*
 * Minimizes the native top-level window that holds an AWT component by climbing its AWT parents,
 * then its Win32 parent handles.
 */
package com.pelvaro.client.Ui.conncenter;

import com.ms.awt.peer.ComponentPeerX;
import com.ms.win32.User32;

import java.awt.Component;

class WindowMinimizer
{
	public void minimizeWindow(Component component)
	{
		Component current = component.getParent();
		Component parent;
		do
		{
			parent = current;
		}
		while ((current = parent.getParent()) != null);

		Object peer = parent.getPeer();
		if (peer instanceof ComponentPeerX)
		{
			// Current window's top level window
			int grandParent, hwnd = User32.GetParent(((ComponentPeerX) peer).getHwnd());
			
			// The loop ends when GetParent returns 0, leaving grandParent as the outermost handle;
			// CloseWindow minimizes that window and does not destroy it.
			do
			{
				grandParent = hwnd;
				hwnd = User32.GetParent(grandParent);
			}
			while (hwnd != 0);

			// Minimize the top window.
			User32.CloseWindow(grandParent);
		}
	}
}
