/*
 * Adapts the UDP master-browser search to BrowserConnection: the constructor locates a master
 * browser, and the other calls delegate to it or to BrowserBase statics. When none was found,
 * getServerAddresses returns null and openSession wraps a null pair.
 */
package com.pelvaro.client.browse.udp;

import com.pelvaro.client.browse.BrowseOptions;
import com.pelvaro.client.browse.BrowseResult;
import com.pelvaro.client.browse.BrowserConnection;
import com.pelvaro.client.browse.HostPortPair;
import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.io.net.ip.ProxySettings;

public class UdpBrowser implements BrowserConnection {

   MasterBrowser browser;

   public UdpBrowser(String[] browse2Servers, ProxySettings config) {
      // Null when no socket could be opened or no master answered.
      this.browser = BrowserBase.createMasterBrowser(browse2Servers, config);
   }

   public String[] getServerAddresses(int maxCount, int flags) {
      String[] addresses = null;
      if (this.browser != null) {
         // The two values go in as protocol version and encryption level.
         addresses = this.browser.listServers(maxCount, flags);
      }

      return addresses;
   }

   public BrowseResult openSession(String serverAddr, String serverName, BrowseOptions options) {
      HostPortPair result = null;
      if (this.browser != null) {
         // resolveHost returns serverAddr itself when the master gives no usable answer; the port
         // part is left empty.
         result = new HostPortPair(this.browser.resolveHost(serverAddr, serverName), "");
      }

      return new BrowseResult(result);
   }

   public void setUseAlternateAddress(boolean enabled) {
      // Static flag, so it changes the protocol for every browser in the JVM.
      BrowserBase.setUseV2Protocol(enabled);
   }

   public static String[] getBrowserAddresses(IcaProfileReader config) {
      return BrowserBase.getBrowserAddresses(config);
   }

   /**
    * Closes the master's socket; a later query through the browser opens a new one through
    * getSocket.
    */
   public void start() {
      if (this.browser != null) {
         this.browser.close();
      }

   }
}
