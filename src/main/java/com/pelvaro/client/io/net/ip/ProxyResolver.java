/*
 * Lets the host environment supply PAC lookup results and proxy settings to the registry.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;

import com.pelvaro.client.Ui.applet.ProxySettings;

public interface ProxyResolver {
    String findProxyForUrl(String currentUrl, String host, String url, boolean fallback)
        throws IOException;

    ProxySettings getProxyProperties() throws IOException;
}
