package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Configuration;

/**
 * Proxy host, port, credentials, enabled flag and retry count. The port starts at 8080 and the
 * proxy starts enabled.
 */
public final class ProxyConfig implements Cloneable, Configuration {

    private static final String PROXY_TYPE_KEY = "PROXY";
    
    /**
     * Port used by the proxy server.
     */
    private int port = 8080;

    /**
     * Host name or IP address of the proxy server.
     */
    private String user = null;

    /**
     * Indicates whether the proxy is enabled.
     */
    private boolean enabled = true;

    /**
     * Indicates whether authentication is required.
     */
    private boolean authRequired = false;

    /**
     *  User name, if authentication is required. 
     */
    private String host;

    /**
     * Password, if authentication is required.
     */
    private String password;

    /**
     * Zero when not retrying, otherwise number of retries.
     */
    private int retryCount = 0;

    public ProxyConfig() {
    }

    /**
     * Set host name or IP address of the proxy server.
     */
    public void setHost(String proxyUser) {
        // The host is stored in the field named user, and getHost reads that same field.
        user = proxyUser;
    }

    /**
     * Gets host name or IP address of the proxy server.
     */
    public String getHost() {
        return user;
    }

    /**
     * Sets the port used by the proxy server.
     */
    public void setPort(int value) {
        port = value;
    }

    /**
     * The value must not be null. Surrounding whitespace is trimmed, and text that does not parse
     * as an integer gives 8080, the initial port.
     */
    public void setPortFromString(String value) {
        try {
            setPort(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            //If user passed in something that can't be converted to
            //an integer, assume they meant default.
            setPort(8080);
        }
    }

    /**
     * Gets the port used by the proxy server.
     */
    public int getPort() {
        return port;
    }

    /**
     * Set the user name, if authentication is required.
     */
    public void setUser(String user) {
        // The user name is stored in the field named host, and getUser reads that same field.
        host = user;
    }

    /**
     * Gets the user name. May be null.
     */
    public String getUser() {
        return host;
    }

    /**
     * Sets the password, if authentication is required.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the password. May be null.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Indicates whether proxy authentication is required.
     */
    public boolean isAuthRequired() {
        return authRequired;
    }

    /**
     * Sets a value indicating whether proxy authentication is required.
     */
    public void setAuthRequired(boolean required) {
        authRequired = required;
    }

    /**
     * Indicates whether the proxy is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets a value indicating whether the proxy is enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Expects text such as "PROXY gw:3128", giving host "gw" and port 3128. The +5 skips the five
     * letters of PROXY_TYPE_KEY, and trim drops the following space. The split is at the first
     * colon. With no colon at all, substring throws StringIndexOutOfBoundsException.
     */
    public void parseProxyString(String line) {
        String proxyType =
            line.substring(0, line.indexOf(":"));
        String hostname =
            proxyType.substring(proxyType.indexOf(PROXY_TYPE_KEY) + 5).trim();
        setHost(hostname);
        String port = line.substring(line.indexOf(":") + 1);
        setPortFromString(port);
    }

    /**
     * Gets the number of failed connection attempts using this proxy configuration.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Sets the failed connection count.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Nothing here resets the count; use setRetryCount(0) to clear it.
     */
    public void incrementRetryCount() {
        ++retryCount;
    }
}
