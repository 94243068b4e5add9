/*
 * Holds the proxy host, port, protocol version and credentials for a SOCKS connection. fromProfile
 * fills one from profile entries and marks it with version -1 when there is no profile or no proxy
 * host. clone produces a copy field by field.
 */
package com.pelvaro.client.module.transport.SOCKS;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.ConfigurableItem;

/**
 * A container for configuration data required to create
 * SOCKS connections.  This currently uses the ICA configuration
 * parameters.
 *
 */
public class SocksConfig implements Cloneable, ConfigurableItem {
    private static final String debugPrefix = "SOCKSdata> ";

    /* Data members */
    int        version;
    /**
     * Stays 1080 unless the two-argument constructor, setPort or the profile supplies another
     * value; version stays 0 until set.
     */
    int        port = 1080;
    String     host;
    String     username;
    String     password;

    /**
    * Default constructor.
    */
    public SocksConfig() {
    }

    public SocksConfig(String host) {
        this.host = host;
        this.username = null; 
        this.password = null; 
    }

    public SocksConfig(String host, int port) {
        this.host = host;
        this.username = null;
        this.password = null; 
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
    
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String toString() {
        // Leaves out username and password, so only host, port and version appear.
        return new StringBuffer("SOCKSdata (").append(host).
                   append(":").append(port).append(" v").
                   append(version).append(")").toString();
    }

    public Object clone() {
        SocksConfig data = null;
        
        // Each string is copied with new String, so the clone holds its own String instances; null
        // fields stay null.
        try { 
            data = new SocksConfig(); 
            if (host != null) {
                data.host = new String(host);
            }
            data.port = port;
            data.version = version;
            if (username != null) {
                data.username = new String(username);
            }
            if (password != null) {
                data.password = new String(password);
            }
        }
        catch (Exception e) {
            // On any exception the caller gets null rather than a partly filled copy.
            data = null;
        }
        return data;
    }

    /**
     * Produces a SocksConfig instance loaded with the settings from the
     * specified IcaProfileReader.
     *
     * @return the configuration; its version is -1 when no profile or
     * no proxy host is given
     */
    public static SocksConfig fromProfile(IcaProfileReader reader) {
        SocksConfig data = new SocksConfig();
        if (reader == null) {
            data.setVersion(-1);
        }
        else {
            // Missing entries fall back to a null host and credentials, port 1080 and version 0.
            data.setHost(reader.getString("ICASOCKSProxyHost", null));
            data.setPort(reader.getInt("ICASOCKSProxyPortNumber", 10, 1080)); 
            data.setVersion(reader.getInt("ICASOCKSProtocolVersion", 10, 0));
            data.setUsername(reader.getString("ICASOCKSrfc1929UserName", null));
            data.setPassword(reader.getString("ICASOCKSrfc1929Password", null));
        }
        // This overrides any configured version. A profile with ICASOCKSProtocolVersion 5 but no
        // ICASOCKSProxyHost still ends at -1, and a null reader leaves the host null and reaches
        // the same result.
        if (data.getHost() == null)
            data.setVersion(-1);
        return data;
    }
}
