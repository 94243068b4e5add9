package com.pelvaro.client.connections;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileWriter;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.module.vd.ProgramNeighborhood.ServerEntry;

import java.awt.Container;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ConnectionOptions extends ConfigNode
{
	private boolean ready = true;
	private boolean showManagerIcon;

	//To keep the selection status
	private ConfigNode selectedNode = null;
	private ConfigNode rootNode = null;

	// Returns the root of the configuration tree.  The tree may consist of
	// a single custom connection object or a root node with one or more
	// node objects as children.  "ready", indicates whether a dialog should
	// be shown to prompt for a user's selection.
	public static ConfigNode create(IcaProfileWriter profile, FarmListener farms, Container dialogParent, SessionManager callbacks)
	{
		ConnectionOptions options = new ConnectionOptions();
		ConfigNode root = options;
		options.setProfile(profile);
		options.showManagerIcon = !profile.getBooleanInSection("user", "wfclient", "ApplicationSetManagerIconOff", false);

		if (options.showManagerIcon)
		{
			farms.managerIcon = options;
			options.rootNode = createManagerIcon(dialogParent);
			root.attachChild(options.rootNode);
			// From here on, farms and the other items hang under the manager icon instead of
			// directly under the options node.
			root = options.rootNode;
		}

		// Farms are attached to the tree only when this flag is set. A mirrored farm is still
		// configured and selected without it.
		boolean showSets = !profile.getBoolean("user.wfclient.ApplicationSetManagerIconOff", false);
		for(Enumeration e = farms.getConnections(); e.hasMoreElements(); )
		{
			ProgramNeighborhoodFarm farm = (ProgramNeighborhoodFarm)e.nextElement();
			farm.setCallback(callbacks);
			if(farm.isMirrored())
			{
				farm.setImage(StringUtils.getDefaultFarmIcon(dialogParent));
				addApplicationSets(farm, farm.getApplications());
				farm.configureMirror(true, options);
				// Selecting the mirrored farm replaces the options node's children with that
				// farm's children.
				options.select(farm, dialogParent);
			}
			else if(showSets)
			{
				farm.configureMirror(false, options);
				farm.setImage(StringUtils.getFarmIcon(dialogParent));
			}
			if(showSets)
				root.attachChild(farm);
		}

		// add item always visible (if can)
		AddApplicationSetNode findItem = AddApplicationSetNode.createIfEnabled(root, profile, callbacks);
		if(null != findItem)
		{
			findItem.setManager(farms);
			findItem.setImage(StringUtils.loadImage(dialogParent, "com/pelvaro/client/findappset.gif", 0x1b5));
		}
		
		CustomConnection conn = CustomConnection.create(root, profile, dialogParent, farms);
		if (conn != null)
		{
			conn.setConnectionOptions(options);
			conn.setIconBrowser(callbacks);
			AddIcaConnectionNode addIcaItem = AddIcaConnectionNode.create(conn, profile, dialogParent);
			if (farms.isCustomIca())
			{
				conn.setImage(StringUtils.getDefaultIcon());
				if (!root.equals(""))
				{
					farms.select(conn);
				}

				conn.setDelegate(true, options);
				options.select(conn, dialogParent);
			}
			if (addIcaItem != null) conn.attachChild(addIcaItem);
			if(profile != null)
				addServerConnections(conn, profile);
		}

		// Make sure the root node has no parent in case we're
		// reusing the configuration during a reset.
		options.setParent(null);

		// This logic ensures that the default selection is the
		// ICA connection node if the client is not already connected
		// and the ICA connection node exists.
		if (farms.isConnected() || conn == null)
		{
			return options;
		}
		else
		{
			// Not ready until select() is called, which sets ready back to true.
			options.ready = false;
			return conn;
		}
	}

	private static ConfigNode createManagerIcon(Container dialogParent)
	{
		ConfigNode mgrItem = null;
		mgrItem = new ConfigNode(LocaleManager.pnStrings.getString("PN_APP_SET_MGR"), TYPE_NONE);
		mgrItem.setDescription(LocaleManager.pnStrings.getString("PN_APP_SET_MGR_DESCRIPTION"));
		mgrItem.setImage(StringUtils.loadImage(dialogParent, "com/pelvaro/client/ico00003.gif", 0x1f5));
		return mgrItem;
	}

	// Builds the folder nodes along each entry's sub-path, then attaches
	// the entry there or, for a removal entry, removes the matching child.
	protected static void addApplicationSets(ProgramNeighborhoodFarm farm, Hashtable applications)
	{
		if (applications == null)
			return;
		ConfigNode parent = null;
		ConfigNode child = null;

		for (Enumeration e = applications.elements(); e.hasMoreElements();)
		{
			ServerEntry entry = (ServerEntry) e.nextElement();
			parent = farm;
			child = null;
			String subpath = entry.getServerSettings().getFolder();
			// The sub-path is split on backslashes and each missing folder is created on the way
			// down, so "A\B" yields folder A under the farm, then B under A. An empty sub-path
			// leaves the entry directly under the farm.
			StringTokenizer tokens = new StringTokenizer(subpath, "\\");
			while (tokens.hasMoreElements())
			{
				String token = tokens.nextToken();
				child = parent.getChild(token);
				if (!parent.hasChild(token))
				{
					child = new SubscribedItem(token, parent, farm.getProfile(), farm);
					parent.attachChild(child);
				}
				parent = child;
			}
			if (entry.isFlagged())
			{
				// A removal entry with no matching child is ignored.
				if (parent.hasChild(entry.getName()))
				{
					parent.removeChild(parent.getChild(entry.getName()));
				}
			}
			else
			{
				parent.attachChild(entry);
			}
		}

	}

	/**
	 * Does nothing if this node is already selected. Otherwise it rebuilds this node's children:
	 * the manager icon first (created on first use), then cn's children. It always leaves the
	 * options ready.
	 */
	public synchronized void select(ConfigNode cn, Container dialogPanel)
	{
		if(cn == selectedNode)
		{
             return;
		}

		selectedNode = cn;
		clearChildren();

		if(showManagerIcon)
		{
			if(rootNode == null)
				rootNode = createManagerIcon(dialogPanel);
				attachChild(rootNode);
		}

		// A node that returns no children enumeration adds nothing.
		for(Enumeration e = cn.getChildren(); e!=null && e.hasMoreElements(); )
		{
			addChild((ConfigNode)e.nextElement());
		}
		ready = true;
	}

	/**
	 * Reading stops at the first null entry. Only TCP/IP connections are attached; the others are
	 * built and then dropped.
	 */
	private static void addServerConnections(ConfigNode cn, IcaProfileWriter profile)
	{
		String serverList[] = profile.getValues("user", "ApplicationServers");

		if(serverList==null || serverList.length==0)
			return;
		for (int i = 0; serverList != null && i < serverList.length && serverList[i] != null; i++)
		{
		    CustomIcaConnection conn = new CustomIcaConnection(serverList[i], profile);

		    //ensure that this is a tcp/ip connection
		    if("TCP/IP".equals(conn.getTransportDriver()))
		    {
		    	cn.attachChild(conn);
		    	if(StringUtils.getConnectionIcon(null)!=null)
		    		conn.setImage(StringUtils.getConnectionIcon(null));
		    }
		}
	}

	public ConfigNode getSelectedNode()
	{
		return selectedNode;
	}

	public String toString()
	{
		return getClass().getName() + '@' + Integer.toHexString(hashCode());
	}

	public boolean isReady()
	{
		return ready;
	}
}
