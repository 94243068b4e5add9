/*
 * Parses and prints host:port text, keeping bracketed IPv6 literals intact. The parsing
 * constructor trims the text. It takes the host from inside brackets, or from before the first
 * colon. It falls back to a default port when no port, or a non-numeric one, follows. toString
 * puts the brackets back for literals.
 */
package com.pelvaro.client.io.net.ip;

/**
 * Utility class to represent a host/port pair.
 */
public final class HostPort
{
    public final String host;
    public final int port;
    public final boolean ipv6Literal;

    public HostPort(String s, int defaultPort)
    {
        s = s.trim();

        int openIdx = s.indexOf('[');
        int closeIdx = s.indexOf(']');
        String hostname;
        boolean literal;

        // Bracket case: "[::1]:8080" gives host "::1" and literal true, and only the text after
        // ']' (":8080") is kept for the port search.
        if (openIdx != -1 && closeIdx != -1 && closeIdx > openIdx) {
            literal = true;
            hostname = s.substring(openIdx + 1, closeIdx);
            s = s.substring(closeIdx + 1);
        }
        else {
            literal = false;
            int colonIdx = s.indexOf(':');
            if (colonIdx != -1) {
                hostname = s.substring(0, colonIdx);
            }
            else {
                hostname = s;
            }
        }

        // Any colon in the remaining text marks a port; both "srv:x" and "srv" fall back to
        // defaultPort.
        int colonIdx = s.indexOf(':');
        int portNo;
        if (colonIdx != -1)
        {
            String port = s.substring(colonIdx + 1);
            try {
                portNo = Integer.parseInt(port);
            }
            catch (NumberFormatException nfe)
            {
                portNo = defaultPort;
            }
        }
        else
        {
            portNo = defaultPort;
        }

        this.host = hostname;
        this.port = portNo;
        this.ipv6Literal = literal;
    }

    public HostPort(String host, int port, boolean ipv6Literal)
    {
        this.host = host;
        this.port = port;
        this.ipv6Literal = ipv6Literal;
    }

    public String toString()
    {
        if (ipv6Literal) {
            return new StringBuffer()
                .append("[")
                .append(host)
                .append("]:")
                .append(port)
                .toString();
        } else {
            return new StringBuffer()
                .append(host)
                .append(":")
                .append(port)
                .toString();
        }
    }
}
