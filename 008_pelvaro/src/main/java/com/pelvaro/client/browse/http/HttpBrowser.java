/*
 * Provides an HTTP browse session. create picks the addresses and falls back to the factory
 * default, and the constructor builds a locator that connects right away. enumerate maps a data
 * type and an enumeration bit mask onto one of three locator queries. browse resolves a name with
 * a context built from the settings. Both return an empty result when no locator is held, and
 * enumerate also does so when a query fails with an I/O error.
 */
package com.pelvaro.client.browse.http;

import com.pelvaro.client.ClientSettingKeys;
import com.pelvaro.client.Environment;
import com.pelvaro.client.Platform;
import com.pelvaro.client.browse.BrowseResult;
import com.pelvaro.client.browse.BrowseSession;
import com.pelvaro.client.browse.BrowseSettings;
import com.pelvaro.client.browse.BrowserFactory;
import com.pelvaro.client.browse.EnumerationResult;
import com.pelvaro.client.browse.ResolutionResult;
import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.icaprofile.IcaProfileUtils;
import com.pelvaro.client.io.net.ip.ProxyContext;
import com.pelvaro.client.io.net.ip.ProxyListener;

import java.io.IOException;

public class HttpBrowser implements BrowseSession, ClientSettingKeys {
  private ProxyListener connection = null;
  private NFuseServerLocator locator = null;
  boolean useCachedAddress = false;

  private HttpBrowser(String[] httpBrowserAddresses, ProxyContext factory, ProxyListener listener)
          throws IOException {
    // locate throws IOException when no address connects, so create passes that on and no instance
    // is built.
    locator = NFuseServerLocator.locate(httpBrowserAddresses, factory, listener);
  }

  public static HttpBrowser create(String[] httpBrowserAddresses, ProxyContext factory, ProxyListener listener)
          throws IOException {
    if (httpBrowserAddresses == null || httpBrowserAddresses.length == 0) {
      // A null or empty list becomes a single default entry, so the check on element zero below
      // always has an element.
      httpBrowserAddresses = new String[] { BrowserFactory.getDefaultAddress() };
    }

    // Special address "!" is for disabling browsing for the session
    if ("!".equals(httpBrowserAddresses[0])) {
      // Only the first entry is checked for the marker, and the caller gets null instead of a
      // session.
      return null;
    }
    return new HttpBrowser(httpBrowserAddresses, factory, listener);
  }

  public EnumerationResult enumerate(int type, int dataType) {

    if(locator == null) {
        return new EnumerationResult(null);
    }

    try {

      switch (dataType) {
      case 13: // DATATYPE_NEIGHBORHOODS
        // every enumeration type passes this check
        if ((type & 0) == 0) {
          if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
            netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
          }
          // This data type returns the locator's alternate server list, not the neighborhood list.
          return new EnumerationResult(locator.getAltServerAddresses());
        }
        throw new IllegalArgumentException("DATATYPE_NEIGHBORHOODS with enum:" + type + " is not supported");

      case 2: // DATATYPE_SERVER_ADDRESS
        // Both bits 1 and 32 must be set, so type 33 or 35 gives server addresses. Type 1 falls
        // through to the next check and gives neighborhood addresses.
        if ((type & 33) == 33) {
          if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
            netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
          }
          return new EnumerationResult(locator.getServerAddresses());
        }
        if ((type & 1) == 1) {
          if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
            netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
          }
          return new EnumerationResult(locator.getNeighborhoodAddresses());
        }
        throw new IllegalArgumentException("DATATYPE_SERVER_ADDRESS with enum:" + type + " is not supported");

      case 11: // DATATYPE_SERVER_ALTADDRESS
        throw new IllegalArgumentException("DATATYPE_SERVER_ALTADDRESS is invalid for HTTP browsing");
      }
      // Any data type other than 13, 2 or 11 ends here. This exception, like those above, is not
      // caught by the IOException handler and reaches the caller.
      throw new IllegalArgumentException("DataType:" + dataType + " is not supported for " +
              "any enumeration request (requested enum:" + type + ")");

    } catch (IOException ex) {
      // A failed query gives the same empty result as a missing locator.
      return new EnumerationResult(null);
    }
  }

  public ResolutionResult browse(String type, String searchId, BrowseSettings settings) {
    if(locator == null) {
        return new ResolutionResult(null);
    }
    BrowseResult result = null;


    try {
      if (Platform.needsLegacyWorkaround() && !Environment.hasPrivileges()) {
        netscape.security.PrivilegeManager.enablePrivilege("UniversalConnect");
      }
      HttpBrowseContext context = null;
      if (settings != null) {
        // Without settings, a null context is passed on to the resolve query.
        context = new HttpBrowseContext(settings);
      }
      // The flag goes in as the locator's serverSearch argument and searchId as the client name. A
      // null searchId is replaced by the local host name.
      result = locator.resolveAddress(type, useCachedAddress, searchId, context);
    } catch (java.io.IOException e) {
      System.err.println("HTTP Browsing failure: " + e.toString());
    }

    // The result is null when the lookup reports an error or I/O fails. A failure is only printed
    // to standard error.
    return new ResolutionResult(result);
  }

  public void close() {
  }

  /**
   * This affects only later browse calls.
   */
  public void setUseCachedAddress(boolean useCachedAddress) {
    this.useCachedAddress = useCachedAddress;
  }

  // Utility method to read HttpBrowserAddress values from the specified profile
  // will return null if no addresses
  public static String[] getHttpBrowserAddresses(IcaProfile profile) {
    // Reads up to 15 entries. The numbered values are tried first, then the user WFClient section,
    // then the global TCP/IP section, and the first non-null list wins.
    String[] addresses = IcaProfileUtils.readNumberedValues(profile, "HttpBrowserAddress", 15);

    if (addresses == null) {
      addresses = IcaProfileUtils.readIndexedStrings(profile, "user", "WFClient", "HttpBrowserAddress", 15);
    }
    if (addresses == null) {
      addresses = IcaProfileUtils.readIndexedStrings(profile, "global", "TCP/IP", "HttpBrowserAddress", 15);
    }
    return addresses;
  }

}
