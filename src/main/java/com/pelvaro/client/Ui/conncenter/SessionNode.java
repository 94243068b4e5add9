/*
 * Tree node wrapping a session window and showing that window's title and icon.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionWindow;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.awt.Image;

class SessionNode extends TreeNode
{
	private static final int ICON_WIDTH = 16;
	private static final int ICON_HEIGHT = 16;
	private SessionWindow session;
	
	public SessionNode(SessionWindow session)
	{
		this.session = session;
	}
	
	public Image getCurrentIcon()
	{			
		// Any icon that is not already 16x16 is rescaled, including one whose getWidth or
		// getHeight returns -1 because its size is still unknown; a null icon is returned
		// unchanged.
		Image icon = session.getIcon();
		// Scale to connection center's default size
		if (icon != null
			&& (icon.getWidth( null ) != ICON_WIDTH || icon.getHeight( null ) != ICON_HEIGHT))
			icon = icon.getScaledInstance( ICON_WIDTH, ICON_HEIGHT, Image.SCALE_FAST );

		return icon;
	}
	
	public String getText()
	{
		return session.getTitle();
	}


	public SessionWindow getSession()
	{
		return session;
	}	
}
