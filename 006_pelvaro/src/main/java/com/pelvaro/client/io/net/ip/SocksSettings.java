/*
 * Mutable holder for one SOCKS proxy endpoint: host, port, version, credentials, an enabled flag
 * and a retry counter. ProxyConfiguration fills it from profile or browser settings, and
 * parseSocksAddress reads a PAC-style "SOCKS host:port" entry.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.IcaClientSettingKeys;

/**
 * Encapsulates SOCKS v4/v5 settings.
 *
 */
public class SocksSettings implements Cloneable, IcaClientSettingKeys {

    private String username;
    private String password;
    private String host;
    private int port = 1080;
    private boolean enabled = true;
    private static final String SOCKS_PREFIX = "SOCKS";
    private static final int NO_VALUE = -1;
    /**
     * -1 means no version is known; generic SOCKS entries set 0.
     */
    private int version = NO_VALUE;
    private int retryCount = 0;

    public SocksSettings()
    {
        this.host = "";
        this.version = NO_VALUE;
    }
    
    public void setHost(String host)
    {
    	this.host = host;	
    }
    
    public String getHost()
    {
    	return host;
    }
    
    public void setPort(int port)
    {
    	this.port = port;
    }

    public int getPort()
    {
    	return port;
    }

    /**
     * A null or non-numeric string leaves the version at -1, since Integer.parseInt throws
     * NumberFormatException for both.
     */
    public void parseVersion(String version)
    {
    	int major = NO_VALUE;
        try {
        	major = Integer.parseInt(version);
		} catch (NumberFormatException e) {
		}
        this.version = major;
    }

    public void setVersion(int version)
    {
    	this.version = version;
    }

    public int getVersion()
    {
    	return version;
    }

    public void setUsername(String username)
    {
    	this.username = username;
    }

    public void setRetryCount(int anInt)
    {
        retryCount = anInt;
    }

    public String getUsername()
    {
        return username;
    }

    public void setPassword(String password)
    {
    	this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * The address must contain a colon. For example, "SOCKS host:1080" keeps "SOCKS host", drops
     * the five prefix characters and trims to "host", with port 1080. "SOCKS host:x" gets port
     * 1080, and the version is always set to 0.
     */
    public void parseSocksAddress(String address)
    {
        String proxy = address.substring(0, address.indexOf(":"));
        setHost(proxy.substring(proxy.indexOf(SOCKS_PREFIX) + 5).trim());
        try {
            setPort(Integer.parseInt(address.substring(address.indexOf(":") + 1)));
        } catch (NumberFormatException nfe) {
            setPort(1080);
        }
        setVersion(0);
    }
 
    public boolean isEnabled()
    {
    	return enabled;
    }

    public void setEnabled(boolean enabled)
    {
    	this.enabled = enabled;
    }
    
    public int getRetryCount()
    {
        return retryCount;
    }
    
    public void incrementRetryCount()
    {
        ++retryCount;
    }
}
