package com.pelvaro.client.browse;

/**
 * Pair of host/port addresses.
 */
public class HostPortPair
{
    public final String firstHost;
    public final int firstPort;
    public final String secondHost;
    public final int secondPort;

    /**
     * A null address throws NullPointerException from either parser.
     */
    public HostPortPair(String firstAddress, String secondAddress)
    {
        firstHost = parseHost(firstAddress);
        firstPort = parsePort(firstAddress);
        secondHost = parseHost(secondAddress);
        secondPort = parsePort(secondAddress);
    }

    /**
     * Parse port number from a string address (host:port).
     * @param address address
     * @return port number, or 0 if address is wrong
     */
    private static int parsePort(String address)
    {
        // Splits at the last colon, so "h:1:80" gives port 80. A missing or trailing colon gives
        // 0.
        int colon = address.lastIndexOf(':');
        if (colon < 0 || colon >= address.length() - 1) return 0;
        String portString = address.substring(colon + 1);
        try
        {
            // The value is not range-checked, so "h:-5" yields -5. Non-numeric text yields 0.
            return Integer.parseInt(portString);
        }
        catch (NumberFormatException x)
        {
            return 0;
        }
    }

    /**
     * Parse hostname/ip address from a string address (host:port).
     * @param address address
     * @return hostname/ip. Full address if the address string is wrong.
     */
    private static String parseHost(String address)
    {
        int colon = address.lastIndexOf(':');
        // Uses the same test as parsePort, so the host and port agree. With no usable port the
        // whole string is the host, e.g. "h:" stays "h:".
        if (colon < 0 || colon >= address.length() - 1) return address;
        return address.substring(0, colon);
    }
}
