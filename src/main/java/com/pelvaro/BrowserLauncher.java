package com.pelvaro;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.UrlLoader;

import java.io.IOException;
import java.net.URL;

/**
 * The browser launcher class, used to open an HTML document in the default
 * browser.
 *
 *
 */
class BrowserLauncher implements UrlLoader
{
    /**
     * Constructs the BrowserLauncher
     *
     * @throws IOException
     */
    BrowserLauncher() throws IOException
    {
    }

    /**
     * Load a URL in the default browser
     *
     * @throws IOException URL malformed or URL not accessible
     */
    public void loadUrl(String url) throws IOException
    {
        // Parsing first makes a malformed string fail here with MalformedURLException, an
        // IOException, before any process is started.
        URL testUrl = new URL(url);
        String protocol = testUrl.getProtocol();

        // Only http and https on Windows are handed to the shell handler; every other scheme or
        // platform is refused.
        if (PlatformInfo.isWindows() && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")))
        {
            // The URL is passed as a single argument so no shell interprets it
            Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", url});
        }
        else
        {
            // Callers see the same exception for an unsupported platform and an unsupported
            // scheme.
            throw new IOException("URL not accessible");
        }
    }
}
