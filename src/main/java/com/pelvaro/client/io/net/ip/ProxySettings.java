/*
 * Reads the client's proxy configuration from an ICA profile once, in the constructor, and exposes
 * it through getters. The debug flag is read first. Then the proxy type is resolved and the
 * settings for that type are read, then the settings shared by all types, and last the SslConfig
 * auto-detector is built. Most keys are looked up in the current profile first and, when missing
 * there, in the WFClient section of the user file. The Auto type is replaced by a concrete type
 * taken from the system proxy settings, so getProxyType never returns it.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.StringUtils;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import java.io.IOException;

public final class ProxySettings implements ConfigurableItem {

    /**
     * These are the codes getProxyType can return. PROXY_TYPE_AUTO is kept private because
     * readProxyType always replaces it.
     */
    public static final int PROXY_TYPE_NONE = 0;
    public static final int PROXY_TYPE_SOCKS = 1;
    public static final int PROXY_TYPE_SOCKS_V4 = 2;
    public static final int PROXY_TYPE_SOCKS_V5 = 3;
    public static final int PROXY_TYPE_SECURE = 4;
    public static final int PROXY_TYPE_SCRIPT = 5;
    public static final int PROXY_TYPE_DIRECT = 6;

    // marks the SOCKS types that come from the old ICASOCKS* profile keys
    private static final int FLAG_SIGN_BIT = 0x80000000;
    /**
     * The sign bit makes these values negative, so they cannot clash with the type codes 0 to 7.
     * Clearing it maps 0x80000001 to 1 (SOCKS), 0x80000002 to 2 (SOCKS_V4) and 0x80000003 to 3
     * (SOCKS_V5).
     */
    private static final int FLAG_SOCKS_V4_AUTH = FLAG_SIGN_BIT | 1;
    private static final int FLAG_SOCKS_V4_ALT = FLAG_SIGN_BIT | 2;
    private static final int FLAG_SOCKS_V5_AUTH = FLAG_SIGN_BIT | 3;

    private static final int PROXY_TYPE_AUTO = 7;

    /**
     * UNSET means the version key was not found and triggers the user-file lookup; NONE is -1 read
     * from the key. Both mean no proxy.
     */
    private static final int SOCKS_VERSION_UNSET = -2;
    private static final int SOCKS_VERSION_NONE = -1;

    // read only
    private final int proxyType;
    /**
     * Set by the type-specific readers; it stays null for types that name no server, such as NONE,
     * SCRIPT or DIRECT.
     */
    private HostPort proxyServer;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyScriptUrl;
    /**
     * Null until a non-empty exclude list is found, either in the system settings during
     * auto-detection or in the profile.
     */
    private ProxyBypassList bypassList = null;
    private boolean canFallback;
    private final SslConfig autoDetector;

    /**
     * Set to true only when auto-detection falls back to the WPAD script address.
     */
    private boolean usesWpad;

    private boolean debugEnabled = false;

    public int getProxyType() {
        return proxyType;
    }

    public HostPort getProxyServer() {
        return proxyServer;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getProxyScriptUrl() {
        return proxyScriptUrl;
    }

    public ProxyBypassList getBypassList() {
        return bypassList;
    }

    /**
     * Return the auto-detection client handler.
     */
    public SslConfig getAutoDetector() {
        return autoDetector;
    }

    /**
     * Return true iff the Auto proxy method is enabled.
     */
    public boolean isAutoDetectEnabled() {
        return autoDetector.isEnabled();
    }

    public boolean canFallback() {
        return canFallback;
    }

    public boolean isUsingWpad() {
        return usesWpad;
    }

    public ProxySettings(IcaProfileReader profile) {
        // debugEnabled must be set before readProxyType runs, because the readers check it before
        // printing their values.
        debugEnabled = profile.getBoolean("ProxyDebug", false);
        DebugLog.setEnabled(debugEnabled);

        // As well as returning the code, this fills the type-specific fields.
        proxyType = readProxyType(profile);

        autoDetector = new SslConfig(profile);
    }

    /**
     * readGeneralSettings runs for every type, including none, so the fallback flag and the
     * exclude list are always read. For Auto, a profile exclude list read afterwards replaces one
     * taken from the system settings.
     */
    private int readProxyType(IcaProfileReader profile) {
        int proxyType = parseProxyTypeCode(profile);

        switch (proxyType) {
        case FLAG_SOCKS_V4_AUTH:
        case FLAG_SOCKS_V4_ALT:
        case FLAG_SOCKS_V5_AUTH:
            proxyType &= ~FLAG_SIGN_BIT;
            // Types from the old keys read their server and credentials from the ICASOCKS* keys
            // instead of ProxyHost and ProxyUsername.
            readOldSocksSettings(profile);
            break;
        case PROXY_TYPE_SOCKS:
        case PROXY_TYPE_SOCKS_V4:
        case PROXY_TYPE_SOCKS_V5:
            readSocksSettings(profile);
            break;
        case PROXY_TYPE_SECURE:
            readHttpSettings(profile);
            break;
        case PROXY_TYPE_SCRIPT:
            readScriptSettings(profile);
            break;
        case PROXY_TYPE_AUTO:
            proxyType = readAutoDetectSettings();
            break;
        }

        readGeneralSettings(profile);

        return proxyType;
    }

    /**
     * Type names are matched ignoring case. A missing or unrecognised ProxyType falls through to
     * the old ICASOCKSProtocolVersion key, so "Direct", for example, behaves as if ProxyType were
     * absent.
     */
    private int parseProxyTypeCode(IcaProfileReader profile) {
        String type = profile.getString("ProxyType", null);

        if (type == null) {
            type = profile.getStringWithDefault("user", "WFClient", "ProxyType", null);
        }

        if (this.debugEnabled) {
            System.out.println("ProxyType read from the profile is " + type);
        }

        if (type != null) {
            if (type.equalsIgnoreCase("Auto")) {
                return PROXY_TYPE_AUTO;
            }
            if (type.equalsIgnoreCase("Socks")) {
                return PROXY_TYPE_SOCKS;
            }
            if (type.equalsIgnoreCase("SocksV4")) {
                return PROXY_TYPE_SOCKS_V4;
            }
            if (type.equalsIgnoreCase("SocksV5")) {
                return PROXY_TYPE_SOCKS_V5;
            }
            if (type.equalsIgnoreCase("Secure")) {
                return PROXY_TYPE_SECURE;
            }
            if (type.equalsIgnoreCase("Script")) {
                return PROXY_TYPE_SCRIPT;
            }
        }

        // ProxyType not set, as yet..
        int version = profile.getInt("ICASOCKSProtocolVersion", 10, SOCKS_VERSION_UNSET);
        if (version == SOCKS_VERSION_UNSET) {
            version = profile.getIntInSection("user", "WFClient", "ICASOCKSProtocolVersion", 10, SOCKS_VERSION_UNSET);
        }

        if (this.debugEnabled) {
            System.out.println("Socks Version = " + version);
        }

        // After the flag is cleared, 4 becomes SOCKS_V4 and 5 becomes SOCKS_V5; any other number,
        // such as 0, becomes plain SOCKS.
        switch (version) {
        case SOCKS_VERSION_NONE:
        case SOCKS_VERSION_UNSET:
            // No proxy or unknown proxy type -- don't use one
            return PROXY_TYPE_NONE;

        case 4:
            return FLAG_SOCKS_V4_ALT;

        case 5:
            return FLAG_SOCKS_V5_AUTH;

        default:
            return FLAG_SOCKS_V4_AUTH;
        }
    }

    /**
     * The credentials fall back to the user file only when null, while the host also falls back
     * when empty.
     */
    private void readOldSocksSettings(IcaProfileReader profile) {
        proxyUsername = profile.getString("ICASOCKSrfc1929UserName", null);
        if (proxyUsername == null) {
            proxyUsername = profile.getStringWithDefault("user", "WFClient", "ICASOCKSrfc1929UserName", null);
        }

        proxyPassword = profile.getString("ICASOCKSrfc1929Password", null);
        if (proxyPassword == null) {
            proxyPassword = profile.getStringWithDefault("user", "WFClient", "ICASOCKSrfc1929Password", null);
        }

        if (this.debugEnabled) {
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyUsername = " + proxyUsername);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyPassword = "
                + (proxyPassword == null ? null : "********"));
        }

        String host = profile.getString("ICASOCKSProxyHost", null);
        if (StringUtils.isEmpty(host)) {
            host = profile.getStringWithDefault("user", "WFClient", "ICASOCKSProxyHost", null);
        }

        int port;
        // The port is read only when there is a host: the current profile's value, else the user
        // file's, else 1080. With no host the port is simply 1080.
        if (!StringUtils.isEmpty(host)) {
            port = profile.getInt("ICASOCKSProxyPortNumber", 10, -1);
            if (port == -1) {
                port = profile.getIntInSection("user", "WFClient", "ICASOCKSProxyPortNumber", 10, 1080);
            }
        } else {
            port = 1080;
        }

        if (this.debugEnabled) {
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyHostname = " + host);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyPort = " + port);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyUsername = " + proxyUsername);
            System.out.println("readOldSOCKSSettings() >>>>>>  proxyPassword = "
                + (proxyPassword == null ? null : "********"));
        }

        proxyServer = new HostPort(host, port, false);
    }

    private void readSocksSettings(IcaProfileReader profile) {
        if (this.debugEnabled) {
            System.out.println("readSOCKSSettings() >>>>>>");
        }

        readProxyHost(profile, 1080);
        readProxyCredentials(profile);
    }

    private void readHttpSettings(IcaProfileReader profile) {
        if (this.debugEnabled) {
            System.out.println("readHTTPSettings() >>>>>>");
        }

        readProxyHost(profile, 80);
        readProxyCredentials(profile);
    }

    /**
     * No port key is read here: the caller's default, 1080 for the SOCKS types or 80 for Secure,
     * is passed to HostPort with the host. The host is "" rather than null when neither lookup
     * finds one.
     */
    private void readProxyHost(IcaProfileReader profile, int defaultPort) {
        String host = profile.getString("ProxyHost", null);
        if (StringUtils.isEmpty(host)) {
            host = profile.getStringWithDefault("user", "WFClient", "ProxyHost", "");
        }

        if (this.debugEnabled) {
            System.out.println("readProxyHost() >>>>>>  proxyHostname = " + host);
            System.out.println("readProxyHost() >>>>>>  proxyPort = " + defaultPort);
        }

        proxyServer = new HostPort(host, defaultPort);
    }

    /**
     * Unlike the host, these fall back only on null, so an empty value in the current profile is
     * kept.
     */
    private void readProxyCredentials(IcaProfileReader profile) {
        proxyUsername = profile.getString("ProxyUsername", null);
        if (proxyUsername == null) {
            proxyUsername = profile.getStringWithDefault("user", "WFClient", "ProxyUsername", null);
        }

        proxyPassword = profile.getString("ProxyPassword", null);
        if (proxyPassword == null) {
            proxyPassword = profile.getStringWithDefault("user", "WFClient", "ProxyPassword", null);
        }

        if (this.debugEnabled) {
            System.out.println("readProxyUsernamePassword() >>>>>>  proxyUsername = " + proxyUsername);
            System.out.println("readProxyUsernamePassword() >>>>>>  proxyPassword = "
                + (proxyPassword == null ? null : "********"));
        }
    }

    private void readGeneralSettings(IcaProfileReader profile) {
        // The user file's value, true by default, becomes the default for the current profile's
        // key, so the current profile wins whenever it sets the flag.
        canFallback = profile.getBooleanInSection("user", "WFClient", "ProxyAutoDetectFallback", true);
        canFallback = profile.getBoolean("ProxyAutoDetectFallback", canFallback);

        String bypassListText = profile.getString("ProxyExcludeList", null);
        if (bypassListText == null) {
            bypassListText = profile.getStringWithDefault("user", "WFClient", "ProxyExcludeList", null);
        }

        if (this.debugEnabled) {
            System.out.println("readGeneralProxySettings() >>>>>>  canFallback = " + canFallback);
            System.out.println("readGeneralProxySettings() >>>>>>  bypassList = " + bypassListText);
        }

        // An empty list leaves bypassList untouched, which keeps any list found during
        // auto-detection.
        if (!StringUtils.isEmpty(bypassListText)) {
            parseBypassList(bypassListText);
        }
    }

    /**
     * Only the address is read for this type; proxyServer stays null.
     */
    private void readScriptSettings(IcaProfileReader profile) {
        proxyScriptUrl = profile.getString("ProxyAutoConfigURL", null);
        if (StringUtils.isEmpty(proxyScriptUrl)) {
            proxyScriptUrl = profile.getStringWithDefault("user", "WFClient", "ProxyAutoConfigURL", null);
        }

        if (this.debugEnabled) {
            System.out.println("readScriptSettings() >>>>>>  proxyScriptURL = " + proxyScriptUrl);
        }
    }

    /**
     * Precedence: DIRECT when SunProxyDetector reports support; then none for a failed, missing or
     * direct system setting; then a PAC URL; then a SOCKS host; then an HTTPS host; then WPAD on
     * the Microsoft JVM; otherwise none. The profile's host and credential keys are not read on
     * this path.
     */
    private int readAutoDetectSettings() {
        if (SunProxyDetector.isSunProxySupported()) {
            return PROXY_TYPE_DIRECT;
        }

        // This is the applet package's ProxySettings, a different class from the one being built
        // here.
        com.pelvaro.client.Ui.applet.ProxySettings proxySettings = null;
        try {
            proxySettings = ProxyResolverRegistry.getProxyProperties();
        } catch(IOException ex) {
            // A failure to read the system settings is treated as no proxy instead of being thrown
            // from the constructor.
            return PROXY_TYPE_NONE;
        }

        if (proxySettings == null) {
            return PROXY_TYPE_NONE;
        }

        if (proxySettings.isDirect()) {
            return PROXY_TYPE_NONE;
        }

        //otherwise ...
        proxyScriptUrl = proxySettings.getAutoConfigUrl();
        // Returns before the exceptions list is parsed, so a PAC URL taken from the system comes
        // with no system bypass list.
        if (!StringUtils.isEmpty(proxyScriptUrl)) {
            return PROXY_TYPE_SCRIPT;
        }

        String bypassListText = proxySettings.getExceptions();
        if (!StringUtils.isEmpty(bypassListText)) {
            parseBypassList(bypassListText);
        }

        String socksProxyHost = proxySettings.getSocksProxyHost();
        if (!StringUtils.isEmpty(socksProxyHost)) {
            // Unlike the profile readers, this path uses the port given in the system settings.
            proxyServer = new HostPort(socksProxyHost, proxySettings.getSocksProxyPort(), false);

            // Any version other than 4 or 5 gives plain SOCKS.
            switch (proxySettings.getSocksVersion()) {
                case 4:
                    return PROXY_TYPE_SOCKS_V4;
                case 5:
                    return PROXY_TYPE_SOCKS_V5;
                default:
                    return PROXY_TYPE_SOCKS;
            }
        }

        String secureProxyHost = proxySettings.getHttpsProxyHost();
        if (!StringUtils.isEmpty(secureProxyHost)) {
            proxyServer = new HostPort(secureProxyHost, proxySettings.getHttpsProxyPort(), false);

            return PROXY_TYPE_SECURE;
        }

        // auto detection on the Microsoft JVM falls back to the WPAD script
        if (proxySettings.isAutoDetect() && PlatformInfo.isMicrosoftJvm()) {
            usesWpad = true;
            proxyScriptUrl = "http://wpad/wpad.dat";
            return PROXY_TYPE_SCRIPT;
        }

        return PROXY_TYPE_NONE;
    }

    /**
     * Replaces any earlier list, so the last non-empty text parsed wins.
     */
    private void parseBypassList(String bypassListText) {
        bypassList = new ProxyBypassList(bypassListText);
    }
}
