package com.pelvaro.client.browse.http;

import com.pelvaro.client.ConfigurableItem;
import com.pelvaro.client.browse.BrowseOptions;
import com.pelvaro.client.browse.BrowseResult;
import com.pelvaro.client.browse.BrowserConnection;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.browse.HostPortPair;
import com.pelvaro.client.io.net.ip.ProxyCallback;
import com.pelvaro.client.io.net.ip.ProxySettings;

import java.io.IOException;

/**
 * JVM-client version of the WinStation Browser. This browser uses the "NFuse
 * XML" protocol via an HTTP republish server.
 * 
 */
public class HttpBrowser implements BrowserConnection, ConfigurableItem {
    /**
     * Connection used for talking to the browser.
     */
    private HttpBrowserSession session = null;

    /**
     * If set to <code>true</code>, the alternate IP address will be preferred
     * for connecting to the server.
     */
    boolean useCache = false;

    /**
     * Create a WinStationBrowser. This factory method attempts to location a
     * server-browser and open a connection. Unless the browse action is
     * disabled, this is a legitimate way for exceptions to be thrown when the
     * attempt fails.
     * 
     * @param addresses server addresses for new browser connection or null to
     * try the default connection
     * @param networkConfig network configuration for connecting
     * @param cb address resolution callback
     * @return a new browser or null if it was disabled
     * @throws IOException if the browser could not be connected
     */
    public static HttpBrowser create(String addresses[],
            ProxySettings networkConfig, ProxyCallback cb) throws IOException {

        // A null or empty list falls back to one address taken from
        // BrowserFactory.getProtocolName().
        if (addresses == null || addresses.length == 0)
            addresses = new String[] { BrowserFactory.getProtocolName() };

        // A first address of "!" disables browsing, and create returns null without trying to
        // connect.
        if ("!".equals(addresses[0]))
            return null;

        HttpBrowserSession session = HttpBrowserSession.connect(
                addresses, networkConfig, cb);
        // connect returns null when no address was usable and none failed with an exception, and
        // that null is passed on to the caller.
        if (session == null)
            return null;

        return new HttpBrowser(session);
    }

    /**
     * Private constructor.
     * 
     * @param session connected session
     */
    private HttpBrowser(HttpBrowserSession session) {
        this.session = session;
    }

    /**
     * See com.pelvaro.client.browse.BrowserConnection.openSession
     */
    public BrowseResult openSession(String applicationName, String userName,
            BrowseOptions request) throws IOException {

        // Without a session the result carries a null host pair instead of throwing.
        if (session == null)
            return new BrowseResult(null);

        // get the host and domain info from the request
        BrowseTarget target = null;
        if (request != null)
            target = new BrowseTarget(request);

        // get a connection to the desired host
        HostPortPair browserInfo = session.query(applicationName, useCache,
                userName, target);
        return new BrowseResult(browserInfo);
    }

    /**
     * Nothing to start for the HTTP browser.
     */
    public void start() {
    }

    /**
     * See com.pelvaro.client.browse.BrowserConnection.setUseAlternateAddress
     */
    public void setUseAlternateAddress(boolean use) {
        useCache = use;
    }
}
