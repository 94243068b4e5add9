package com.pelvaro.client.io.net.ip.proxy;

import java.util.Hashtable;

import com.pelvaro.client.io.net.ip.CredentialStore;
import com.pelvaro.client.io.net.ip.Credentials;
import com.pelvaro.client.io.net.ip.Endpoint;

/**
 * The base class for all proxy connectors which perform
 * authentication.
 *
 * @exclude
 */
public  abstract class AuthenticatingProxyConnector extends ProxyConnector{

	protected final String username;
	protected final String password;
	protected final CredentialStore credentialStore;

	/** The maximum number of times re-login attempts will be made. */
	private static final int MAX_ATTEMPTS = 3;

	/** A count of how many times re-login attempts have been made. */
	private int attempts = 0;

	/**
	 * Create a new instance.
	 * 
	 * @param target The proxy server for which the connection is being made.
	 * @param credentialStore The credential store for getting credentials for error retry attempts.
	 * @param username The username to authenticate with the proxy.
	 * @param password The password with which to authenticate the username.
	 */
	protected AuthenticatingProxyConnector(Endpoint target, CredentialStore credentialStore, String username, String password) {
		super(target);
		this.credentialStore = credentialStore;
		// Null username and password become empty strings, so later code can build credentials and
		// byte arrays without null checks.
		this.username = (username != null) ? username : "";
		this.password = (password != null) ? password : "";
	}

	/**
	 * Increments the number of retry attempts.
	 */
	protected void incrementAttempts() {
		// The counter belongs to this instance, so a retry only advances the limit if the caller
		// reuses the same connector.
		attempts++;
	}

	/**
	 * Set the number of times a retry attempt has been made.
	 *
	 * @param attempts The number of attempts.
	 */
	protected void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	/**
	 * Get the number of times a retry attempt has been made.
	 *
	 * @return The number of attempts.
	 */
	protected int getAttempts() {
		return attempts;
	}

	/**
	 * Test to check if the maximum retry limit has been reached.
	 *
	 * @return {@code true} if the number of retries is greater
	 *						than or equal to the maximum allowed.
	 */
	protected boolean isRetryLimitReached() {
		// With MAX_ATTEMPTS at 3, counts 0, 1 and 2 still allow a retry and 3 or more stop it.
		return getAttempts() >= MAX_ATTEMPTS;
	}

	/**
	 * Get the stored credentials for the given
	 * destination.
	 *
	 * @return The credentials, or {@code null} if no
	 *						credentials have been stored.
	 */
	protected Credentials getCredentials() {
		Hashtable credentials = getCredentialTable();
		// Entries are keyed by target.toString(), so every connector for the same target string
		// shares one cached entry within a subclass table.
		return (Credentials)credentials.get(target.toString());
	}

	/**
	 * Store credentials for future use for the
	 * given destination.
	 *
	 * @param credentials The credentials to store.
	 */
	protected void putCredentials(Credentials credentials) {
		// Replaces any earlier entry for this target.
		getCredentialTable().put(target.toString(), credentials);
	}

	/**
	 * Remove stored credentials for the destination.
	 */
	protected void removeCredentials() {
		getCredentialTable().remove(target.toString());
	}

	/**
	 * Get the shared credentials table.
	 */
	protected abstract Hashtable getCredentialTable();
}
