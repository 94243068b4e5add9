package com.pelvaro.client.connections;

import com.pelvaro.client.icaprofile.IcaProfileWriter;
import com.pelvaro.client.ConfigurableItem;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.CloseConfirmListener;
import com.pelvaro.client.Ui.SessionManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.browse.udp.BrowserBase;
import com.pelvaro.client.browse.udp.MasterBrowser;
import com.pelvaro.client.io.net.ip.ProxySettings;
import com.pelvaro.client.pn.UI.AWT.SelectFarmFrame;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class manages all of the connections available to or known by this
 * client.  This includes loading the connections from the config file,
 * automatically picking the connection when only one is available, prompting
 * the user to select a connection when multiple are available, and creating a
 * new mirror connection when needed.
 */

public final class FarmListener implements CloseConfirmListener, ConfigurableItem, Runnable
{
	// Indicates that a default connection has been selected.
	private boolean connected = false;
	
	private boolean customIcaSelected = false; //indicates a custom ICA connection is the default connection chosen
	private boolean stopped = false;        // Indicates that the process was cancelled.
	// Cumulative list of all connections encountered this session
	// (including mirrors)
	private Hashtable connections;
	private String defaultName;
	private SessionManager callbacks;
	private IcaProfileWriter config;

	// Connection options root, handed to a selected custom connection as its delegate
	ConfigNode managerIcon;

	// The farm chooser dialog while it is shown.
	private SelectFarmFrame chooser;

	public FarmListener(IcaProfileWriter p, SessionManager callbacks)
	{
		ThreadTracker.register(this);
		config = p;
		this.callbacks = callbacks;
	}

