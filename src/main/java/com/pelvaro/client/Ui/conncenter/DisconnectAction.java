/*
 * Closes the session of the profile selected in the connection tree, but only after the user
 * confirms a warning that names the profile.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.session.SessionManager;
import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DisconnectAction implements ActionListener
{
	private final ConnectionCenterPanel owner;
	
	DisconnectAction(ConnectionCenterPanel owner)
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
				String profileName = selected.getText();
				String warning = owner.labels.getString("DISCONNECT_WARNING");
				// If the user declines, nothing happens; a selection with no session was already
				// skipped above.
				if (owner.confirmer.confirm( profileName, warning ))
					session.close();
			}
		}
	}
}
