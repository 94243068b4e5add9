/*
 * Pairs server parameters with an SSL configuration for one session, building both from defaults,
 * from supplied objects, or from an IcaProfile with an optional session name and server.
 */
package com.pelvaro.client;

import com.pelvaro.client.icaprofile.IcaProfile;

import java.util.Hashtable;

public class SessionProfile implements ConfigurableItem {
	private ServerParams serverConfig;
	private SSLConfig clientConfig;

	public SessionProfile() {
		serverConfig = new ServerParams();
		clientConfig = new SSLConfig();
		clientConfig.setEnabled(false);
	}

	public SessionProfile(ServerParams sp, SSLConfig cp) {
		// The given objects are stored as they are, so callers share them with this profile.
		serverConfig = sp;
		clientConfig = cp;
	}

	public SessionProfile(IcaProfile launchCfg) {
		serverConfig = new ServerParams(launchCfg);
		clientConfig = new SSLConfig(launchCfg);
	}

	public SessionProfile(IcaProfile launchCfg,
			String sessionName, String sessionServer) {
		serverConfig = new ServerParams(launchCfg, sessionName, sessionServer);
		clientConfig = new SSLConfig(launchCfg, sessionName, sessionServer);
	}

	public void loadFromTable(Hashtable table) {
		// The same table goes to the server settings first, then to the SSL configuration.
		serverConfig.putSettings(table);
		clientConfig.storeTo(table);
	}

	public ServerParams getServerConfig() {
		return serverConfig;
	}

	public SSLConfig getClientConfig() {
		return clientConfig;
	}

	public boolean isClientEnabled() {
		return clientConfig.getEnabled();
	}

	public void setClientEnabled(boolean value) {
		clientConfig.setEnabled(value);
	}

	public void setClientConfig(SSLConfig client) {
		clientConfig = client;
	}

	public SessionProfile copy() {
		// The new profile is built from each part's own copy method.
		SessionProfile dp = new SessionProfile(serverConfig.copy(),
				clientConfig.copy());
		return dp;
	}

	public String toString() {
		return clientConfig + "; " + serverConfig;
	}
}
