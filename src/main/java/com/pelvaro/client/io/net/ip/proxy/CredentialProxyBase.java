/*
 * Shared base for proxies that may authenticate. It keeps the configured username and password,
 * turning null into an empty string, and a per-instance count of authentication attempts checked
 * by hasExceededAttempts. It also caches credentials, keyed by the proxy address string, in a
 * Hashtable that each subclass supplies.
 */
package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.io.net.ip.HostPort;
import com.pelvaro.client.io.net.ip.NameValuePair;
import com.pelvaro.client.io.net.ip.ProxyDialogs;

import java.util.Hashtable;

/**
 * Base class for credential-supporting proxies.
 *
 */

public abstract class CredentialProxyBase extends SocketProxy {
	
	private static final int MAX_AUTH_ATTEMPTS = 3;
	
	protected final String username;
	protected final String password;
	protected final ProxyDialogs connectionSettings;
	private int attemptCount = 0;
	
	protected void incrementAttempts() {
		++attemptCount;
	}
	
	protected void setAttempts(int attempts) {
		attemptCount = attempts;
	}
	
	protected int getAttempts() {
		return attemptCount;
	}
	
	/**
	 * With a count of 3 or more this returns true; setAttempts can move the count either way.
	 */
	protected boolean hasExceededAttempts() {
		return getAttempts() >= MAX_AUTH_ATTEMPTS;
	}
	
	protected CredentialProxyBase(
		HostPort proxyAddress,
		ProxyDialogs connectionSettings,
		String username,
		String password
	) {
		super(proxyAddress);
		
		this.connectionSettings = connectionSettings;
		this.username = username == null ? "" : username;
		this.password = password == null ? "" : password;
	}
	
	protected NameValuePair getCachedCredentials() {
		// Entries are keyed by proxyAddress.toString(), so connectors for the same address share
		// an entry whenever their subclass returns the same table.
		return (NameValuePair)getCredentialCache().get(proxyAddress.toString());
	}
	
	protected void cacheCredentials(NameValuePair nvp) {
		getCredentialCache().put(proxyAddress.toString(), nvp);
	}
	
	protected void clearCachedCredentials() {
		getCredentialCache().remove(proxyAddress.toString());
	}
	
	protected abstract Hashtable getCredentialCache();
	
}
