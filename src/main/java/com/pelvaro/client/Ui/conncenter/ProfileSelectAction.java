/*
 * Opens the properties view for the profile node selected in the connection tree, passing the node
 * to the owning panel; an empty selection or a node of any other type is ignored.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.widgets.conncenter.tree.TreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProfileSelectAction implements ActionListener
{
	private final ConnectionCenterPanel owner;
	
	ProfileSelectAction(ConnectionCenterPanel owner)
	{
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent evt)
	{
		TreeNode selected = owner.connectionTree.getSelectedNode();
		if (selected == null || !(selected instanceof ProfileNode))
			return;
		
		ProfileNode profileNode = (ProfileNode) selected; 
		ConnectionCenterPanel.showPropertiesFor(owner, profileNode);
	}
}
