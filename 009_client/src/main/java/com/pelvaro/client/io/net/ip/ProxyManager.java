/*
 * Turns ProxySettings2 into an ordered ProxyConnectorList for one target host and port.
 * selectProxies picks connectors by proxy type: fixed SOCKS or HTTP CONNECT proxies, an
 * auto-configuration script, or the applet route. For non-script types it adds no proxies when the
 * bypass list matches. When gateway info is enabled, a GatewayConnector is appended last. Script
 * configuration first reads the URL as an INI settings file, and only falls back to asking the
 * first registered ProxyResolver to evaluate it. The resolver list is static and shared, guarded
 * by the class lock.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.NetUtils;
import com.pelvaro.client.Ui.applet.LocalizedException;
import com.pelvaro.client.icaprofile.IniParser;
import com.pelvaro.client.io.net.ip.proxy.GatewayConnector;
import com.pelvaro.client.io.net.ip.proxy.HttpConnectProxy;
import com.pelvaro.client.io.net.ip.proxy.ProxyConnector;
import com.pelvaro.client.io.net.ip.proxy.Socks4Proxy;
import com.pelvaro.client.io.net.ip.proxy.Socks5Proxy;

import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

public final class ProxyManager {

	private ProxyManager() {
	}

	/**
	 * Registration order matters, because only the first listener answers fetchProfileValue and
	 * fetchAppletSettings.
	 */
	private static Vector listeners = new Vector();

	public static synchronized void addListener(ProxyResolver l) {
		listeners.addElement(l);
	}

	public static synchronized void removeListener(ProxyResolver l) {
		listeners.removeElement(l);
	}

	private static synchronized ProxyResolver getFirstListener() {
		return listeners.isEmpty() ? null : (ProxyResolver) listeners.elementAt(0);
	}

	static String fetchProfileValue(String url, String host, String value,
			boolean fallback) throws IOException {
		ProxyResolver listener = getFirstListener();
		if (listener != null) {
			return listener.findProxy(url, host, value, fallback);
		}
		// With no resolver registered, "undefined" is returned. applyPacScript finds no PROXY,
		// SOCKS or DIRECT keyword in it and adds no connectors.
		return "undefined";
	}

	static com.pelvaro.client.Ui.applet.BrowserProxySettings fetchAppletSettings()
			throws IOException {
		ProxyResolver listener = getFirstListener();
		return listener != null ? listener.getBrowserSettings() : null;
	}

	static ProxyConnectorList selectProxies(ProxySettings2 settings,
			String host, int port, ProxySettings callback) throws IOException {
		// One CredentialStore without a parent component is shared by every connector built in
		// this call.
		CredentialStore credentialStore = new CredentialStore();
		String serverHost;
		int serverPort;

		ProxyConnectorList proxyConnectors = new ProxyConnectorList();

		// With gateway info enabled, proxies are chosen and bypass-checked for the gateway's
		// address instead of the final target.
		if (settings.hasProxyInfo()) {
			ProxyInfo proxyInfo = settings.getProxyInfo();
			serverHost = proxyInfo.getHost();
			serverPort = proxyInfo.getPort();
		} else {
			serverHost = host;
			serverPort = port;
		}

		ProxyConnector[] connectors = null;

		ProxyBypassList bypassList = settings.getBypassList();

		// Script types skip the configured bypass list here; applyIeSettings applies any
		// Proxy_Override list from the settings file itself.
		if (settings.getProxyType() == ProxySettings2.TYPE_SCRIPT) {
			applyPacConfig(proxyConnectors, settings, serverHost, serverPort,
					credentialStore);
		} else if (bypassList == null
				|| !bypassList.matches(serverHost + ":" + serverPort)) {
			// TYPE_DIRECT has no case, so it adds nothing here.
			switch (settings.getProxyType()) {
			case ProxySettings2.TYPE_SOCKS:
				// Try v5 first, then v4.
				connectors = new ProxyConnector[] {
						new Socks5Proxy(settings.getProxyEndpoint(),
								credentialStore, settings.getUsername(),
								settings.getPassword()),
						new Socks4Proxy(settings.getProxyEndpoint()) };
				proxyConnectors.add(connectors);
				break;

			case ProxySettings2.TYPE_SOCKS_V4:
				connectors = new ProxyConnector[] { new Socks4Proxy(settings
						.getProxyEndpoint()) };
				proxyConnectors.add(connectors);
				break;

			case ProxySettings2.TYPE_SOCKS_V5:
				connectors = new ProxyConnector[] { new Socks5Proxy(settings
						.getProxyEndpoint(), credentialStore, settings
						.getUsername(), settings.getPassword()) };
				proxyConnectors.add(connectors);
				break;

			case ProxySettings2.TYPE_SECURE:
				connectors = new ProxyConnector[] { new HttpConnectProxy(
						settings.getProxyEndpoint(), credentialStore, settings
								.getUsername(), settings.getPassword()) };
				proxyConnectors.add(connectors);
				break;

			case ProxySettings2.TYPE_APPLET:
				AppletProxy.configure(settings,
						proxyConnectors, credentialStore, host, port);
				break;
			}
		}

		// The gateway connector is added after all others.
		if (settings.hasProxyInfo()) {
			ProxyInfo proxyInfo = settings.getProxyInfo();
			// ProxyInfo is the same instance that settings holds, so the target host is recorded
			// on it before the gateway connector is built.
			proxyInfo.setTargetHost(host);
			GatewayConnector secureConnector = new GatewayConnector(proxyInfo, host,
					callback);
			connectors = new ProxyConnector[] { secureConnector };
			proxyConnectors.add(connectors);
		}

		return proxyConnectors;
	}

	private static void applyPacConfig(ProxyConnectorList proxyConnectors,
			ProxySettings2 settings, String host, int port,
			CredentialStore credentialStore) throws IOException {
		// applyIeSettings returns true whenever it has handled the URL, even if it added nothing.
		// Only false sends the same URL to the script resolver.
		if (!applyIeSettings(settings.getAutoConfigUrl(), settings,
				proxyConnectors, host, port, credentialStore)) {
			applyPacScript(settings.getAutoConfigUrl(), settings,
					proxyConnectors, host, port, credentialStore);
		}
	}

	private static void applyPacScript(String autoConfigUrl,
			ProxySettings2 settings, ProxyConnectorList proxyConnectors,
			String host, int port, CredentialStore credentialStore)
			throws IOException {
		String secureHeader = settings.hasProxyInfo() ? "https://" : "http://";
		String description = fetchProfileValue(secureHeader + host + "/", host,
				autoConfigUrl, settings.isAutoDetectFallback()
						&& settings.isWpadDetected());
		Vector connectors = new Vector();
		Endpoint proxyServer;
		// Process the semicolon separated list.
		StringTokenizer tokenizer = new StringTokenizer(description, ";");
		while (tokenizer.hasMoreTokens()) {
			String entry = tokenizer.nextToken();
			// Each entry splits on spaces and tabs into a keyword and an optional address. For
			// example, "PROXY p1:8080; SOCKS s1; DIRECT" yields an HTTP CONNECT proxy for p1:8080,
			// then SOCKS5 and SOCKS4 for s1, then a null element for DIRECT, all in one array.
			StringTokenizer proxyEntry = new StringTokenizer(entry, " \t");
			String type = proxyEntry.nextToken();

			proxyServer = null;
			if (proxyEntry.countTokens() >= 1) {
				String addr = proxyEntry.nextToken();
				// When the endpoint still reports port -1, the branches below substitute 80 for
				// PROXY and 1080 for SOCKS.
				proxyServer = new Endpoint(addr, -1);
			}

			// Keywords are compared case-sensitively. A PROXY or SOCKS keyword without an address
			// adds nothing.
			if (type.equals(ProxyManager.PROXY_TOKEN)) {
				if (proxyServer != null) {
					if (proxyServer.port == -1) {
						proxyServer = new Endpoint(proxyServer.host, 80);
					}
					connectors.addElement(new HttpConnectProxy(proxyServer,
							credentialStore, settings.getUsername(), settings
									.getPassword()));
				}
			} else if (type.equals(ProxyManager.SOCKS_TOKEN)) {
				if (proxyServer != null) {
					if (proxyServer.port == -1) {
						proxyServer = new Endpoint(proxyServer.host, 1080);
					}
					connectors.addElement(new Socks5Proxy(proxyServer,
							credentialStore, settings.getUsername(), settings
									.getPassword()));
					connectors.addElement(new Socks4Proxy(proxyServer));
				}
			} else if (type.equals(ProxyManager.DIRECT_TOKEN)) {
				connectors.addElement(null);
			}
		}

		// An answer with no usable entries adds no array to the list.
		if (connectors.size() > 0) {
			ProxyConnector[] array = new ProxyConnector[connectors.size()];
			connectors.copyInto(array);
			proxyConnectors.add(array);
		}
	}

	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	private static final String SOCKS_TOKEN = "SOCKS";
	private static final String PROXY_TOKEN = "PROXY";
	private static final String DIRECT_TOKEN = "DIRECT";

	/**
	 * Scope and section names used to read the parsed settings; "INS" matches the scope that
	 * PacSettingsHandler writes under.
	 */
	private static final String INS_SECTION = "INS";
	private static final String PROXY_SECTION = "Proxy";
	private static final String URL_SECTION = "URL";

	private static boolean applyIeSettings(String url, ProxySettings2 settings,
			ProxyConnectorList proxyConnectors, String host, int port,
			CredentialStore credentialStore) throws IOException {

		com.pelvaro.client.icaprofile.IniFile iniFile = new com.pelvaro.client.icaprofile.IniFile();
		try {
			URL iniUrl = new URL(url);
			// The URL is read as an INI file, and an IOException while opening or parsing it lands
			// in the catch below.
			IniParser parser = new IniParser(iniUrl
					.openStream());
			parser.parse(new PacSettingsHandler(iniFile));
		} catch (IOException e) {
			// An unreachable auto-detected location is not an error.
			if (settings.isAutoDetectFallback() && settings.isWpadDetected()) {
				return true;
			}

			throw new LocalizedException("INVALID_PAC_URL", e,
					new Object[] { url });
		}

		String pacUrl = iniFile
				.getValue(INS_SECTION, URL_SECTION, "AutoConfigJSURL", null);
		// An AutoConfigJSURL entry points to a script URL, which is resolved instead of any proxy
		// entries in the file.
		if (!NetUtils.isEmpty(pacUrl)) {
			applyPacScript(pacUrl, settings, proxyConnectors, host, port,
					credentialStore);
			return true;
		}

		// Proxy entries count only when Proxy_Enable is true; otherwise false lets the caller
		// treat the URL as a script.
		if (iniFile.getBoolean(INS_SECTION, PROXY_SECTION, "Proxy_Enable", false)) {
			String bypass = iniFile.getValue(INS_SECTION, PROXY_SECTION,
					"Proxy_Override", null);
			if (!NetUtils.isEmpty(bypass)) {
				ProxyBypassList bypassList = new ProxyBypassList(bypass);
				// A Proxy_Override match means connecting without these proxies, signalled by
				// returning true with nothing added.
				if (bypassList.matches(host + ":" + port))
					return true;
			}

			// Use_Same_Proxy routes through HTTP_Proxy_Server as HTTP CONNECT with default port
			// 8080. It takes precedence over the SOCKS and secure entries.
			if (iniFile.getBoolean(INS_SECTION, PROXY_SECTION, "Use_Same_Proxy", false)) {
				String proxy = iniFile.getValue(INS_SECTION, PROXY_SECTION,
						"HTTP_Proxy_Server", null);
				proxyConnectors.add(new ProxyConnector[] { new HttpConnectProxy(
						new Endpoint(proxy, 8080), credentialStore,
						settings.getUsername(), settings.getPassword()) });
				return true;
			}

			String proxy = iniFile.getValue(INS_SECTION, PROXY_SECTION,
					"Socks_Proxy_Server", null);
			// A SOCKS server gets SOCKS5, then SOCKS4, on default port 1080, and is checked before
			// Secure_Proxy_Server.
			if (!NetUtils.isEmpty(proxy)) {
				proxyConnectors.add(new ProxyConnector[] {
						new Socks5Proxy(new Endpoint(proxy, 1080),
								credentialStore, settings.getUsername(),
								settings.getPassword()),
						new Socks4Proxy(new Endpoint(proxy, 1080)) });
				return true;
			}

			proxy = iniFile.getValue(INS_SECTION, PROXY_SECTION,
					"Secure_Proxy_Server", null);
			if (!NetUtils.isEmpty(proxy)) {
				proxyConnectors.add(new ProxyConnector[] { new HttpConnectProxy(
						new Endpoint(proxy, 8080), credentialStore, settings
						.getUsername(), settings.getPassword()) });
				return true;
			}
		}

		// Reached when nothing is enabled or configured; the caller then resolves the URL as a
		// script.
		return false;
	}
}
