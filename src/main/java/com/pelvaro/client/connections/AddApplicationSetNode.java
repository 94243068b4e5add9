/*
 * Builds the tree entry that offers to add a new application set, with its name and description
 * taken from the shared locale bundle. It keeps the profile, the session callbacks and, once set,
 * the farm listener for whoever handles the entry. createIfEnabled attaches a new entry to the
 * given parent unless the profile turns it off.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.icaprofile.IcaProfileWriter;

import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.Ui.SessionManager;

import java.util.ResourceBundle;

public final class AddApplicationSetNode extends ConfigNode
{
	private FarmListener manager;
	private SessionManager callbacks;
	/**
	 * Filled from LocaleManager.pnStrings on the first construction and reused by every later node.
	 */
	static ResourceBundle resourceBundle = null;

	public AddApplicationSetNode(IcaProfileWriter p, SessionManager c)
	{
		super("", TYPE_ADD_APPLICATION_SET);
		if (resourceBundle == null)
			resourceBundle = LocaleManager.pnStrings;
		setName(resourceBundle.getString("PN_ADD_NEW_APPLICATIONSET"));

		setProfile(p);
		setDescription(resourceBundle.getString("PN_ADD_NEW_APPSET_DESCRIPTION"));
		callbacks = c;
	}

	public AddApplicationSetNode(ConfigNode parent, IcaProfileWriter p, SessionManager c)
	{
		this(p,c);
		parent.attachChild(this);
	}
	
	public static AddApplicationSetNode createIfEnabled(ConfigNode parent, IcaProfileWriter p, SessionManager c)
	{
	    // A missing key counts as false, so the entry is shown by default; when the flag is true,
	    // null is returned and nothing is attached.
	    if(p.getBoolean("user.wfclient.FindNewApplicationSetIconOff", false)==false)
            return new AddApplicationSetNode(parent, p, c);
	    return null;
	}

    public void setManager(FarmListener m) { manager = m; }

    public FarmListener getManager()
    {
        return manager;
    }

    public SessionManager getCallbacks()
    {
        return callbacks;
    }
}
