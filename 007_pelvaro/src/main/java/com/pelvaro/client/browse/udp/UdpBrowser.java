package com.pelvaro.client.browse.udp;

import com.pelvaro.client.SessionProfile;
import com.pelvaro.client.browse.Browser;
import com.pelvaro.client.browse.BrowserAddress;
import com.pelvaro.client.icaprofile.IcaProfile;

public class UdpBrowser implements Browser {

   MasterBrowser browser;

   public UdpBrowser(String[] browse2Servers, SessionProfile config) {
      this.browser = BrowserBase.createMasterBrowser(browse2Servers, config);
   }

   public String[] getServerAddresses(int maxCount, int flags) {
      String[] addresses = null;
      if (this.browser != null) {
         addresses = this.browser.listServers(maxCount, flags);
      }

      return addresses;
   }

   public BrowserAddress resolveAddress(String serverAddr, String serverName) {
      BrowserAddress result = null;
      if (this.browser != null) {
         result = new BrowserAddress(this.browser.resolveHost(serverAddr, serverName), "");
      }

      return result;
   }

   public void setUseAlternateAddress(boolean enabled) {
      BrowserBase.setUseV2Protocol(enabled);
   }

   public static String[] getBrowserAddresses(IcaProfile config) {
      return BrowserBase.getBrowserAddresses(config);
   }

   public void refresh() {
      if (this.browser != null) {
         this.browser.close();
      }

   }
}
