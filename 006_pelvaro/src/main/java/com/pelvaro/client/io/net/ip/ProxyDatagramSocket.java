package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ConnectionSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import netscape.security.PrivilegeManager;

/**
 * A UDP communications endpoint, through a proxy if configured.
 * Usage parallels that of {@link java.net.DatagramSocket}.
 */
public class ProxyDatagramSocket {

    /** Underlying socket. */
    private DatagramSocket socket;

    /** SOCKS connection to forward traffic through. May be <code>null</code>. */
    private SocksConnection socksSocket;

    /** Proxy details to use. May be <code>null</code>. */
    private ProxyConfiguration config;

    /** Broadcast address to use (dependent on active proxy, if any). */
    private String broadcastAddress;

    /**
     * Create a datagram communications endpoint.
     * @param config proxy policy, or <code>null</code> to fall back onto direct
     *        communication.
     * @throws SocketException if a proxy is specified but connection fails.
     */
    public ProxyDatagramSocket(ProxyConfiguration config)
        throws SocketException {
        this.config = config;
        open();
    }

    /**
     * Initialise underlying sockets if necessary.
     */
    private void open() throws SocketException {
        // The direct path uses a plain socket and the limited broadcast address. A null config
        // always means direct, and the short circuit keeps isDirectConnection from being called
        // with a null config.
        if (config == null || isDirectConnection()) {
            socket = new DatagramSocket();
            broadcastAddress = "255.255.255.255";
        } else {
            // The SOCKS control connection survives a reopen. close() nulls it, so the next open
            // connects and authenticates again.
            if (socksSocket == null) {
                SocksSettings socksConfig = config.getSocksSettings();
                String proxyHost = socksConfig.getHost();
                try {
                    // Each resolved proxy address is tried in turn until one connects.
                    // getAllByName either returns at least one address or throws, so when every
                    // attempt fails, ex holds the last failure.
                    InetAddress[] hosts = InetAddress.getAllByName(proxyHost);
                    IOException ex = null;
                    for (int i = 0;
                         i < hosts.length && socksSocket == null;
                         ++i) {
                        try {
                            socksSocket =
                                new SocksConnection(
                                    hosts[i],
                                    socksConfig.getPort(),
                                    null,
                                    0);
                        } catch (IOException e) {
                            ex = e;
                        }
                    }
                    if (socksSocket == null) {
                        throw ex;
                    }
                    socksSocket.authenticate(socksConfig, new ProxyDialogs());
                    InetAddress dest = InetAddress.getByName(proxyHost);
                    broadcastAddress = computeBroadcastAddress(dest);
                } catch (SocketException e) {
                    //This is our semi-fatal SOCKS error.
                    throw e;
                } catch (IOException e) {
                    // Other I/O failures, including an unknown proxy host, are turned into
                    // SocketException to fit the declared throws clause.
                    throw new SocketException("Failed to create SOCKS socket:\n" + e);
                }
            }
            
            try {
                // A new relay datagram socket is requested on every open, even when the control
                // connection is reused.
                socket = socksSocket.openDatagramSocket();
            } catch (SocketException e) {
                throw e;
            } catch (IOException e) {
                throw new SocketException("Failed to create SOCKS datagram socket:\n" + e);
            }
        }
    }

    /**
     * Send a datagram packet.
     * Transparently opens connection if it has been closed.
     */
    public void send(DatagramPacket p) throws IOException {
        ensureOpen();
        socket.send(p);
    }

    /**
     * Receive a datagram packet.  Any datagram-specific headers will be stripped off.
     * Transparently opens connection if it has been closed.
     * @throws IOException if network error occurs.
     * @throws InterruptedIOException if timeout occurs.
     */
    public void receive(DatagramPacket p) throws IOException {
        ensureOpen();
        socket.receive(p);
    }

    /**
     * Gets the local port of the underlying socket.
     */
    public int getLocalPort() {
        ensureOpen();
        return socket.getLocalPort();
    }

    /**
     * Sets UDP timeout.
     *
     * @param millis timeout in milliseconds, or 0 for no timeout.
     *
     * @see java.net.SocketOptions#SO_TIMEOUT
     */
    public void setTimeout(int millis) throws SocketException {
        ensureOpen();
        socket.setSoTimeout(millis);
    }

    /**
     * Gets proxy details.
     */
    public ProxyConfiguration getConfig() {
        return config;
    }

    /**
     * Gets the environment-appropriate broadcast address for sending packets to.
     */
    public String getBroadcastAddress() {
        return broadcastAddress;
    }

    /**
     * Work out whether datagrams go directly rather than through a SOCKS proxy.
     * @return <code>true</code> if no SOCKS proxy is to be used.
     */
    private boolean isDirectConnection() {
        // A trusted context always sends datagrams directly.
        if (ConnectionSettings.isTrustedContext()) {
            return true;
        }

        if(ClientFlags.needsPrivilegeEnable()) {
            // Reading system properties in the browser sandbox needs this privilege first.
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        }
        try {
            // A set socksProxyHost property selects direct sending, and so does being refused
            // permission to read it.
            if (System.getProperty("socksProxyHost") != null) {
                return true;
            }
        } catch (SecurityException e) {
            return true;
        }

        //Only SOCKS 5 is used for datagrams.
        int socksVersion = config.getSocksSettings().getVersion();
        // Only SOCKS 5 carries datagrams. A negative version or version 4 means direct, and any
        // other version goes through the proxy.
        return socksVersion < 0 || socksVersion == 4;
    }

    /**
     * Work out the broadcast address.
     * Builds a classful broadcast address from the given host address.
     */
    private String computeBroadcastAddress(InetAddress host) {
        //Presumably InetAddress is IPv4.
        byte[] rawAddr = host.getAddress();

        int firstByte = rawAddr[0] & 0xF0;
        StringBuffer bcastAddr = new StringBuffer();
        bcastAddr.append(rawAddr[0] & 0xFF).append(".");
        if (firstByte < 0x80) {
            // 0xxx....: Class A
            bcastAddr.append("255.");
        } else {
            bcastAddr.append(rawAddr[1] & 0xff).append(".");
        }
        if (firstByte < 0xC0) {
            // 10xx....: Class B
            bcastAddr.append("255.");
        } else {
            bcastAddr.append(rawAddr[2] & 0xff).append(".");
        }
        if (firstByte < 0xE0) {
            // 110x....: Class C
            bcastAddr.append("255");
        } else {
            bcastAddr.append(rawAddr[2] & 0xff);
        }
        return bcastAddr.toString();
    }

    /**
     * Stops any active communications.
     */
    public void close() {
        // The control connection is closed first, and errors from that close are ignored. Both
        // fields end up null, so ensureOpen reopens on the next use.
        if (socksSocket != null) {
            try {
                socksSocket.close();
            } catch (IOException e) {
                //Ignore
            }
            socksSocket = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Re-open the socket if closed.
     */
    private void ensureOpen() {
        // A failed reopen is not reported here, and socket then stays null for the caller that
        // follows.
        if (socket == null) {
            try {
                open();
            } catch (SocketException e) {
                //Ignore
            }
        }
    }
}
