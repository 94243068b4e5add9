package com.pelvaro;

import com.pelvaro.client.PlatformInfo;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

//
// A simple applet context for use in the standalone client.
// Does a minimal amount: only web documents can be shown.
//
class StandaloneAppletContext implements AppletContext
{
    /**
     * Only showDocument does real work. The other lookups return null, so callers must not rely on
     * them here.
     */
    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration getApplets()
    {
        return null;
    }

    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    public Image getImage(URL url)
    {
        return null;
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_blank");
    }

    /**
     * Opens http and https documents in the system browser on Windows.
     */
    public void showDocument(URL url, String target)
    {

        String protocol = url.getProtocol();

        if (!PlatformInfo.isWindows() ||
                !(protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")))
        {
            throw new IllegalArgumentException("Invalid protocol");
        }

        try
        {
            // pass the URL as a single argument so no shell interprets it
            Runtime.getRuntime().exec(new String[] {
                    "rundll32", "url.dll,FileProtocolHandler", url.toExternalForm()});
        }
        catch (IOException ex)
        {
            // A launch failure is reported as IllegalArgumentException, the same as a rejected
            // protocol.
            throw new IllegalArgumentException(ex.toString());
        }
    }

    public void showStatus(String status)
    {
        // Don't care
    }

    // Streams between applets: none here, as with the applets above.

    public void setStream(String key, java.io.InputStream stream)
    {
    }

    public java.io.InputStream getStream(String key)
    {
        return null;
    }

    public java.util.Iterator getStreamKeys()
    {
        return null;
    }
}
