/*
 * Splits a URL string into host, scheme prefix, authority text, path and port for PacFetcher,
 * after checking it with java.net.URL. The constructor does all the work; afterwards the fields
 * are only read through getters.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.Ui.applet.AppletException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class creates a PacUrl from a String.
 */
class PacUrl {
    private final URL url;
    private final String pacUrlString;

    private final String host;
    private final int hostIndex;
    private final String prefix;
    private final String scheme;
    private int schemeEnd;
    private final String authority;
    private final String path;
    private int port;

   /**
     * Creates a pacUrl.
     */
    public PacUrl(String pacUrlString) throws AppletException {
        this.pacUrlString = pacUrlString;

        // First, create a URL.
        try {
            // Fails with AppletException keyed "INVALID_PAC_URL" when java.net.URL rejects the
            // string, for example because of an unknown protocol.
            url = new URL(this.pacUrlString);
        } catch (MalformedURLException e) {
            throw new AppletException("INVALID_PAC_URL", e, new Object[] {this.pacUrlString});
        }

        host = url.getHost();
        // The other parts are cut relative to the first place the host text occurs in the original
        // string.
        hostIndex = this.pacUrlString.indexOf(host);

        if (hostIndex < 0) {
            throw new AppletException("INVALID_PAC_URL", null, new Object[] {this.pacUrlString});
        }

        prefix = this.pacUrlString.substring(0, hostIndex);
        int length = prefix.length();

        schemeEnd = prefix.indexOf(':');

        if (schemeEnd >= 0) {
            // Include all the slashes
            while (schemeEnd < length - 1 && prefix.charAt(schemeEnd + 1) == '/') {
                schemeEnd++;
            }

            scheme = prefix.substring(0, schemeEnd + 1);
        } else {
            scheme = "";
        }

        authority = prefix.substring(schemeEnd + 1);

        int pathIndex = this.pacUrlString.indexOf('/', hostIndex + host.length());

        if (pathIndex >= 0) {
            path = this.pacUrlString.substring(pathIndex);
        } else {
            path = this.pacUrlString.substring(hostIndex + host.length());
        }

        port = url.getPort();

        // URL.getPort returns -1 when the string has no port.
        if (port < 0) {
            port = 80; // default HTTP port
        }
    }  // PacUrl.

    public String getHost() {
        return host;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getScheme() {
        return scheme;
    }

    public String getAuthority() {
        return authority;
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }
}