	// Reads in the configuration for configured Program Neighborhoods,
	// queries them for updates, and lets the user pick one if no default is
	// configured.
	public void run()
	{
		// Stays true only if every configured farm loads; one failure clears it.
		boolean loaded = false;
		String networkAddress = config.getString("address", null);

		defaultName = config.getStringWithDefault("user", "WFClient", "pndefault", "");

		connections = new Hashtable();
		String[] pnservices = config.getValues("pn", "Program Neighborhood");

		// An empty farm list is treated like no list, so the browser query below can run.
		if (pnservices != null && pnservices.length == 0)
		{
			pnservices = null;
		}
        if (pnservices != null)
		{
			loaded = true;
			for (int i = 0; i < pnservices.length; i++)
			{
				// The farm named by the default (ignoring case) becomes the mirror and marks the
				// client connected.
				boolean isMirror = pnservices[i].equalsIgnoreCase(defaultName);
				if (isMirror)
				{
					connected = true;
				}

				ProgramNeighborhoodFarm farm = ProgramNeighborhoodFarm.load(pnservices[i], config, this, callbacks);
				if (farm != null)
				{
					addConnection(farm);
					farm.configureMirror(isMirror, null);
				}
				else
				{
					loaded = false;
				}
			}
        }

        if (defaultName.equalsIgnoreCase(LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN")))
        {
        	customIcaSelected = true;
			connected = true;
        }
		else if(defaultName.equalsIgnoreCase("<none>"))
		{
		    selectNone(networkAddress, pnservices);
		}
		else if(connected && !defaultName.equals(""))
		{
			// When every farm loaded, the mirror is already set up. Only after a failed load does
			// selectDefault create and save it.
			if(!loaded)
				selectDefault();
		}
		else
		{
		    if (pnservices == null)
		    {
		        MasterBrowser browser = BrowserBase.createMasterBrowser(BrowserBase.getBrowserAddresses(config), new ProxySettings(config));
		        if(browser!=null)
		        {
				    pnservices = browser.listServers(128, 2);

                    // Strip a trailing "*" from the names the browser returns.
                    for(int z = 0; z <pnservices.length;z++)
                    {
                        String name = pnservices[z];
                        if(name.endsWith("*"))
                        {
                                pnservices[z]=name.substring(0,name.length()-1);
                        }
                    }
                }
            }

			if (pnservices != null)
			{
				if (pnservices.length > 1)
				{
					chooseFromList(pnservices);
					// On cancel, nothing is written to the profile and no placeholders are saved.
					if(stopped)
					{
						// The dialog was cancelled; nothing is written to the profile store.
						return;
					}
				}
				else if(pnservices.length == 1)
				{
                    defaultName = pnservices[0];
				}
				else
				{
                    defaultName = "<none>";
				}

                if (defaultName.equalsIgnoreCase("<none>"))
				{
					selectNone(networkAddress, pnservices);
				}
                else
                    selectDefault();

			}
			else if(networkAddress != null)
			{
				// No farm list; add a connection for the configured address.
				addCustomIcaConnection();
			}
		}
		config.setStringInSection("user", "WFClient", "PNDefault", defaultName, true);
		config.save();

		// Add and save placeholders for the farms that were not loaded.
		if(pnservices!=null && loaded == false)
		{
            for (int i = 0; i < pnservices.length; i++)
            {
                if (connections.get(pnservices[i]) == null)
                {
                    ProgramNeighborhoodFarm pn = new ProgramNeighborhoodFarm(pnservices[i], config, callbacks);
                    connections.put(pnservices[i], pn);
                    pn.setListener(this);
                    pn.save();
                }
            }
		}
	}

	/**
	 * Always clears the connected flag. An address connection is added only when there is no farm
	 * list at all.
	 */
	private void selectNone(String networkAddress, String pnservices[])
	{
        connected = false;

		// With an address but no farm list, add a connection for that address.
		if(networkAddress != null)
		{
			if ( null == pnservices )
			{
				addCustomIcaConnection();
			}
		}
	}

	private void addCustomIcaConnection()
	{
		// The address connection is created with an empty name and stored under the name it
		// reports.
		ProgramNeighborhoodFarm customConn = new ProgramNeighborhoodFarm("", config, callbacks);
		customConn.setListener(this);
		customConn.getApplications();
		connections.put(customConn.getName(), customConn);
	}

	// Mirrors the default farm, creating and saving it first if it is not known yet.
	private void selectDefault()
	{
		if(defaultName!=null)
		{
			ProgramNeighborhoodFarm pn = (ProgramNeighborhoodFarm) connections.get(defaultName);
			if (pn == null)
			{
				pn = new ProgramNeighborhoodFarm(defaultName, config, callbacks);
				pn.setListener(this);
				connections.put(pn.getName(), pn);
				pn.save();
				pn.rebuildTree();
			}

			pn.configureMirror(true, null);
			connected = true;
		}
	}

	// Shows the farm chooser and waits until it is closed; unless cancelled,
	// the selected set becomes the default.
	private void chooseFromList(String[] items)
	{
		// Blocks the calling thread until the chooser's monitor is notified or the thread is
		// interrupted. An interrupt is swallowed, and the stopped flag then decides the result.
		chooser = new SelectFarmFrame(items);
		chooser.setConfirmListener(this);
		chooser.setVisible(true);
		try
		{
			synchronized(chooser)
			{
				chooser.wait();
			}
		}
		catch(InterruptedException e)
		{
		}
		// If stopped, the previous default name is kept.
		if(!stopped)
		{
			defaultName = chooser.getSelectedSet();
			if(defaultName == null) // if no default was selected
				defaultName = "<none>";
		}
	}

	public void addConnection(ProgramNeighborhoodFarm conn)
	{
		connections.put(conn.getName(), conn);
	}

	public void removeConnection(ProgramNeighborhoodFarm conn)
	{
		connections.remove(conn.getName());
	}

	// Closing the mirrored connection closes everything; otherwise the
	// listener unregisters once no connections remain.
	public void connectionClosed(ProgramNeighborhoodFarm conn)
	{
		connections.remove(conn.getName());
		conn.removeAllKeys();

		if(conn.isMirrored())
		{
			close();
		}
		else if(connections.isEmpty())
		{
			ThreadTracker.unregister(this, 0);
		}
	}

	// Renames the specified connection.  The entry is removed from the list,
	// the name is changed and the entry is put back under the new name.
	// There must not be an existing farm with the new name.
	public boolean renameConnection(String oldname, String newname)
	{
		if(!ConfigNode.isValidName(newname))
			return false;

		ProgramNeighborhoodFarm pn = (ProgramNeighborhoodFarm) connections.get(newname);
		if(pn!=null)
			return false;
		pn = (ProgramNeighborhoodFarm) connections.remove(oldname);
		if(pn==null)
			return false;

		pn.setName(newname);
		connections.put(newname, pn);

		// If the renamed farm was the default, select() points the default at the new name and
		// saves it.
		if(oldname.equals(defaultName))
		{
			select(pn);
		}
		return true;
	}

	public Enumeration getConnections()
	{
		return connections.elements();
	}

	public ProgramNeighborhoodFarm getConnection(String name)
	{
		if (connections.get(name) != null)
		{
			return (ProgramNeighborhoodFarm) connections.get(name);
		}

		return null;
	}
	/*
	 * @return the currently selected ConfigNode
	 */
	public ConfigNode getSelectedNode()
	{
		if (connected)
		{
			return (ConfigNode)connections.get(defaultName);
	    }

		return null;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * A null node, or one that is neither a farm nor a custom connection, is ignored but still
	 * reported as success. A custom connection is stored under the localized custom ICA name. The
	 * new default is written to the profile at once.
	 */
	public boolean select(ConfigNode conn)
	{
		if(conn == null)
		{
			return true;
		}

		if(!(conn instanceof ProgramNeighborhoodFarm) && !(conn instanceof CustomConnection))
			return true;

		connected = true;

		if ( conn instanceof CustomConnection )
		{
			customIcaSelected = true;
			defaultName = LocaleManager.pnStrings.getString("PN_CUSTOM_ICA_CONN");
			((CustomConnection)conn).setDelegate(true, (config.getBooleanInSection("user", "wfclient", "ApplicationSetManagerIconOff", false))
					? null  : managerIcon);
		}
		else
		{
			customIcaSelected = false;
			defaultName = conn.getName();
		}

		connections.put(defaultName, conn);

		config.setStringInSection("user", "WFClient", "PNDefault", defaultName, true);
		config.save();
		return true;
	}

	public boolean isCustomIca() {
		return customIcaSelected;
	}

	public void close()
	{
		close(true);
	}

	public void close(boolean disconnect)
	{
		// Set first, so that a caller waiting in chooseFromList does not take a selection.
		stopped = true;

		SelectFarmFrame frame = chooser;
		if(chooser != null)
		{
			chooser.setVisible(false);
			chooser.dispose();
			chooser = null;
		}

		// Only persist the farms when disconnecting.
		if(disconnect)
		{
			disconnectAll();
		}

		// Reset each connection and remove it from the list.
        for (Enumeration e = connections.elements(); e.hasMoreElements();)
        {
			PropertyNode might_close = (PropertyNode)e.nextElement();
			might_close.onReset();
			connections.remove(might_close.getName());
		}
        ThreadTracker.unregister(this, 0);

        // Wake up the thread waiting on the chooser.
		if(frame != null)
		{
			synchronized(frame)
			{
				frame.notifyAll();
			}
		}
	}

	public void closeConfirm()
	{
		close();
	}

    public void disconnectAll()
    {
		for(Enumeration e = connections.elements(); e.hasMoreElements(); )
		{
			ConfigNode cn = (ConfigNode) e.nextElement();
			if ( cn instanceof ProgramNeighborhoodFarm)
				((ProgramNeighborhoodFarm)cn).persist();
		}
	}
}
