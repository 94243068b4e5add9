/*
 * Handles mouse events on the connection tree: a click sets the panel's five button flags by node
 * type, a press activates a session window, and a release over a session node opens that window's
 * context menu at the pointer.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionWindow;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;
import com.pelvaro.client.widgets.conncenter.tree.TreePanel;

import java.awt.Point;
import java.awt.event.MouseEvent;

class TreeMouseListener implements com.pelvaro.client.widgets.conncenter.tree.TreeMouseListener
{
	private final ConnectionCenterPanel owner;
	
	TreeMouseListener(ConnectionCenterPanel owner)
	{
		this.owner = owner;
	}
	
	public void mouseClicked( MouseEvent evt, TreePanel panel, TreeNode node )
	{
		// An active profile turns on the first four flags and an inactive one only the first and
		// third; a session node turns on only the fifth, and any other node clears them all.
		if (node instanceof ProfileNode)
		{
			if (((ProfileNode)node).isActive())
			{
				ConnectionCenterPanel.applyButtonState(owner,
						true,
						true,
						true,
						true,
						false);
			}
			else
				ConnectionCenterPanel.applyButtonState(owner,
						true,
						false,
						true,
						false,
						false);
		}
		else if (node instanceof SessionNode)
		{
			ConnectionCenterPanel.applyButtonState(owner,
					false,
					false,
					false,
					false,
					true);
		}
		else
			ConnectionCenterPanel.applyButtonState(owner,
					false,
					false,
					false,
					false,
					false);
	}
	
	public void mouseReleased( MouseEvent evt, TreePanel panel, TreeNode node )
	{
		if (node instanceof SessionNode)
		{
			// Adding the panel's on-screen origin to the event's coordinates gives the screen
			// position passed to the menu.
			Point loc = owner.getLocationOnScreen();
			int mouseX = loc.x + evt.getX();
			int mouseY = loc.y + evt.getY();
			
			SessionWindow session = ((SessionNode)node).getSession();
			session.showContextMenu( mouseX, mouseY );
		}
	}
	
	public void mousePressed( MouseEvent evt, TreePanel panel, TreeNode node )
	{
		if (node instanceof SessionNode)
		{
			((SessionNode)node).getSession().activate();
		}
	}
}
