/*
 * Turns proxy settings and a target host into a ProxyChain. Its layers are successive hops, and
 * the array entries within a layer are alternatives tried from index 0 upward. buildProxyChain
 * picks the first hop's host and port, adds proxy layers chosen by the configured proxy type, then
 * appends an SSL layer when SSL is enabled. Type 5 goes through tryAutoConfig, which reads an INS
 * profile first and otherwise evaluates a PAC result string. Script fetches and proxy properties
 * are delegated to the first registered ProxyResolver, held in a static list shared by all
 * callers.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import com.pelvaro.client.StringUtils;
import com.pelvaro.client.Ui.applet.AppletException;
import com.pelvaro.client.icaprofile.IniReader;
import com.pelvaro.client.icaprofile.LightweightProfile;
import com.pelvaro.client.io.net.ip.proxy.HttpProxyConnector;
import com.pelvaro.client.io.net.ip.proxy.SocketProxy;
import com.pelvaro.client.io.net.ip.proxy.Socks4Proxy;
import com.pelvaro.client.io.net.ip.proxy.Socks5Proxy;
import com.pelvaro.client.io.net.ip.proxy.SslSocketProxy;

/**
 * Utility to choose the proxy to use to connect to a given server.
 */
public final class ProxyResolverRegistry {
    /**
     * Resolvers in registration order; only index 0 is ever consulted, and every access goes
     * through a synchronized method of this class.
     */
    private static Vector handlers = new Vector();
    private final static String HTTP_PREFIX = "http://";
    private final static String HTTPS_PREFIX = "https://";
    private static final String SOCKS_TYPE = "SOCKS";
    private static final String PROXY_TYPE = "PROXY";
    private static final String DIRECT_TYPE = "DIRECT";

    private final static String INS_SECTION = "INS";
    private final static String PROXY_SECTION = "Proxy";
    private final static String URL_KEY = "URL"; //$NON-NLS-1$

    private ProxyResolverRegistry()
    {
    }

    /**
     * Adds a callback handler to handle PAC script fetches.
     * @param handler the new handler
     */
    public static synchronized void register(ProxyResolver handler)
    {
        handlers.addElement(handler);
    }

    /**
     * Removes a callback handler. 
     * @param handler the handler to remove
     */
    public static synchronized void unregister(ProxyResolver handler)
    {
        handlers.removeElement(handler);
    }

    /**
     * Returns the earliest registered resolver still present, or null when none is; unregistering
     * it promotes the next one.
     */
    private static synchronized ProxyResolver currentHandler()
    {
        return (!handlers.isEmpty() ? (ProxyResolver)handlers.elementAt(0) : null);
    }

    /**
     * With no resolver this answers "undefined", which matches none of the PROXY, SOCKS or DIRECT
     * keywords, so runPacScript adds no layer.
     */
    static String fetchScript(String currentUrl, String host, String url, boolean fallback)
        throws IOException
    {
        ProxyResolver handler = currentHandler(); 
        return (handler != null ? handler.findProxyForUrl(currentUrl, host, url, fallback) : "undefined");
    }

    /**
     * Null when no resolver is registered; otherwise whatever the first resolver returns or
     * throws.
     */
    static com.pelvaro.client.Ui.applet.ProxySettings getProxyProperties() throws IOException
    {
        ProxyResolver handler = currentHandler(); 
        return (handler != null ? handler.getProxyProperties() : null);
    }

