/*
 * Static holder for a single ProxyAuthProvider that package code calls through.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Ui.applet.BrowserProxySettings;

import java.io.IOException;

public final class ProxyProviderRegistry
{
	private static ProxyAuthProvider provider = null;

	private ProxyProviderRegistry(){}

	public static void setProvider(ProxyAuthProvider authProvider)
	{
		provider = authProvider;
	}
	
	static String queryProxy( String host, String url, String type, boolean isHTTPS, boolean isRetry ) throws IOException
	{ 
		// With no provider set, the answer is the string "undefined".
		return provider == null ? "undefined" : provider.queryProxy(host, url, type, isHTTPS, isRetry );
	}
	
	static BrowserProxySettings fetchSettings() throws IOException
	{
		// Calls the provider directly, so setProvider must have been called first.
		return provider.fetchSettings();  
	}
}
