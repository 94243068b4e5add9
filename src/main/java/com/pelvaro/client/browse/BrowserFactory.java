/*
 * Chooses and starts a browser connection from an ICA profile. It reads BrowserProtocol, which
 * defaults to HTTPonTCP, and rejects any value other than UDP or HTTPonTCP. It then builds a
 * UdpBrowser from its own address list, or an HttpBrowser from the HttpBrowserAddress entries. It
 * sets the alternate-address flag on the connection and starts it.
 */
package com.pelvaro.client.browse;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.browse.http.HttpBrowser;
import com.pelvaro.client.browse.udp.UdpBrowser;
import com.pelvaro.client.icaprofile.IcaProfileHelper;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.net.ip.ProxyCallback;
import com.pelvaro.client.io.net.ip.ProxySettings;

import java.io.IOException;

public class BrowserFactory implements ConfigurableItem
{
    /**
     * Opens browser connection
     * @param icaProfile ICA profile
     * @param proxySettings Proxy Settings
     * @throws IOException
     * @return BrowserConnection
     */
    public static BrowserConnection openConnection(IcaProfileReader icaProfile, ProxySettings proxySettings) throws IOException
    {
        // Same as the three-argument form, with no proxy callback.
        return openConnection(icaProfile, proxySettings, null);
    }
    public static String[] readBrowserAddresses(IcaProfileReader icaProfile)
    {
        String browserAddress = "HttpBrowserAddress";
        // Lookup order: numbered values in the profile itself, then the user WFClient section,
        // then the global tcp/ip section. The first non-null result wins.
        String[] result = IcaProfileHelper.readNumberedValues(icaProfile, browserAddress, 15);
        if (result == null)
        {
            // Fall back to the user and global sections
            result = IcaProfileHelper.readIndexedValues(icaProfile, "user", "WFClient", browserAddress, 15);
            if (result == null)
            {
                result = IcaProfileHelper.readIndexedValues(icaProfile, "global", "tcp/ip", browserAddress, 15);
            }
        }
        return result;
    }
    /**
     * Opens browser connection
     * @param icaProfile ICA profile
     * @param proxySettings Proxy Settings
     * @param proxyCallback Proxy Callback
     * @throws IOException
     * @return BrowserConnection
     */
    public static BrowserConnection openConnection(IcaProfileReader icaProfile, ProxySettings proxySettings, ProxyCallback proxyCallback) throws IOException
    {
        String protocol = icaProfile.getString("BrowserProtocol", "HTTPonTCP");
        // The comparison ignores case, so "udp" also selects the UDP browser.
        boolean udp = protocol.equalsIgnoreCase("UDP");

        // Any other protocol name fails here, before any address is read.
        if (!udp && !protocol.equalsIgnoreCase("HTTPonTCP"))
        {
            throw new UnknownBrowsingProtocolException(protocol);
        }

        String[] browserAddresses = readBrowserAddresses(icaProfile);

        BrowserConnection conn = udp ? new UdpBrowser(UdpBrowser.getBrowserAddresses(icaProfile), proxySettings)
                : openConnection(browserAddresses, proxySettings, proxyCallback);

        if (conn != null)
        {
            // UseAlternateAddress in the profile takes precedence. When it is absent, the user
            // WFClient entry is used, and then false.
            conn.setUseAlternateAddress(icaProfile.getBoolean("UseAlternateAddress", icaProfile.getBooleanInSection("user", "WFClient", "UseAlternateAddress", false)));
            // start is called only after the flag is set and only on a non-null connection.
            conn.start();
        }

        return conn;
    }

    private static BrowserConnection openConnection(String[] browserAddresses, ProxySettings proxySettings, ProxyCallback proxyCallback) throws IOException
    {
        return openHttpConnection(browserAddresses, proxySettings, proxyCallback);
    }

    public static String getProtocolName()
    {
        return "ica";
    }

    private static BrowserConnection openHttpConnection(String[] browserAddresses, ProxySettings proxySettings, ProxyCallback proxyCallback) throws IOException
    {
        return HttpBrowser.create(browserAddresses, proxySettings, proxyCallback);
    }
}