    /**
     * Builds a fresh chain for one connection; currentChain has not been called on it yet, so
     * callers may still add layers.
     */
    static ProxyChain buildProxyChain(ProxySettings config, String host,
            int port, ProxyCallback callback) throws IOException
    {
        ProxyDialogs dlg = new ProxyDialogs();
        ProxyChain chains = new ProxyChain();
        String proxyHost;
        int proxyPort;

        // When SSL is on, the first hop's target is the host and port stored in the SslConfig
        // rather than the server; e.g. SSL host "*" with port 443 and server "srv" gives srv:443.
        if (config.isAutoDetectEnabled()) {
            SslConfig acf = config.getAutoDetector();
            // This changes the shared SslConfig, so afterwards isAnyHost is false unless the
            // server host itself is "*".
            if (acf.getProxyHost().equals("*")) {
                acf.setProxyHost(host);
            }
            proxyHost = acf.getProxyHost();
            proxyPort = acf.getProxyPort();
        }
        else {
            proxyHost = host;
            proxyPort = port;
        }

        ProxyBypassList bypassList = config.getBypassList();

        // Type 5 skips the bypass check here; tryInsScript applies the profile's own override list
        // instead.
        if (config.getProxyType() == 5) {
            tryAutoConfig(chains, config, proxyHost, proxyPort, dlg);
        }
        else {
            // The bypass list is checked against "host:port" of the first hop, e.g. "srv:443"; on
            // a match no proxy layer is added, but the SSL layer below is still appended.
            if (bypassList != null &&
                    bypassList.matches(proxyHost + ":" + proxyPort)) {
                if (DebugLog.isEnabled()) {
                    System.out.println(
                        proxyHost + ":" + proxyPort +
                        " is in proxy bypass list, not adding proxy");
                }
            }
            else {
                // Cases 1 to 4 each add one layer of alternatives, tried in array order; any type
                // other than 1 to 6 adds no layer.
                switch (config.getProxyType()) {
                // SOCKS5 with credentials comes before SOCKS4 for the same server, so it is tried
                // first and SOCKS4 is used after the chain advances.
                case 1:
                    chains.addLayer( new SocketProxy[] {
                        new Socks5Proxy(config.getProxyServer(),
                            dlg, config.getProxyUsername(), config.getProxyPassword()),
                        new Socks4Proxy(config.getProxyServer()) } );
                    break;

                case 2:
                    chains.addLayer( new SocketProxy[] {
                        new Socks4Proxy(config.getProxyServer()) });
                    break;

                case 3:
                    chains.addLayer( new SocketProxy[] {
                        new Socks5Proxy(config.getProxyServer(),
                            dlg, config.getProxyUsername(), config.getProxyPassword()) });
                    break;

                case 4:
                    chains.addLayer( new SocketProxy[] {
                        new HttpProxyConnector(config.getProxyServer(),
                            dlg, config.getProxyUsername(), config.getProxyPassword()) });
                    break;

                // The chain itself is handed over, so that call decides which layers, if any, are
                // added.
                case 6:
                    SunProxyDetector.detectProxy(config, chains, dlg, proxyHost, proxyPort);
                    break;
                }
            }
        }

        if (config.isAutoDetectEnabled()) {
            SslConfig acf = config.getAutoDetector();
            acf.setCommonName(host);
            /* add ssl proxy */
            chains.addLayer( new SocketProxy[] {
                    new SslSocketProxy(acf, proxyHost, callback)});
        }

        return chains;
    }

    /**
     * The INS profile takes priority; the same URL is evaluated as a PAC script only when
     * tryInsScript returns false.
     */
    private static void tryAutoConfig(ProxyChain chains, ProxySettings config,
            String proxyHost, int proxyPort, ProxyDialogs dialog)
            throws IOException
    {
        if (!tryInsScript(config.getProxyScriptUrl(), config, chains,
                        proxyHost, proxyPort, dialog)) {
            runPacScript(config.getProxyScriptUrl(), config,
                    chains, proxyHost, proxyPort, dialog);
        }
    }

