/*
 * Holds a semicolon-separated list of proxy entries produced by PAC evaluation and hands them out
 * one at a time, recording each entry's kind from its PROXY, SOCKS or DIRECT prefix. The profile
 * constructor also reads whether a DIRECT fallback is allowed and the exclude list, with a
 * per-connection value overriding the user WFClient entry. setProxyList restarts iteration;
 * nextProxy is then called until it returns null.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.IcaClientSettingKeys;
import com.pelvaro.client.ProxyUtils;
import com.pelvaro.client.icaprofile.IcaProfile;

import java.util.StringTokenizer;

/**
 * Maintains list of proxies to contact for a proxy configuration in PROXY,SOCKS4|5, or DIRECT format
 * as a result of evaluating PAC URLs.
 *
 */
public class PacProxyList implements IcaClientSettingKeys
{

	/**
	 * Position of the next entry to return.
	 */
	private int index = 0;
	/**
	 * Entries not yet returned; set to -1 once nextProxy runs past the end or is called with no
	 * list.
	 */
	private int remaining;
	private String[] tokens;
	/**
	 * 0 until an entry with a known prefix is read, and reset to 0 when the list runs out.
	 */
	private int proxyType = 0;
	private ProxyExcludeRules excludeRules;
	private String excludeList;
	private boolean fallbackEnabled = false; // DIRECT proxy fallback permitted?
	private boolean bypassProxy = false;

	public static final int TYPE_SOCKS = 1;

	public static final int TYPE_PROXY = 2;

	public static final int TYPE_DIRECT = 3;

	public static final String PROXY_PREFIX = "PROXY";

	public static final String SOCKS_PREFIX = "SOCKS";

	public static final String DIRECT_PREFIX = "DIRECT";

	public PacProxyList()
	{
		excludeList = null;
	}

	public PacProxyList(IcaProfile profile)
	{
		if (profile == null) {
			return;
		}
		// The user-level value is read first and passed as the default of the per-connection
		// lookup, so a connection value wins when present.
		fallbackEnabled = profile // get default.
		.getBoolean("user", "WFClient", "ProxyAutoDetectFallback", false);
		fallbackEnabled = profile
		.getBoolean("ProxyAutoDetectFallback", fallbackEnabled);
		loadExcludeList(profile);
	}

	private void loadExcludeList(IcaProfile profile)
	{
		excludeList = profile.getValue("ProxyExcludeList", null);
		if (excludeList == null) {
			excludeList = profile.getEntry("user", "WFClient", "ProxyExcludeList", null);
		}
		// Rules are only built for non-empty text; otherwise getExcludeRules returns null until
		// setExcludeRules is called.
		if (!ProxyUtils.isEmpty(excludeList)) {
			excludeRules = new ProxyExcludeRules(excludeList);
		}
	}

	public void setExcludeRules(String rulesText)
	{
		excludeRules = new ProxyExcludeRules(rulesText);
	}

	public ProxyExcludeRules getExcludeRules()
	{
		return excludeRules;
	}

	public void setProxyList(String aList)
	{
		index = 0;
		// StringTokenizer drops empty tokens, so "PROXY a:80;;DIRECT" yields two entries and
		// remaining is 2.
		StringTokenizer st = new StringTokenizer(aList, ";");
		remaining = st.countTokens();
		tokens = new String[remaining];
		int i = 0;
		while (st.hasMoreTokens())
		{
			tokens[i] = st.nextToken().trim();
			i++;
		}
	}

	public String nextProxy()
	{
		String proxy = null;
		// Example: "PROXY a:8080; DIRECT" returns "PROXY a:8080" (type 2, remaining 1), then
		// "DIRECT" (type 3, remaining 0), then null with remaining -1.
		if (tokens == null || remaining == 0)
		{
			index = 0;
			proxyType = 0;
			remaining = -1;
			return proxy;
		}
		proxy = tokens[index].trim();
		// Matching is case-sensitive and by prefix, so "SOCKS5 h:1080" counts as SOCKS. An entry
		// with none of the prefixes leaves proxyType unchanged.
		if (proxy.startsWith(PROXY_PREFIX)) {
			proxyType = TYPE_PROXY;
		}
		else if (proxy.startsWith(SOCKS_PREFIX)) {
			proxyType = TYPE_SOCKS;
		}
		else if (proxy.startsWith(DIRECT_PREFIX)) {
			proxyType = TYPE_DIRECT;
		}
		index++;
		remaining--;
		return proxy;
	}

	public int remainingCount()
	{
		return remaining;
	}

	public int getProxyType()
	{
		return proxyType;
	}

	public void setProxyType(int type)
	{
		proxyType = type;
	}

	public boolean isFallback()
	{
		return fallbackEnabled;
	}

	public void setBypassProxy(boolean bypassProxy)
	{
		this.bypassProxy = bypassProxy;
	}

	public boolean isBypassProxy()
	{
		return bypassProxy;
	}

}
