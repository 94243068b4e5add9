/*
 * Builds the client's proxy setup from an ICA profile. The constructor reads the proxy type and
 * then fills SOCKS, HTTP or PAC-script settings, or, for "Auto", maps browser settings fetched
 * from the registered provider. The type comes from the per-connection value, else the user
 * WFClient entry, else it is inferred from the SOCKS protocol version. loadAutoConfig can later
 * read an INS-style file from the PAC URL: IniReader calls back onValue to fill registrySettings,
 * and the method then chooses Script, Secure or Socks. Callers read the resulting type, the
 * settings objects, isDirect and hasConfigError.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.Ui.applet.AppletException;
import com.pelvaro.client.Ui.applet.BrowserProxySettings;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IniReader;
import com.pelvaro.client.icaprofile.LightweightICAProfile;
import com.pelvaro.client.icaprofile.ProfileHandler;

import java.io.IOException;
import java.net.URL;

/**
 * This class encapsulates the proxy configuration options.
 *
 */
public class ProxyConfiguration
implements
		com.pelvaro.client.IcaClientSettingKeys,
		ProfileHandler
{
	private SocksSettings socks;
	private ProxyProfileSettings profileSettings;
	private HttpProxySettings httpSettings;
	private PacProxyList proxyList;
	/**
	 * Type name, compared case-insensitively against None, Auto, Socks, SocksV4, SocksV5, Secure
	 * and Script. Any other profile value is kept as read, and no settings are loaded for it.
	 */
	private String proxyType = "None";
	private String pacUrl;
	private IcaProfile profile = null;
	/**
	 * True by default; cleared when settings are disabled, when no bypass list exists, or when a
	 * script URL is chosen.
	 */
	private boolean directConnect = true;
	/**
	 * Default passed to getInt so an absent key (-2) can be told apart from an explicit -1, which
	 * means no SOCKS.
	 */
	private int unsetVersion = -2;
	/**
	 * Set when the type was inferred from ICASOCKSProtocolVersion. It makes the SOCKS host, port,
	 * credentials and version come from the ICASOCKS keys.
	 */
	private boolean socksFromIca = false;
	/**
	 * Set when the Auto or Script path finds a PAC URL.
	 */
	private boolean configError = false;

	private static final String INS_SECTION = "INS";
	/**
	 * Receives every value read by loadAutoConfig, stored under the INS section.
	 */
	LightweightICAProfile registrySettings = null;

	/*
	 * Obtain proxy settings from the ICA profile values.
	 */
	public ProxyConfiguration(IcaProfile profile)
	{
		registrySettings = new LightweightICAProfile();
		this.profile = profile;
		proxyList = new PacProxyList(profile);
		profileSettings = new ProxyProfileSettings(profile);
		httpSettings = new HttpProxySettings();
		socks = new SocksSettings();
		// Must run before the configure methods, because it sets socksFromIca, which they consult.
		proxyType = detectProxyType();
		if (proxyType.equalsIgnoreCase("Auto"))
		{
			try
			{
				// On IOException the type stays "Auto" and the settings objects keep their
				// defaults.
				BrowserProxySettings settings = ProxyProviderRegistry.fetchSettings();
				applySettings(settings);
			}
			catch (IOException e)
			{
			}
		}
		else if (proxyType.equalsIgnoreCase("Socks")
				|| proxyType.equalsIgnoreCase("SocksV4")
				|| proxyType.equalsIgnoreCase("SocksV5"))
		{
			configureSocks();
		}
		else if (proxyType.equalsIgnoreCase("Secure"))
		{
			configureHttp();
		}
		else if (proxyType.equalsIgnoreCase("Script"))
		{
			loadScriptUrl();
		}
	}

	/*
	 * Detect proxy type from the profile settings.
	 */
	private String detectProxyType()
	{
		String proxyType = null;
		// A per-connection value overrides the user-level entry.
		proxyType = profile.getValue("ProxyType", null);
		if (proxyType == null) {
			proxyType = profile.getEntry("user", "WFClient", "ProxyType", null);
		}
		if (proxyType == null)
		{
			int socksVersion = profile.getInt("ICASOCKSProtocolVersion", 10, unsetVersion);
			// An explicit -1 on the connection means no proxy, without consulting the user entry.
			if (socksVersion == -1) {
				return "None";
			}
			if (socksVersion == unsetVersion) {
				socksVersion = profile.getInt("user", "WFClient", "ICASOCKSProtocolVersion", 10, unsetVersion);
			}
			// Example: the connection key is absent (-2) and the user value is 5, so socksFromIca
			// is set and "Socks" is returned. A user value that is absent or -1 gives "None".
			if (socksVersion == unsetVersion || socksVersion == -1) {
				return "None";
			}
			else if (socksVersion != unsetVersion)
			{
				socksFromIca = true;
				return "Socks";
			}
		}
		// An empty type string is treated as no proxy.
		if (proxyType.equals("")) {
			proxyType = "None";
		}
		return proxyType;
	}

	private void applySettings(BrowserProxySettings settings)
	{
		// Disabled browser proxying maps to "None" and also turns off direct connection.
		if (settings.isDisabled())
		{
			proxyType = "None";
			directConnect = false;
			return;
		}
		pacUrl = settings.getAutoConfigUrl();
		// A browser auto-config URL is recorded and flagged as a configuration error, and
		// proxyType stays "Auto".
		if (!ProxyUtils.isEmpty(pacUrl))
		{
			configError = true;
			return;
		}
		String bypassText = settings.getBypassList();
		// With no bypass list, direct connection is turned off; otherwise the bypass text becomes
		// the proxy list's exclude rules.
		if (ProxyUtils.isEmpty(bypassText)) {
			directConnect = false;
		}
		else {
			proxyList.setExcludeRules(bypassText);
		}
		String socksHost = settings.getSocksHost();
		// SOCKS takes precedence over HTTP. Host and port are joined and then split again, so "s"
		// with port "1080" gives s:1080, and an empty port gives "s:", which falls back to 1080. A
		// non-numeric version string becomes -1.
		if (!ProxyUtils.isEmpty(socksHost))
		{
			proxyType = "Socks";
			String socksPort = settings.getSocksPort();
			setSocksProxy(socksHost + ":" + socksPort);
			String socksVersion = settings.getSocksVersion();
			socks.parseVersion(socksVersion);
			return;
		}
		String httpHost = settings.getHttpHost();
		if (!ProxyUtils.isEmpty(httpHost))
		{
			proxyType = "Secure";
			String httpPort = settings.getHttpPort();
			setHttpProxy(httpHost + ":" + httpPort);
			return;
		}
		// Auto-detect is honoured only when the client flag also allows it; it then points the
		// script URL at WPAD and marks the list to bypass proxies.
		if (settings.isAutoDetect() && ClientFlags.isAutoDetectEnabled())
		{
			proxyList.setBypassProxy(true);
			pacUrl = "http://wpad/wpad.dat";
			proxyType = "Script";
			directConnect = false;
			return;
		}
		proxyType = "None";
		return;
	}

	/**
	 * Read registry settings from URL
	 * 
	 * @throws IOException
	 */
	public void loadAutoConfig() throws IOException
	{
		final String PROXY_SECTION = "Proxy";
		final String ICA_SECTION = "URL";
		// Keeps the starting URL so it can be restored if the file names no other configuration.
		String url = pacUrl;
		try
		{
			// MalformedURLException is an IOException, so a bad URL is reported in the same way as
			// a failed read.
			URL u = new URL(url);
			IniReader iniReader = new IniReader(u.openStream());
			// Parsing calls back onSection and onValue on this object, which fills
			// registrySettings.
			iniReader.parse(this);
		}
		catch (IOException e)
		{
			throw new AppletException("INVALID_PAC_URL", e, new Object[] { pacUrl });
		}
		// URL for IE JS configured?
		pacUrl = registrySettings.getEntry(INS_SECTION, ICA_SECTION, "AutoConfigJSURL", null);
		if (!ProxyUtils.isEmpty(pacUrl))
		{
			proxyType = "Script";
			directConnect = false;
			return;
		}
		// Proxy enabled in Internet Settings?
		if (registrySettings.getBoolean(INS_SECTION, PROXY_SECTION, "Proxy_Enable", false))
		{
			// Get exclude rules
			String excludes = registrySettings.getEntry(INS_SECTION, PROXY_SECTION, "Proxy_Override", null);
			if (ProxyUtils.isEmpty(excludes)) {
				directConnect = false;
			}
			else {
				proxyList.setExcludeRules(excludes);
			}
			// Use same proxy
			if (registrySettings.getBoolean(INS_SECTION, PROXY_SECTION, "Use_Same_Proxy", false))
			{
				String httpProxy = registrySettings.getEntry(INS_SECTION, PROXY_SECTION, "HTTP_Proxy_Server", null);
				proxyType = "Secure";
				setHttpProxy(httpProxy);
				return;
			}
			// Otherwise the SOCKS server is tried, with version 0, and then the secure server.
			String socksProxy = registrySettings.getEntry(INS_SECTION, PROXY_SECTION, "Socks_Proxy_Server", null);
			if (!ProxyUtils.isEmpty(socksProxy))
			{
				proxyType = "Socks";
				setSocksProxy(socksProxy);
				socks.setVersion(0);
				return;
			}
			String httpsProxy = registrySettings.getEntry(INS_SECTION, PROXY_SECTION, "Secure_Proxy_Server", null);
			if (!ProxyUtils.isEmpty(httpsProxy))
			{
				proxyType = "Secure";
				setHttpProxy(httpsProxy);
				return;
			}
		}
		// Reached when proxying is not enabled or no server entry matched. AutoDetect selects
		// WPAD; otherwise the original URL is restored as the script URL. For example, a file with
		// only Proxy_Enable=false leaves pacUrl unchanged and the type "Script".
		if (registrySettings.getBoolean(INS_SECTION, PROXY_SECTION, "AutoDetect", false))
		{
			pacUrl = "http://wpad/wpad.dat";
			proxyList.setBypassProxy(true);
			proxyType = "Script";
			directConnect = false;
		}
		else
		{
			pacUrl = url;
			proxyType = "Script";
			directConnect = false;
		}
	}

	public boolean isDirect()
	{
		return directConnect;
	}

	private void configureHttp()
	{
		loadHttpHost();
		loadHttpCredentials();
	}

	private void configureSocks()
	{
		loadSocksHost();
		loadSocksCredentials();
		setSocksVersion();
	}

	private void loadHttpCredentials()
	{
		String username = profile.getValue("ProxyUsername", null);
		if (username == null) {
			username = profile.getEntry("user", "WFClient", "ProxyUsername", null);
		}
		String password = profile.getValue("ProxyPassword", null);
		if (password == null) {
			password = profile.getEntry("user", "WFClient", "ProxyPassword", null);
		}
		httpSettings.setUsername(username);
		httpSettings.setPassword(password);
	}

	private void loadHttpHost()
	{
		String url = profile.getValue("ProxyHost", null);
		if (ProxyUtils.isEmpty(url)) {
			url = profile.getEntry("user", "WFClient", "ProxyHost", "");
		}
		setHttpProxy(url);
	}

	private void setSocksVersion()
	{
		if (socksFromIca)
		{
			int version = profile.getInt("ICASOCKSProtocolVersion", 10, unsetVersion);
			if (version == unsetVersion) {
				version = profile.getInt("user", "WFClient", "ICASOCKSProtocolVersion", 10, unsetVersion);
			}
			// The version comes from the connection value, else the user entry; it can be -2 if
			// neither is set.
			socks.setVersion(version);
		}
		else if (proxyType.equalsIgnoreCase("Socks")) {
			// A plain "Socks" type sets version 0, and the V4 and V5 names set 4 and 5.
			socks.setVersion(0);
		}
		else if (proxyType.equalsIgnoreCase("SocksV4")) {
			socks.setVersion(4);
		}
		else if (proxyType.equalsIgnoreCase("SocksV5")) {
			socks.setVersion(5);
		}
	}

	private void loadSocksCredentials()
	{
		// The ICASOCKS user name and password keys apply only when SOCKS was inferred from the
		// protocol version; otherwise the generic proxy keys are used.
		if (socksFromIca)
		{ // If using JICA auth values
			String username = profile.getValue("ICASOCKSrfc1929UserName", null);
			if (username == null) {
				username = profile.getEntry("user", "WFClient", "ICASOCKSrfc1929UserName", null);
			}
			String password = profile.getValue("ICASOCKSrfc1929Password", null);
			if (password == null) {
				password = profile.getEntry("user", "WFClient", "ICASOCKSrfc1929Password", null);
			}
			socks.setUsername(username);
			socks.setPassword(password);
		}
		else
		{
			String username = profile.getValue("ProxyUsername", null);
			if (username == null) {
				username = profile.getEntry("user", "WFClient", "ProxyUsername", null);
			}
			String password = profile.getValue("ProxyPassword", null);
			if (password == null) {
				password = profile.getEntry("user", "WFClient", "ProxyPassword", null);
			}
			socks.setUsername(username);
			socks.setPassword(password);
		}
	}

	private void loadSocksHost()
	{
		String url;
		if (socksFromIca)
		{
			url = profile.getValue("ICASOCKSProxyHost", null);
			if (ProxyUtils.isEmpty(url)) {
				url = profile.getEntry("user", "WFClient", "ICASOCKSProxyHost", null);
			}
			// When no ICASOCKS host is found, nothing is set, and the host stays the empty
			// default.
			if (!ProxyUtils.isEmpty(url))
			{
				final int NOT_SET = -1;
				int port = profile.getInt("ICASOCKSProxyPortNumber", 10, NOT_SET);
				// The connection port uses -1 as "absent"; the user entry then defaults to 1080.
				if (port == NOT_SET) {
					port = profile.getInt("user", "WFClient", "ICASOCKSProxyPortNumber", 10, 1080);
				}
				setSocksProxy(url + ":" + port);
			}
		}
		else
		{
			url = profile.getValue("ProxyHost", null);
			if (ProxyUtils.isEmpty(url)) {
				url = profile.getEntry("user", "WFClient", "ProxyHost", "");
			}
			setSocksProxy(url);
		}
	}

	private void setHttpProxy(String defaultProxy)
	{
		// The value is split at the first colon. "proxy:3128" gives proxy and 3128; "proxy:abc"
		// gives proxy and 8080. ":3128", with the colon at index 0, becomes the whole host with
		// port 8080.
		int seperatorPos = defaultProxy.indexOf(":");
		if (seperatorPos > 0)
		{
			String host = defaultProxy.substring(0, seperatorPos);
			httpSettings.setHost(host);
			try
			{
				int port = Integer.parseInt(defaultProxy.substring(seperatorPos + 1));
				httpSettings.setPort(port);
			}
			catch (NumberFormatException nfe)
			{
				httpSettings.setPort(8080);
			}
		}
		else
		{
			httpSettings.setHost(defaultProxy);
			httpSettings.setPort(8080);
		}
	}

	private void setSocksProxy(String defaultProxy)
	{
		// Same split as setHttpProxy, but the fallback port is 1080.
		int seperatorPos = defaultProxy.indexOf(":");
		if (seperatorPos > 0)
		{
			String host = defaultProxy.substring(0, seperatorPos);
			socks.setHost(host);
			try
			{
				int port = Integer.parseInt(defaultProxy.substring(seperatorPos + 1));
				socks.setPort(port);
			}
			catch (NumberFormatException nfe)
			{
				socks.setPort(1080);
			}
		}
		else
		{
			socks.setHost(defaultProxy);
			socks.setPort(1080);
		}
	}

	public String getPacUrl()
	{
		return pacUrl;
	}

	private void loadScriptUrl()
	{
		pacUrl = profile.getValue("ProxyAutoConfigURL", null);
		if (ProxyUtils.isEmpty(pacUrl))
		{
			pacUrl = profile.getEntry("user", "WFClient", "ProxyAutoConfigURL", null);
		}
		// A found script URL is kept in pacUrl and flagged as a configuration error.
		if (!ProxyUtils.isEmpty(pacUrl))
		{
			configError = true;
			return;
		}
	}

	public SocksSettings getSocksSettings()
	{
		return socks;
	}

	public HttpProxySettings getHttpSettings()
	{
		return httpSettings;
	}

	public String getProxyType()
	{
		return proxyType;
	}

	public PacProxyList getProxyList()
	{
		// The constructor always assigns a list, so this fallback only returns a fresh empty list
		// if the field is null.
		if (proxyList == null) {
			return new PacProxyList();
		}
		return proxyList;
	}

	public ProxyProfileSettings getProfileSettings()
	{
		return profileSettings;
	}

	public boolean isProxyEnabled()
	{
		return profileSettings.isEnabled();
	}

	public void setProfileEnabled(boolean enabled)
	{
		profileSettings.setEnabled(enabled);
	}

	public void setProfileSettings(ProxyProfileSettings profileSettings)
	{
		this.profileSettings = profileSettings;
	}

	public boolean hasConfigError()
	{
		return configError;
	}

	public void onSection(IniReader ini, String section)
	{
	}

	public void onValue(IniReader ini, String section, String identifier, String dataString)
	{
		// Every value from the parsed file is stored under the INS section, keyed by the file's
		// own section and identifier.
		registrySettings.putValue(INS_SECTION, section, identifier, dataString, false);
	}

	public String toString()
	{
		return profileSettings + "; " + socks + ";" + httpSettings;
	}
}
