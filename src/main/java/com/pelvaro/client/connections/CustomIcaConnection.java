/*
 * Holds the settings of one custom ICA server connection, kept in the profile under section "user"
 * and base key "ApplicationServers". initDefaults registers its keys with defaults and applies the
 * no-save-password policy, which a per-connection flag or a lock in user/WFClient can switch on.
 * Once the policy is on, credentials are dropped and password saving is refused. The setters and
 * getters work on the shared properties map, and applyTcpBrowserAddresses lets a parent
 * CustomConnection supply sound, colour and window values.
 */
package com.pelvaro.client.connections;

import com.pelvaro.client.icaprofile.IcaProfileWriter;


import java.util.Properties;

public class CustomIcaConnection extends PropertyNode
{
	public static final String CUSTOM_ICA_CONN_PREFIX = "CustomICAConn      >";
	private boolean noSavePassword = false;
	private boolean noSavePasswordLocked = false;

	public CustomIcaConnection(String name, ConfigNode parent, IcaProfileWriter p)
	{
		super(name, TYPE_CUSTOM_ICA_CONNECTION);
		setParent(parent);
		profile = p;
		initDefaults();
	}

	public CustomIcaConnection(String name, IcaProfileWriter p)
	{
		super(name, TYPE_CUSTOM_ICA_CONNECTION);
		profile = p;
		initDefaults();
	}

	public void initDefaults()
    {
    	// Set before anything else in this method, since the profile writes below address this
    	// connection through sectionName.
    	sectionName = "user";
    	baseKey = "ApplicationServers";

		super.initDefaults();
		putStringIfPresent("Address", "");
		putStringIfPresent("Username", "");
		putStringIfPresent("Password", "");
		putStringIfPresent("Domain", "");
		putBooleanDefault("SavePNPassword", true);
		putStringIfPresent("InitialProgram", "");
		putStringIfPresent("WorkDirectory", "");
		putStringIfPresent("TransportDriver", "TCP/IP");
		putStringIfPresent("DialUpNetworkName", "");
		putIntDefault("ConnectType", 1);
		putIntDefault("Encryptlevel", 1);
		putStringIfPresent("ICASOCKSProxyHost", "");
        putIntDefault("ICASOCKSProxyPortNumber", 1080);
        putIntDefault("ICASOCKSProtocolVersion", -1);
        putStringIfPresent("ICASOCKSrfc1929UserName", "");
        putStringIfPresent("ICASOCKSrfc1929Password", "");
        putBooleanDefault("NoSavePWordOption",false);
        noSavePassword = readBoolean("NoSavePWordOption",false);
		// The section-wide lock in user/WFClient wins over the per-connection flag: with the lock
		// set, noSavePassword becomes true even when this connection's NoSavePWordOption is false.
		noSavePasswordLocked = profile.getBooleanInSection("user", "WFClient", "NoSavePWordOption", false);

		if(noSavePasswordLocked)
		{
			noSavePassword=true;
		}

		// Under the policy, the password, user name and domain are removed from the in-memory
		// properties, so their getters return null. Each key is also passed to the profile under
		// this connection's sub-key.
		if(noSavePassword)
		{
			properties.remove("Password");
            profile.setBooleanInSection(sectionName, getSubKey(), "Password",true);
			properties.remove("Username");
            profile.setBooleanInSection(sectionName, getSubKey(), "Username",true);
			properties.remove("Domain");
            profile.setBooleanInSection(sectionName, getSubKey(), "Domain",true);
		}
    }

