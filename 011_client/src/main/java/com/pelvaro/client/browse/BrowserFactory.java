package com.pelvaro.client.browse;

import com.pelvaro.client.browse.http.HttpBrowserAdapter;
import com.pelvaro.client.icaprofile.IcaModuleChecker;
import com.pelvaro.client.icaprofile.ProfileSettings;
import com.pelvaro.client.io.net.ip.NetworkLink;
import com.pelvaro.client.io.net.ip.NetworkMonitor;
import com.pelvaro.client.module.td.tcp.ResolvedAddress;

import java.io.IOException;

/**
 * Factory to obtain {@link Browser} instances.
 *
 */
public class BrowserFactory {

    /**
     * Get the browser addresses present in the given profile.
     * @param profile ICA profile to lookup addresses for.
     * @return The browser addresses.
     */
    public static String[] getBrowserAddresses(ProfileSettings profile) {
        final String HTTP_BROWSER_ADDRESS = "HttpBrowserAddress";

        // Lookup order is the profile's own key, then the user WFClient section, then the global
        // tcp/ip section. The first non-null list wins.
        String[] addresses =
                IcaModuleChecker.getStringList(profile, HTTP_BROWSER_ADDRESS, 15);

        if (addresses == null) {
            addresses =
                    IcaModuleChecker.getStringList(profile, "user", "WFClient",
                            HTTP_BROWSER_ADDRESS, 15);
        }
        if (addresses == null) {
            addresses =
                    IcaModuleChecker.getStringList(profile, "global", "tcp/ip",
                            HTTP_BROWSER_ADDRESS, 15);
        }
        // This is null when none of the three sections has the key, and HttpBrowser.open rejects a
        // null list with IllegalArgumentException.
        return addresses;
    }

    /**
     * Factory method used to create a {@link Browser} using the information
     * in a given ICA profile.
     * @param profile ICA profile to use.
     * @return The created browser object.
     */
    public static Browser createBrowser(
        ProfileSettings profile,
        NetworkLink link,
        NetworkMonitor monitor)
    throws IOException
    {
        String protocol =
            profile.getString(
                "BrowserProtocol",
                "HTTPonTCP");

        // Only HTTPonTCP is accepted, compared case-insensitively. A profile without the key gets
        // it as the default.
        if (!protocol.equalsIgnoreCase("HTTPonTCP")) {
            throw new UnknownBrowserProtocolException(protocol);
        }

        Browser browser =
            createBrowserFor(
                getBrowserAddresses(profile),
                link,
                monitor);

        // The browser may be null when nothing was opened; the alternate-address setting is then
        // skipped.
        if (browser != null) {
            // The profile's own UseAlternateAddress wins, then the user WFClient value, and false
            // if neither is set.
            boolean useAlternateAddress =
                profile.getBoolean(
                    "UseAlternateAddress",
                    profile.getBoolean(
                        "user",
                        "WFClient",
                        "UseAlternateAddress",
                        false));

            browser.setAlternateAddress(useAlternateAddress);
        }

        return browser;
    }

    private static Browser createBrowserFor(
        String[] browserAddresses,
        NetworkLink link,
        NetworkMonitor monitor)
    throws IOException
    {
        return createHttpBrowser(browserAddresses, link, monitor);
    }

    public static String getProtocolName()
    {
        return"ica";
    }

    private static Browser createHttpBrowser(
        String[] browserAddresses,
        NetworkLink link,
        NetworkMonitor monitor)
    throws IOException
    {
        return HttpBrowserAdapter.open(browserAddresses, link, monitor);
    }

    /**
     * Look for an ICA browser in the given ICA profile settings. If one is
     * found try resolving the requested name to an ICA address. If
     * unsuccessful return the unresolved name.
     * @param serverName Name of the server (before resolving)
     * @param profile ICA profile to use.
     * @return A resolved address, or the unresolved name if no browser
     *          resolved it.
     */
    public static ResolvedAddress resolveName(final String serverName, ProfileSettings profile,
                                NetworkLink link, NetworkMonitor monitor) throws IOException {
        String clientName = IcaModuleChecker.getClientName(profile);
        BrowseCredentials credentials = BrowseCredentials.fromProfile(profile);

        // The close in finally releases the connection both after a successful lookup and after a
        // thrown error.
        com.pelvaro.client.browse.Browser browser = BrowserFactory.createBrowser(profile,link,monitor);
        if (browser != null) {
            try {
                ResolvedAddress r =
                        browser.connect(serverName, clientName, credentials).getResult();
                if (r != null)
                    return r;
            }
            finally {
                browser.close();
            }
        }
        // Falls back to the unresolved name with an empty relay address and no CGP address, so a
        // normal return is never null.
        return new ResolvedAddress(serverName, "", null);
    }
}
