/*
 * Wraps an HttpBrowser behind the Browser interface. create builds the wrapped browser from
 * configured URLs, and connect resolves a farm and service through it into a BrowseResult. The
 * flag set by setAlternateAddress is read on every later connect and passed to resolve.
 */
package com.pelvaro.client.browse.http;

import com.pelvaro.client.browse.BrowseCredentials;
import com.pelvaro.client.browse.BrowseResult;
import com.pelvaro.client.browse.Browser;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.io.net.ip.NetworkLink;
import com.pelvaro.client.io.net.ip.NetworkMonitor;
import com.pelvaro.client.module.td.tcp.ResolvedAddress;

import java.io.IOException;

public final class HttpBrowser2 implements Browser {
  private HttpBrowser delegate = null;
  boolean secure = false;

  private HttpBrowser2(HttpBrowser httpBrowser) {
    delegate = httpBrowser;
  }

  public static HttpBrowser2 create(String[] configUrls, NetworkLink link,
      NetworkMonitor monitor) throws IOException {
    // A null or empty list is replaced by one entry holding the protocol name, so configUrls[0]
    // below always exists.
    if(configUrls == null || configUrls.length == 0)
        configUrls = new String[] { BrowserFactory.getProtocolName() };
    // A first entry of "!" returns null without opening any browser.
    if ("!".equals(configUrls[0])) {
      return null;
    }
    HttpBrowser browser = HttpBrowser.open(configUrls, link, monitor);
    if (browser == null) {
      return null;
    }
    return new HttpBrowser2(browser);
  }

  public BrowseResult connect(String farm, String service, BrowseCredentials creds)
      throws IOException {
    if(delegate == null) 
        return new BrowseResult(null);
    // With no credentials resolve gets a null AuthInfo; otherwise only the username and domain are
    // passed, and the password stays null.
    AuthInfo authInfo = (creds != null) ? new AuthInfo(creds) : null;
    ResolvedAddress conn = delegate.resolve(farm, secure, service, authInfo);
    return new BrowseResult(conn);
  }

  public void close() {
  }

  public void setAlternateAddress(boolean use) {
    this.secure = use;
  }

}
