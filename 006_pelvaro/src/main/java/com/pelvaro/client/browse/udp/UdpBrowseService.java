/*
 * Adapts UDP master browser discovery to the Browser interface: the constructor runs discovery
 * once over the given networks, and each browse call asks the master that was found to resolve the
 * published name.
 */
package com.pelvaro.client.browse.udp;

import com.pelvaro.client.browse.BrowseRequest;
import com.pelvaro.client.browse.BrowseResult;
import com.pelvaro.client.browse.Browser;
import com.pelvaro.client.browse.HostEntry;
import com.pelvaro.client.io.net.ip.ProxyConfiguration;

/**
 * Resolves a host name through the master browser into the actual host.
 */
public class UdpBrowseService implements Browser {

  MasterBrowser browser;

  public UdpBrowseService(String[] networks, ProxyConfiguration socketSettings) {
    browser = UdpBrowser.browse(networks, socketSettings);
  }

  // interface Browser
  public BrowseResult browse(String masterBrowser, String published, BrowseRequest callback) {
    HostEntry address = null;
    // Without a discovered master, the result wraps a null entry.
    if (browser != null) {
      address = new HostEntry(browser.resolveMaster(masterBrowser, published), "");
    }
    return new BrowseResult(address);
  }

  public void setExtendedQuery(boolean b) {
    // The flag is static, so it changes the queries of every browser instance.
    UdpBrowser.setExtendedQuery(b);
  }

  public void close() {
    if (browser != null) {
      browser.close();
    }
  }
}
