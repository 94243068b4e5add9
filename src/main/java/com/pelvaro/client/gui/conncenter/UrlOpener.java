/*
 * Shows a URL string in a new browser window through the applet's context, and skips the call
 * entirely when PlatformInfo.isMacOsAndClient is true.
 */
package com.pelvaro.client.gui.conncenter;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.UrlLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Opens URLs in a new browser window through the applet context.
 */
class UrlOpener implements UrlLoader {

  private final SessionCenter sessionCenter;

  UrlOpener(final SessionCenter sessionCenter) throws MalformedURLException {
    this.sessionCenter = sessionCenter;
  }

  public void loadUrl(final String folderURL) throws IOException {
    try {
      if (PlatformInfo.isMacOsAndClient() == false) {
        URL url = null;
        url = new URL(folderURL);
        this.sessionCenter.connectionCenter.getAppletContext()
            .showDocument(url, "_blank");
      }
    }
    // report an invalid URL as MalformedURLException
    catch (final IllegalArgumentException mue) {
      // Wrapping keeps callers to the declared IOException type; a bad URL string already throws
      // MalformedURLException from the constructor, and that exception passes through unchanged.
      throw new MalformedURLException(mue.toString());
    }
  }
}
