/*
 * Switches the selected profile's session to display mode 1, first logging a warning that names
 * the hotkey read from the profile.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.session.SessionException;
import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

class FullScreenAction implements ActionListener
{
	private final ConnectionCenterPanel owner;
	
	FullScreenAction(ConnectionCenterPanel owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent evt)
	{
		TreeNode selected = owner.connectionTree.getSelectedNode();
		if (selected != null && selected instanceof ProfileNode)
		{
			SessionManager session = ((ProfileNode)selected).getSession();
			if (session != null)
			{
				// Index 0 holds the modifier key and index 1 the basic key; the text "(none)"
				// marks an unset key and becomes null below.
				String[] keys = IcaProfileHelper.getHotkey(session.getProfile(), 3);
				
				String basicKey = keys[1];
				String modKey = keys[0];
				
				if (modKey.equals("(none)"))
					modKey = null;					
				else
					modKey = ConnectionCenterPanel.hotkeyLabelOf(owner, modKey);
				
				if (basicKey.equals("(none)"))
					basicKey = null;					
				else
					basicKey = ConnectionCenterPanel.hotkeyLabelOf(owner, basicKey);		
								
				// Only the modifier decides whether a warning is logged: with both keys set it
				// reads "basic+modifier", with only the modifier just its label, and with no
				// modifier nothing is logged.
				if (modKey != null)
				{
					String profileName = selected.getText();
					String warning = owner.labels.getString("FULLSCREEN_WARNING");
					
					if (basicKey != null)
						modKey = basicKey + "+" + modKey;					
											
					warning = MessageFormat.format(warning, new Object [] { modKey });
					owner.confirmer.logWarning(profileName, warning);
				}
				
				try
				{
					// The mode change runs whether or not a warning was logged, and a
					// SessionException is discarded.
					session.setDisplayMode(1);
				}
				catch (SessionException e) {}
			}
		}
	}
}