	protected void applyTcpBrowserAddresses(Properties result)
	{
		super.applyTcpBrowserAddresses(result);
		ConfigNode parent = getParent();
		// If the parent is the custom connection node, take its values
		// wherever this connection asks for the defaults.
		if (parent instanceof CustomConnection)
		{
			PropertyNode c = (CustomConnection)parent;
			// Each UseDefault flag is read as a Boolean, and a missing or false flag keeps this
			// connection's own values. For example, with UseDefaultWinSize true, the parent's
			// window type, screen percent, both resolutions and TWI mode replace those in result.
			Boolean prop = (Boolean)result.get("UseDefaultSound");
			if (prop!=null && prop.booleanValue())
			{
				result.put("DefaultSoundType", new Integer(c.getDefaultSoundType()));
				result.put("ClientAudio", new Boolean(c.isClientAudio()));
				result.put("AudioBandWidthLimit", new Integer(c.getAudioBandWidthLimit()));
			}
			prop = (Boolean)result.get("UseDefaultWinColor");
			if (prop!=null && prop.booleanValue())
				result.put("DesiredColor", new Integer(c.getDesiredColor()));
			prop = (Boolean)result.get("UseDefaultWinSize");
			if (prop!=null && prop.booleanValue())
			{
				result.put("DesiredWinType", new Integer(c.getDesiredWinType()));
				result.put("ScreenPercent", new Integer(c.getScreenPercent()));
				result.put("DesiredHRes", new Integer(c.getDesiredHRes()));
				result.put("DesiredVRes", new Integer(c.getDesiredVRes()));
				result.put("TWIMode", new Boolean(c.isTWIMode()));
			}
		}
	}

	public void launchIconBrowser()
    {
		// The parent must be a CustomConnection with an icon browser: any other parent type throws
		// ClassCastException, and a null parent fails on the getIconBrowser call.
		CustomConnection conn = (CustomConnection) getParent();
		conn.getIconBrowser().launch(getAttributeNames());
    }

    public void setAddress(String value)
	{
		properties.put("Address", value);
	}
	public void setWorkDirectory(String value)
	{
		properties.put("WorkDirectory", value);
	}
	public void setInitialProgram(String value)
	{
		properties.put("InitialProgram", value);
	}
	public void setUnusedOption(String value) {}
	public void setConnectType(int i)
	{
		properties.put("ConnectType", new Integer(i));
	}
	public void setDialUpNetworkName(String value)
	{
		properties.put("DialUpNetworkName", value);
	}
	public void setEncryptLevel(int t)
	{
		properties.put("Encryptlevel", new Integer(t));
	}
	public void setUsername(String value)
	{
		properties.put("Username", value);
	}
	public void setDomain(String value)
	{
		properties.put("Domain", value);
	}
	public void setPassword(String value)
	{
		properties.put("Password", value);
	}
	/**
	 * This is ignored while noSavePassword is on. Turning saving off drops the stored password the
	 * same way initDefaults does, while the user name and domain are kept.
	 */
	public void setSavePassword(boolean b)
	{
		if(noSavePassword) { return; }

		properties.put("SavePNPassword", new Boolean(b));
		if(b == false)
		{
			properties.remove("Password");
            profile.setBooleanInSection(sectionName, getSubKey(), "Password",true);
		}
	}
	public String getAddress()
	{
		return (String) properties.get("Address");
	}
	public String getWorkDirectory()
	{
		return (String) properties.get("WorkDirectory");
	}
	public String getInitialProgram()
	{
		return (String) properties.get("InitialProgram");
	}
	public String getUsername()
	{
		return (String) properties.get("Username");
	}
	public String getPassword()
	{
		return (String) properties.get("Password");
	}
	public String getDomain()
	{
		return (String) properties.get("Domain");
	}
	public boolean isSavePassword()
	{
		// Under the policy this reports false, whatever SavePNPassword holds.
		if(noSavePassword) { return false; };

		return ((Boolean) properties.get("SavePNPassword")).booleanValue();
	}
	public boolean isNoSavePassword()
	{
		return noSavePassword;
	}
	public String getDialUpNetworkName()
	{
		return (String) properties.get("DialUpNetworkName");
	}
	public String getTransportDriver()
	{
		return (String) properties.get("TransportDriver");
	}
	public int getConnectType()
	{
		// This unboxes without a null check, so the key must be present in properties.
		return ((Integer) properties.get("ConnectType")).intValue();
	}
	public int getEncryptLevel()
	{
		return ((Integer) properties.get("Encryptlevel")).intValue();
	}
}
