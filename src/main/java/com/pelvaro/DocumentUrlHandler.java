package com.pelvaro;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.Ui.UrlLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The document URL handler class, used to open an HTML document in the browser.
 *
 */

class DocumentUrlHandler implements UrlLoader {
    // The JICA component this URL handler is linked too
    private final JICA jica;

    /**
     * Constructs the DocumentUrlHandler
     */
    DocumentUrlHandler(JICA jica) {
        // URLs are only parsed in loadUrl.
        this.jica = jica;
    }

    /**
     * Load a URL in the application's applet context
     *
     * @param url the URL to load
     *
     * @throws MalformedURLException URL malformed
     */
    public void loadUrl(String url) throws IOException {
        // The document is not shown when running from the Mac client
        if (!PlatformInfo.isMacOsAndClient()) {
            // The "_blank" target asks the context to open a new browser window; a malformed url
            // throws before anything is shown.
            jica.getAppletContext().showDocument(new URL(url), "_blank");
        }
    }
}
