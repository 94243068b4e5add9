package com.pelvaro.client;

import com.pelvaro.client.icaprofile.IcaProfile;

import java.util.Hashtable;

/**
 * A <code>ServerParams</code> object is used to store and retrieve
 * the SOCKS proxy parameters used to reach an ICA server.
 */
public class ServerParams implements Cloneable, ConfigurableItem {

    private String  userName;
    private String  password;
    private String  proxyHost;
    /**
     * 1080 is the standard SOCKS port, used until a port is set or loaded.
     */
    private int     proxyPort = 1080;
    private int     protocolVersion;
    
    /**
     * A protocolVersion of -1 marks that no proxy is configured. The String constructors leave it
     * at 0 and do not replace a null host with "".
     */
    public ServerParams() {
	this.proxyHost = "";
	this.protocolVersion = -1;
    }

    public ServerParams(String proxyHost) {
	this.proxyHost = proxyHost;
    }
    
    public ServerParams(String proxyHost, int proxyPort) {
	
	this.proxyHost = proxyHost;
	this.proxyPort = proxyPort;
    }


    public ServerParams(IcaProfile ip) {
	
	if (ip == null) {
	    this.proxyHost = "";
	    this.protocolVersion = -1;
	    return;
	}

	// The host must be loaded first, because the version is read only when a host is configured;
	// otherwise it stays -1. Credentials are loaded either way.
	loadHostAndPort(ip);
	
	if (proxyHost.equals("")) {
	    protocolVersion = -1;
	} else {
	    loadProtocolVersion(ip);
	}
	loadCredentials(ip);
    }
   
    public ServerParams(IcaProfile ip, String appSection, String clientSection) {
	
	if (ip == null) {
	    this.proxyHost = "";
	    this.protocolVersion = -1;
	    return;
	}

	loadHostAndPort(ip, appSection, clientSection);
	
	if (proxyHost.equals("")) {
	    protocolVersion = -1;
	} else {
	    loadProtocolVersion(ip, appSection, clientSection);
	}
	loadCredentials(ip, appSection, clientSection);
    }

    /**
     * Hashtable rejects null values, so a null host, user name or password is written as
     * emptyValue. Port and version are stored as Integer objects, with a version of -1 written
     * unchanged.
     */
    void putSettings(Hashtable target) {

	target.put(ConfigurableItem.icaSocksProxyHostKey, proxyHost == null ? ConfigurableItem.emptyValue : proxyHost);
	
	target.put(ConfigurableItem.icaSocksProxyPortNumberKey, new Integer(proxyPort));
	        
	target.put(ConfigurableItem.icaSocksProtocolVersionKey, new Integer(protocolVersion));

	target.put(ConfigurableItem.icaSocksUserNameKey, userName == null ? ConfigurableItem.emptyValue : userName);

	target.put(ConfigurableItem.icaSocksPasswordKey, password == null ? ConfigurableItem.emptyValue : password);
    }

    /**
     * Sets the address of the proxy server or SOCKS server
     * through which the client connects to a server. It may
     * be either an ip address or a host-name.
     */
    public void setProxyHost(String address) {
	this.proxyHost = address;
    }

    /**
     * Returns the address of the proxy server or SOCKS server
     * through which the client connects to a server.
     *
     * @return the address of the proxy server, or an empty string
     *         ("") if no proxy server is defined for this client.
     */
    public String getProxyHost() {
	return this.proxyHost;
    }

    /**
     * Sets the port of the proxy server or SOCKS server.
     */
    public void setProxyPort(int port) {
	this.proxyPort = port;
    }
    
    private void loadHostAndPort(IcaProfile ip) {
	proxyHost	= ip.getString(ConfigurableItem.icaSocksProxyHostKey, "");
	proxyPort	= ip.getInt(ConfigurableItem.icaSocksProxyPortNumberKey, 10, 1080);
    }

    private void loadHostAndPort(IcaProfile ip, String appSection, String clientSection) {
	proxyHost	= ip.getString(appSection, clientSection, ConfigurableItem.icaSocksProxyHostKey, "");
	proxyPort	= ip.getInt(appSection, clientSection, ConfigurableItem.icaSocksProxyPortNumberKey, 10, 1080);
    }

    public int getProxyPort() {
	return this.proxyPort;
    }

    public void setProtocolVersion(int version) {
	this.protocolVersion = version;
    }
   
    private void loadProtocolVersion(IcaProfile ip) {
	protocolVersion = ip.getInt(ConfigurableItem.icaSocksProtocolVersionKey, 10, 0);
    }

    private void loadProtocolVersion(IcaProfile ip, String appSection, String clientSection) {
	protocolVersion = ip.getInt(appSection, clientSection, ConfigurableItem.icaSocksProtocolVersionKey, 10, 0);
    }
  
    public int getProtocolVersion() {
	return protocolVersion;
    }

    public void setUserName(String name) {
	this.userName = name;
    }
  
    public String getUserName() {
	return userName;
    }

    public void setPassword(String passwd) {
	this.password = passwd;
    }

    /**
     * Returns the same field as getUserName.
     */
    public String getUserNameAlt() {
	return userName;
    }

    private void loadCredentials(IcaProfile ip) {
	userName = ip.getString(ConfigurableItem.icaSocksUserNameKey, null);
	password = ip.getString(ConfigurableItem.icaSocksPasswordKey, null);
    }

    private void loadCredentials(IcaProfile ip, String appSection, String clientSection) {
	userName = ip.getString(appSection, clientSection, ConfigurableItem.icaSocksUserNameKey, null);
	password = ip.getString(appSection, clientSection, ConfigurableItem.icaSocksPasswordKey, null);
    }

    /**
     * Leaves out the user name and password.
     */
    public String toString() {
	return "SOCKSConfig (" + proxyHost + ":" + proxyPort + " v" + protocolVersion + ")";
    }

    public ServerParams copy() {
		
        try {
            // Object.clone gives a shallow copy. The fields are ints and immutable Strings, so the
            // copy shares no mutable state. Since this class implements Cloneable, the catch below
            // cannot be reached.
            return (ServerParams) clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen!
            throw new InternalError("SOCKSConfig.copy() failed!");
        }
    }
}
