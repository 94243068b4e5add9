/*
 * Reads browser proxy settings from the registry into a new ProxySettings object.
 * getProxyProperties checks, in order, an auto-config URL, the auto-detect byte and the manual
 * ProxyServer list, and returns at the first that applies. parseProxyEntry writes into the static
 * proxyProperties, so it only works after getProxyProperties has created that object.
 */
package com.pelvaro.client.Ui.applet;

import com.pelvaro.client.StringUtils;
import com.ms.lang.RegKey;
import com.ms.lang.RegKeyException;

import java.io.IOException;
import java.util.StringTokenizer;

public class ProxyRegistryReader
{
    /**
     * Replaced at the start of every getProxyProperties call; parseProxyEntry fills it in.
     */
    private static ProxySettings proxyProperties = null;
    private static final String INTERNET_SETTINGS_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    private static final String CONNECTIONS_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections";
    private static final String PROXY_ENABLE = "ProxyEnable";
    private static final String PROXY_SERVER = "ProxyServer";
    private static final String PROXY_OVERRIDE = "ProxyOverride";
    private static final String AUTO_CONFIG_URL = "AutoConfigURL";
    private static final String DEFAULT_CONNECTION = "DefaultConnectionSettings";
    private static final String SOCKS_SCHEME = "socks";
    private static final String HTTPS_SCHEME = "https";

    public static ProxySettings getProxyProperties() throws IOException
    {
        proxyProperties = new ProxySettings();

        boolean useProxyServer = true;
        RegKey settings = new RegKey(RegKey.getRootKey(3), INTERNET_SETTINGS_PATH, 1);

        // A ProxyEnable value that cannot be read counts as disabled, the same as zero.
        try
        {
            if (settings.getIntValue(PROXY_ENABLE) == 0)
                useProxyServer = false;
        }
        catch (RegKeyException e)
        {
            useProxyServer = false;
        }

        //check for autoproxy
        try
        {
            String autoConfigFile = settings.getStringValue(AUTO_CONFIG_URL);
            // A non-empty auto-config URL overrides every other setting and ends the lookup.
            if (!StringUtils.isEmpty(autoConfigFile))
            {
                proxyProperties.setAutoConfigUrl(autoConfigFile);
                return proxyProperties;
            }
        }
        catch (RegKeyException e)
        {}

        {
            // The auto-detect byte is read when AutoConfigURL cannot be read or is empty.
            try
            {
                RegKey path = new RegKey(RegKey.getRootKey(3), CONNECTIONS_PATH, 1);
                byte[] field = path.getBinaryValue(DEFAULT_CONNECTION);
                byte detectProxyBit = field[8];
                byte detected = 9;

                // Auto-detection is reported only when the proxy is disabled and the byte at index
                // 8 of the DefaultConnectionSettings value equals 9; otherwise the lookup falls
                // through.
                if (!useProxyServer && detectProxyBit == detected)
                {
                    proxyProperties.setAutoDetect(true);
                    return proxyProperties;
                }
            }
            catch (RegKeyException e2)
            {}
        }

        if (useProxyServer)
        {
            String proxyUrls = settings.getStringValue(PROXY_SERVER);
            // Entries are split on semicolons, so "socks=s:1080;https=p:8080" gives two entries
            // for parseProxyEntry.
            StringTokenizer st = new StringTokenizer(proxyUrls, ";");

            while (st.hasMoreTokens())
            {
                String proxyUrl = st.nextToken();
                parseProxyEntry(proxyUrl);
            }

            try
            {
                String exceptions = settings.getStringValue(PROXY_OVERRIDE);
                // The bypass list is stored as the raw string; if it is missing or empty, no
                // exceptions are set.
                if (!StringUtils.isEmpty(exceptions))
                    proxyProperties.setExceptions(exceptions);
            }
            catch (RegKeyException e3) {}
        }

        else
        {
            // Reached only when the proxy is disabled and neither auto-config nor auto-detect
            // applied.
            proxyProperties.useDirectConnection();
        }

        return proxyProperties;
    }

    private static void parseProxyEntry(String proxyEntry)
    {
        int scheme_end = proxyEntry.indexOf("=");
        String scheme;
        String temp;
        // An entry with no '=' is treated as https, so "p:8080" sets the https proxy.
        if (scheme_end < 0)
        {
            scheme = HTTPS_SCHEME;
            temp = proxyEntry;
        }
        else
        {
            scheme = proxyEntry.substring(0, scheme_end);
            temp = proxyEntry.substring(scheme_end+1);
        }

        String lowerCase = temp.toLowerCase();
        if (lowerCase.startsWith("http:"))
        {
            String argument = lowerCase.substring(5);
            if (argument.startsWith("//") || argument.startsWith("\\\\"))
                temp = argument.substring(2);
        }
        else if (lowerCase.startsWith("https:"))
        {
            String argument = lowerCase.substring(6);
            if (argument.startsWith("//") || argument.startsWith("\\\\"))
                temp = argument.substring(2);
        }

        String address;
        String port;
        // The last colon splits off the port, e.g. "px:81" gives address "px" and port "81"; with
        // no colon, or one at index 0, the port is empty.
        int port_start = temp.lastIndexOf(":");
        if (port_start > 0)
        {
            address = temp.substring(0, port_start);
            port = temp.substring(port_start+1);
        }
        else
        {
            address = temp;
            port = "";
        }

        // Schemes are compared case-sensitively, and entries for any scheme other than socks or
        // https, such as http, are ignored.
        if (scheme.equals(SOCKS_SCHEME))
        {
            proxyProperties.setSocksProxyHost(address);
            proxyProperties.setSocksProxyPort(port);
        }
        else if (scheme.equals(HTTPS_SCHEME))
        {
            proxyProperties.setHttpsProxyHost(address);
            proxyProperties.setHttpsProxyPort(port);
        }
    }
}