    /**
     * Fetches a PAC result for the given URL through the registered resolver and turns it into one
     * layer of alternatives, in result order.
     */
    private static void runPacScript(String pacUrl, ProxySettings config,
            ProxyChain chains, String proxyHost, int proxyPort, ProxyDialogs dialog)
            throws IOException
    {
        if (DebugLog.isEnabled()) {
            System.out.println("tryPACScript() >>>>>> trying pac script from '" + pacUrl + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        
        /* The base URL uses https when SSL is enabled. */
        String currentUrl = (config.isAutoDetectEnabled() ?
                HTTPS_PREFIX : HTTP_PREFIX) + proxyHost + "/"; //$NON-NLS-1$
        // Fallback is requested only when the settings both allow fallback and use WPAD.
        String pac = fetchScript(currentUrl,
                proxyHost,
                pacUrl,
                config.canFallback() && config.isUsingWpad());
        if (DebugLog.isEnabled()) {
            System.out.println("tryPACScript() >>>>>> got : " + pac); //$NON-NLS-1$
        }
        
        Vector proxies = new Vector();

        // parse the result
        StringTokenizer tok = new StringTokenizer(pac, ";"); //$NON-NLS-1$
        // The result is split on ';', e.g. "PROXY a:3128; SOCKS b; DIRECT" gives three options in
        // that order.
        while (tok.hasMoreTokens()) {
            String proxySpec = tok.nextToken();
            StringTokenizer st = new StringTokenizer(proxySpec, " \t"); //$NON-NLS-1$
            // The first word of an option is its keyword; matching is case-sensitive, so a
            // lower-case "proxy" is ignored.
            String proxyType = st.nextToken();
            if (DebugLog.isEnabled()) {
                System.out.println("tryPACScript() >>>>>> processing option: '" + proxySpec + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println("tryPACScript() >>>>>> protocol: '" + proxyType + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // The host:port word is parsed with -1 as the default, a marker that is replaced below
            // by a keyword-specific port; any later words are ignored.
            HostPort hostPort = null;
            if (st.countTokens() >= 1) {
                hostPort = new HostPort(st.nextToken(), -1);
            }

            if (proxyType.equals(PROXY_TYPE)) {
                if (hostPort != null) {
                    if (hostPort.port == -1) {
                        // Re-parses the bare host with 80 as the default, so "PROXY a" becomes
                        // a:80.
                        hostPort = new HostPort(hostPort.host, 80);
                    }
                    proxies.addElement( new HttpProxyConnector(
                        hostPort, dialog,
                        config.getProxyUsername(), config.getProxyPassword()) );
                }
            }
            else if (proxyType.equals(SOCKS_TYPE)) {
                // SOCKS without a port defaults to 1080 and adds two alternatives for the same
                // host, SOCKS5 then SOCKS4.
                if (hostPort != null) {
                    if (hostPort.port == -1) {
                        hostPort = new HostPort(hostPort.host, 1080);
                    }
                    proxies.addElement( new Socks5Proxy(hostPort, dialog,
                            config.getProxyUsername(), config.getProxyPassword()) );
                    proxies.addElement( new Socks4Proxy(hostPort) );
                }
            }
            else if (proxyType.equals(DIRECT_TYPE))
                proxies.addElement(null);
        }

        // DIRECT adds a null entry, so "PROXY a:3128; DIRECT" gives the layer [HTTP a:3128, null];
        // when no option was recognised, no layer is added.
        if (proxies.size() > 0) {
            SocketProxy[] px = new SocketProxy[proxies.size()];
            proxies.copyInto(px);

            chains.addLayer(px);
        }
    }

    /* return static proxy according to ins script */
    private static boolean tryInsScript(String insScriptUrl,
            ProxySettings config, ProxyChain chains,
            String proxyHost, int proxyPort, ProxyDialogs dlg)
            throws IOException {
        // InsProfileListener fills this fresh profile under the INS name, keyed by the INI
        // sections the entries came from.
        LightweightProfile profile = new LightweightProfile();

        if (DebugLog.isEnabled()) {
            System.out.println("tryINSScript() >>>>>> trying ins script from '"
                    + insScriptUrl + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        /* Load the ins script. */
        try {
            InputStream input = PacFetcher.openPacStream(insScriptUrl);
            IniReader reader = new IniReader(input);
            reader.parse(new InsProfileListener(profile));
        } catch (IOException e) {
            /* When fallback with WPAD is allowed, go on without a proxy. */
            if (config.canFallback() && config.isUsingWpad()) {
                // Returning true stops tryAutoConfig from reusing the same URL as a PAC script and
                // leaves the chain without a proxy layer.
                return true;
            }
            else {
                // Otherwise the failure becomes an AppletException with the URL as its message
                // argument and the IOException as its cause.
                throw new AppletException("INVALID_PAC_URL", e, //$NON-NLS-1$
                        new Object[] {insScriptUrl});
            }
        }

        /* Figure out the parameters. */
        String autoUrl = profile.getStringWithDefault(INS_SECTION, URL_KEY,
                "AutoConfigJSURL", null); //$NON-NLS-1$
        if (DebugLog.isEnabled()) {
            System.out.println("tryINSScript() >>>>>> AutoConfigJSURL = " //$NON-NLS-1$
                    + autoUrl);
        }
        // An AutoConfigJSURL entry in the URL section sends evaluation to that PAC script, and the
        // static proxy entries below are not read.
        if (!StringUtils.isEmpty(autoUrl)) {
            runPacScript(autoUrl, config, chains, proxyHost, proxyPort, dlg);
            return true;
        }

        /* Check the Proxy values. */
        boolean enabled = profile.getBooleanInSection(INS_SECTION,
                PROXY_SECTION, "Proxy_Enable", false); //$NON-NLS-1$
        if (DebugLog.isEnabled()) {
            System.out.println("tryINSScript() >>>>>> Proxy_Enable = " //$NON-NLS-1$
                    + enabled);
        }
        // When Proxy_Enable is absent or false the method returns false, so the original URL is
        // tried as a PAC script.
        if (enabled) {
            /* Check bypass list. */
            String bypassList = profile.getStringWithDefault(INS_SECTION,
                    PROXY_SECTION, "Proxy_Override", null); //$NON-NLS-1$
            if (DebugLog.isEnabled()) {
                System.out.println("tryINSScript() >>>>>> Proxy_Override = " //$NON-NLS-1$
                        + bypassList);
            }
            // A matching Proxy_Override means no proxy: true is returned with no layer added,
            // which also keeps PAC evaluation from running.
            if (!StringUtils.isEmpty(bypassList)) {
                ProxyBypassList matcher = new ProxyBypassList(
                        bypassList);
                if (matcher.matches(proxyHost + ":" //$NON-NLS-1$
                        + proxyPort)) {
                    return true;
                }
            }

            boolean sameProxy = profile.getBooleanInSection(INS_SECTION,
                    PROXY_SECTION, "Use_Same_Proxy", false); //$NON-NLS-1$
            if (DebugLog.isEnabled()) {
                System.out
                        .println("tryINSScript() >>>>>> Use_Same_Proxy = " //$NON-NLS-1$
                                + sameProxy);
            }
            // Use_Same_Proxy selects the HTTP proxy server entry alone, even when SOCKS or secure
            // entries also exist.
            if (sameProxy) {
                String proxyServer = profile.getStringWithDefault(
                        INS_SECTION, PROXY_SECTION, "HTTP_Proxy_Server", //$NON-NLS-1$
                        null);
                if (DebugLog.isEnabled()) {
                    System.out
                            .println("tryINSScript() >>>>>> HTTP_Proxy_Server = " //$NON-NLS-1$
                                    + proxyServer);
                }
                // HostPort parses the entry, so "p" becomes p:8080 and "p:3128" keeps 3128.
                chains.addLayer(new SocketProxy[] { new HttpProxyConnector(
                        new HostPort(proxyServer, 8080), dlg, config
                                .getProxyUsername(), config.getProxyPassword()) });
                return true;
            } else {
                /* Check SOCKs config. */
                String proxyServer = profile.getStringWithDefault(
                        INS_SECTION, PROXY_SECTION, "Socks_Proxy_Server", //$NON-NLS-1$
                        null);
                if (DebugLog.isEnabled()) {
                    System.out
                            .println("tryINSScript() >>>>>> Socks_Proxy_Server = " //$NON-NLS-1$
                                    + proxyServer);
                }
                // Otherwise a SOCKS server is preferred, giving SOCKS5 then SOCKS4 alternatives on
                // port 1080 unless the entry names a port.
                if (!StringUtils.isEmpty(proxyServer)) {
                    chains
                            .addLayer(new SocketProxy[] {
                                    new Socks5Proxy(new HostPort(proxyServer,
                                            1080), dlg, config
                                            .getProxyUsername(), config
                                            .getProxyPassword()),
                                    new Socks4Proxy(new HostPort(proxyServer,
                                            1080)) });
                    return true;
                }

                /* Check secure proxy config. */
                proxyServer = profile.getStringWithDefault(INS_SECTION,
                        PROXY_SECTION, "Secure_Proxy_Server", null); //$NON-NLS-1$
                if (DebugLog.isEnabled()) {
                    System.out
                            .println("tryINSScript() >>>>>> Secure_Proxy_Server = " //$NON-NLS-1$
                                    + proxyServer);
                }
                // The secure proxy server is used only when no SOCKS server is set, as an HTTP
                // proxy defaulting to port 8080.
                if (!StringUtils.isEmpty(proxyServer)) {
                    chains.addLayer(new SocketProxy[] { new HttpProxyConnector(
                            new HostPort(proxyServer, 8080), dlg, config
                                    .getProxyUsername(), config
                                    .getProxyPassword()) });
                    return true;
                }
            }
        }

        // Reached when proxying is disabled, or is enabled with no usable server entry; the caller
        // then treats the original URL as a PAC script.
        return false;
    }

}
