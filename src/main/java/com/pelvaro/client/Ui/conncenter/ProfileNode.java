/*
 * Tree node for a connection profile whose label and icon are worked out from its session on every
 * call, so they follow the session's state.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.awt.Image;

class ProfileNode extends TreeNode
{
	private SessionManager session;
	private Image icon, sslIcon, activeIcon, activeSslIcon;

	public ProfileNode( String text,
			 Image icon, Image sslIcon, Image activeIcon, Image activeSslIcon,
			 SessionManager session )
	{
		// The base node gets the plain icon in both slots; getCurrentIcon chooses among the four
		// when asked.
		super( text, icon, icon );
		this.session = session;
		this.icon = icon;
		this.sslIcon = sslIcon;
		this.activeIcon = activeIcon;
		this.activeSslIcon = activeSslIcon;
	}

	public SessionManager getSession()
	{
		return session;
	}

	public boolean isActive()
	{
		return session.isSessionActive();
	}

	public String getText()
	{
		String nodeText = null;
		
		try
		{			
			// Uses the domain name while the session is active, then the session name, then the
			// address; a SessionException leaves the choice to the fallbacks, and null comes back
			// if all three are null.
			if (isActive())
				nodeText = session.getDomainName();
		}
		catch (SessionException e) {}
		
		if (nodeText == null)
			nodeText = session.getSessionName();

		if (nodeText == null)
			nodeText = session.getAddress();
		
		return nodeText;			
	}

	public Image getCurrentIcon()
	{
		boolean ssl;
		Image image;	
		
		try
		{
			// session.isActive() selects the SSL pair and isSessionActive() the active variant
			// within it; a SessionException gives the plain icon.
			if (session.isActive())
			{
				ssl = session.isSessionActive();				
				image = ssl ? activeSslIcon : sslIcon;
			}	
			else
			{				
				ssl = session.isSessionActive();
				image = ssl ? activeIcon : icon;
			}			
		}
		catch (SessionException e)
		{			
			image = icon;
		}

		return image;
	}	
}
