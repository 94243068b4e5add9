/*
 * Pluggable source of proxy answers for a host and URL, and of browser proxy settings; both may
 * throw IOException.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Ui.applet.BrowserProxySettings;

import java.io.IOException;

public interface ProxyAuthProvider
{
	String queryProxy(String host, String url, String type, boolean isHTTPS, boolean isRetry) throws IOException;

	BrowserProxySettings fetchSettings() throws IOException;
}
