/*
 * Reads a profile once, at construction, into a proxy type plus the endpoint, credentials, script
 * URL, bypass list and WPAD flag that ProxyManager needs. Most values are looked up first as a
 * plain profile value and then in the user-scoped WFClient section. The type comes from the
 * ProxyType name or, failing that, from ICASOCKSProtocolVersion. The "Auto" name asks browser
 * settings through ProxyManager's first resolver. Every field is set only by methods the
 * constructor calls, and is just read afterwards.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ClientConstants;
import com.pelvaro.client.JvmCapabilities;
import com.pelvaro.client.NetUtils;
import com.pelvaro.client.Ui.applet.BrowserProxySettings;

import java.io.IOException;

public final class ProxySettings2 implements ClientConstants {

	private final ProxyInfo proxyInfo;
	private final int proxyType;
	private Endpoint proxyEndpoint;
	private String username;
	private String password;
	private String autoConfigUrl;
	private ProxyBypassList bypassList = null;
	private boolean autoDetectFallback;
	private boolean wpadDetected;

	/**
	 * This bit keeps the SOCKS version codes apart from the public TYPE_ values until
	 * resolveProxyType masks it off.
	 */
	private static final int HIGH_BIT = 0x80000000;

	public static final int TYPE_DIRECT = 0;
	public static final int TYPE_SOCKS = 1;
	public static final int TYPE_SOCKS_V4 = 2;
	public static final int TYPE_SOCKS_V5 = 3;
	public static final int TYPE_SECURE = 4;
	public static final int TYPE_SCRIPT = 5;
	public static final int TYPE_APPLET = 6;

	// ONLY used for parsing PROFILE, not set as result TYPE
	private static final int TYPE_AUTO = 7;

	private static final int SOCKS_VERSION_OTHER = HIGH_BIT | 1;
	private static final int SOCKS_VERSION_4_CODE = HIGH_BIT | 2;
	private static final int SOCKS_VERSION_5_CODE = HIGH_BIT | 3;

	/**
	 * Separate sentinels let readProxyTypeCode tell an absent version from a stored -1; both mean
	 * direct.
	 */
	private static final int UNSET_INT = -2;
	private static final int UNSET_PORT = -1;

	private static final String WPAD_URL = "http://wpad/wpad.dat";

	public ProxySettings2(com.pelvaro.client.icaprofile.IcaProfile profile) {
		// The type is resolved before ProxyInfo is built; resolving it also fills the endpoint,
		// credentials and lists as side effects.
		proxyType = resolveProxyType(profile);
		proxyInfo = new ProxyInfo(profile);
	}

	public int getProxyType() {
		return proxyType;
	}

	public Endpoint getProxyEndpoint() {
		return proxyEndpoint;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getAutoConfigUrl() {
		return autoConfigUrl;
	}

	public ProxyBypassList getBypassList() {
		return bypassList;
	}

	public ProxyInfo getProxyInfo() {
		return proxyInfo;
	}

	public boolean hasProxyInfo() {
		return proxyInfo.isEnabled();
	}

	public boolean isAutoDetectFallback() {
		return autoDetectFallback;
	}

	public boolean isWpadDetected() {
		return wpadDetected;
	}

	private int resolveProxyType(com.pelvaro.client.icaprofile.IcaProfile profile) {
		int type = readProxyTypeCode(profile);

		switch (type) {
		// The version codes fall through, so each ends with the high bit cleared and the ICASOCKS
		// settings loaded. For example, SOCKS_VERSION_5_CODE becomes 3, which is TYPE_SOCKS_V5.
		case SOCKS_VERSION_4_CODE:
			type &= 0x7FFFFFFF;
			// Fall through
		case SOCKS_VERSION_5_CODE:
			type &= 0x7FFFFFFF;
			// Fall through
		case SOCKS_VERSION_OTHER:
			type &= 0x7FFFFFFF;
			loadSocks5Settings(profile);
			break;

		// Named SOCKS types read the generic ProxyHost and ProxyUsername keys instead of the
		// ICASOCKS ones.
		case TYPE_SOCKS:
		case TYPE_SOCKS_V4:
		case TYPE_SOCKS_V5:
			loadSocksProxy(profile);
			break;

		case TYPE_SECURE:
			loadHttpProxy(profile);
			break;

		case TYPE_SCRIPT:
			loadAutoConfigUrl(profile);
			break;

		// Auto is replaced by whatever resolveAppletProxy decides, so TYPE_AUTO is never returned.
		case TYPE_AUTO:
			type = resolveAppletProxy();
			break;
		case TYPE_DIRECT:
			break;
		}

		// Read the auto-detect fallback and exclude list for every type.
		loadAutoDetectSettings(profile);
		return type;
	}

	private int readProxyTypeCode(com.pelvaro.client.icaprofile.IcaProfile profile) {
		// A ProxyType name overrides the SOCKS version. Names are case-insensitive, and an unknown
		// name falls through to the version lookup.
		String typeName = profile.getValue("ProxyType", null);
		if (typeName == null)
			typeName = profile.getScopedValue("user", "WFClient", "ProxyType", null);

		if (typeName != null) {
			if (typeName.equalsIgnoreCase("Auto")) {
				return TYPE_AUTO;
			}

			if (typeName.equalsIgnoreCase("Socks")) {
				return TYPE_SOCKS;
			}

			if (typeName.equalsIgnoreCase("SocksV4")) {
				return TYPE_SOCKS_V4;
			}

			if (typeName.equalsIgnoreCase("SocksV5")) {
				return TYPE_SOCKS_V5;
			}

			if (typeName.equalsIgnoreCase("Secure")) {
				return TYPE_SECURE;
			}

			if (typeName.equalsIgnoreCase("Script")) {
				return TYPE_SCRIPT;
			}
		}

		// Parsed in base 10. For example, 4 yields SOCKS_VERSION_4_CODE, -1 or absent yields
		// direct, and any other number, 0 and 1 included, yields SOCKS_VERSION_OTHER.
		int version = profile.getInt("ICASOCKSProtocolVersion", 10, UNSET_INT);
		if (version == UNSET_INT)
			version = profile.getScopedInt("user", "WFClient", "ICASOCKSProtocolVersion",
					10, UNSET_INT);

		switch (version) {
		case -2:
		case -1:
			return TYPE_DIRECT;

		case 1:
		default:
			return SOCKS_VERSION_OTHER;

		case 4:
			return SOCKS_VERSION_4_CODE;

		case 5:
			return SOCKS_VERSION_5_CODE;
		}
	}

	private void loadSocks5Settings(com.pelvaro.client.icaprofile.IcaProfile profile) {
		username = profile.getValue("ICASOCKSrfc1929UserName", null);
		if (username == null)
			username = profile.getScopedValue("user", "WFClient",
					"ICASOCKSrfc1929UserName", null);

		password = profile.getValue("ICASOCKSrfc1929Password", null);
		if (password == null) {
			password = profile.getScopedValue("user", "WFClient",
					"ICASOCKSrfc1929Password", null);
		}

		String host = profile.getValue("ICASOCKSProxyHost", null);
		// An empty host, not just a missing one, falls back to the user-scoped value.
		if (NetUtils.isEmpty(host)) {
			host = profile.getScopedValue("user", "WFClient", "ICASOCKSProxyHost", null);
		}

		int port;
		// The port is read only when a host exists. With no host anywhere, the endpoint gets that
		// empty or null host and port 1080.
		if (!NetUtils.isEmpty(host)) {
			port = profile.getInt("ICASOCKSProxyPortNumber", 10, UNSET_PORT);
			if (port == UNSET_PORT) {
				port = profile
						.getScopedInt("user", "WFClient", "ICASOCKSProxyPortNumber", 10,
								1080);
			}
		} else {
			port = 1080;
		}
		proxyEndpoint = new Endpoint(host, port, false);
	}

	private void loadSocksProxy(com.pelvaro.client.icaprofile.IcaProfile profile) {
		loadProxyHost(profile, 1080);
		loadProxyCredentials(profile);
	}

	private void loadHttpProxy(com.pelvaro.client.icaprofile.IcaProfile profile) {
		loadProxyHost(profile, 80);
		loadProxyCredentials(profile);
	}

	private void loadProxyHost(com.pelvaro.client.icaprofile.IcaProfile profile,
			int defaultPort) {
		String host = profile.getValue("ProxyHost", null);
		if (NetUtils.isEmpty(host))
			host = profile.getScopedValue("user", "WFClient", "ProxyHost", "");

		// The port is the type's default, 1080 for SOCKS or 80 for secure; no separate port key is
		// read.
		proxyEndpoint = new Endpoint(host, defaultPort);
	}

	private void loadProxyCredentials(com.pelvaro.client.icaprofile.IcaProfile profile) {
		username = profile.getValue("ProxyUsername", null);
		if (username == null)
			username = profile.getScopedValue("user", "WFClient", "ProxyUsername", null);

		password = profile.getValue("ProxyPassword", null);
		if (password == null)
			password = profile.getScopedValue("user", "WFClient", "ProxyPassword", null);
	}

	private void loadAutoDetectSettings(com.pelvaro.client.icaprofile.IcaProfile profile) {
		// Defaults to true when neither the user setting nor the profile value exists.
		autoDetectFallback = profile.getScopedBoolean("user", "WFClient",
				"ProxyAutoDetectFallback", true);

		// The profile value overrides the user setting.
		autoDetectFallback = profile.getBoolean("ProxyAutoDetectFallback",
				autoDetectFallback);

		String excludeList = profile.getValue("ProxyExcludeList", null);
		if (excludeList == null)
			excludeList = profile.getScopedValue("user", "WFClient", "ProxyExcludeList",
					null);

		if (!NetUtils.isEmpty(excludeList))
			setBypassList(excludeList);
	}

	private void loadAutoConfigUrl(com.pelvaro.client.icaprofile.IcaProfile profile) {
		autoConfigUrl = profile.getValue("ProxyAutoConfigURL", null);
		if (NetUtils.isEmpty(autoConfigUrl))
			autoConfigUrl = profile.getScopedValue("user", "WFClient", "ProxyAutoConfigURL",
					null);
	}

	/**
	 * Checked in order: applet proxy support, browser settings failure, null or direct settings,
	 * auto-config URL, SOCKS host, secure host, then WPAD auto-detect. The first that applies
	 * decides the type.
	 */
	private int resolveAppletProxy() {
		if (AppletProxy.isAvailable())
			return TYPE_APPLET;

		BrowserProxySettings settings = null;
		try {
			settings = ProxyManager.fetchAppletSettings();
		} catch (IOException e) {
			// Browser settings that cannot be read are treated as a direct connection, not an
			// error.
			return TYPE_DIRECT;
		}

		if (settings == null) {
			return TYPE_DIRECT;
		}

		if (settings.isDirect()) {
			return TYPE_DIRECT;
		}

		// Assigned even when empty; a later WPAD match overwrites it.
		autoConfigUrl = settings.getAutoConfigUrl();
		if (!NetUtils.isEmpty(autoConfigUrl)) {
			return TYPE_SCRIPT;
		}

		String bypass = settings.getBypassList();
		if (!NetUtils.isEmpty(bypass))
			setBypassList(bypass);

		String proxyHost = settings.getSocksHost();
		if (!NetUtils.isEmpty(proxyHost)) {
			// A SOCKS host wins over a secure host. A version other than 4 or 5 gives the generic
			// TYPE_SOCKS, which ProxyManager tries as SOCKS5 and then SOCKS4.
			proxyEndpoint = new Endpoint(proxyHost, settings.getSocksPort(), false);

			switch (settings.getSocksVersion()) {
			case 4:
				return TYPE_SOCKS_V4;

			case 5:
				return TYPE_SOCKS_V5;

			default:
				break;
			}

			return TYPE_SOCKS;
		}

		String secureHost = settings.getSecureHost();
		if (!NetUtils.isEmpty(secureHost)) {
			proxyEndpoint = new Endpoint(secureHost, settings.getSecurePort(), false);
			return TYPE_SECURE;
		}

		// Fall back to the WPAD script location.
		if (settings.isAutoDetect() && JvmCapabilities.isMicrosoftJvmFlag()) {
			// Lets ProxyManager treat an unreachable WPAD location as no proxy when auto-detect
			// fallback is on.
			wpadDetected = true;
			autoConfigUrl = WPAD_URL;
			return TYPE_SCRIPT;
		}

		return TYPE_DIRECT;
	}

	private void setBypassList(String bypass) {
		bypassList = new ProxyBypassList(bypass);
	}
}
