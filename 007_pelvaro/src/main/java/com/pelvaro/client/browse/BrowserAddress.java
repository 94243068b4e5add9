package com.pelvaro.client.browse;

/**
 * BrowserAddress holds a primary and an alternate server address,
 * each split into host and port.
 */
public class BrowserAddress {

    /**
     * Primary server address.
     */
    final public String host;
    /**
     * Primary server port.
     */
    final public int port;
    
    /**
     * Alternate server address or an empty string if
     * no alternate address was given.
     */
    final public String altHost;
    
    /**
     * Alternate server port or 0 if no alternate
     * address was given.
     */
    final public int altPort;


    /**
     * Constructor.
     * @param address Address in host:port form.
     * @param altAddress Alternate address in host:port form.
     */
    public BrowserAddress(String address, String altAddress) {
        // Host and port come from the same string, so a host with no usable port suffix keeps the
        // whole address and the port is 0.
        this.host = parseHost(address);
        this.port = parsePort(address);

        this.altHost = parseHost(altAddress);
        this.altPort = parsePort(altAddress);
    }


    /**
     * Helper method that extracts the server port from an address.
     * @param address Address in host:port form.
     * @return Server port, or 0 if none is given.
     */
    private static int parsePort(String address) {

        int port = 0;

        // The last colon is used, so "a:b:80" gives host "a:b" and port 80. A trailing colon such
        // as "host:" gives port 0, and the colon stays in the host.
        int i = address.lastIndexOf(':');
        if (i >= 0 && i < address.length() - 1) {
            try {
                // A suffix that is not numeric leaves the port at 0 rather than failing
                // construction.
                port = Integer.parseInt(address.substring(i + 1));
            } catch (NumberFormatException e) {
            }
        }

        return port;
    }


    /**
     * Helper method that extracts the server name from an address.
     * @param address Address in host:port form.
     * @return Server name.
     */
    private static String parseHost(String address) {

        // Null input throws NullPointerException here. Callers pass an empty string when no
        // alternate address exists.
        String host = address;

        int i = address.lastIndexOf(':');
        // This uses the same test as parsePort, so the host is cut only when a port suffix follows
        // the colon.
        if (i >= 0 && i < address.length() - 1) {
            host = address.substring(0, i);
        }

        return host;
    }

}
