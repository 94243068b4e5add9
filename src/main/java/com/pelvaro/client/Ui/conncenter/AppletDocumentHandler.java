/*
 * Opens a session's URL by asking the Connection Center applet's context to show it in a new
 * browser window, and does nothing when PlatformInfo.isMacOsAndClient() is true.
 */
package com.pelvaro.client.Ui.conncenter;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.UrlLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

class AppletDocumentHandler implements UrlLoader
{
    private final ConnectionCenterController controller;

    AppletDocumentHandler(ConnectionCenterController caller) throws MalformedURLException
    {
        controller = caller;
    }

    public void loadUrl(String url) throws IOException
    {
        try
        {
            if (!PlatformInfo.isMacOsAndClient())
                controller.connectionCenter.getAppletContext().showDocument(new URL(url), "_blank");
        }
        catch (IllegalArgumentException illegalArgumentException)
        {
            // Rethrown as MalformedURLException so callers only handle IOException; a badly formed
            // string already fails inside new URL with that type.
            throw new MalformedURLException(illegalArgumentException.toString());
        }
    }
}
