package com.pelvaro.zalmerix.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** SslSocket2 is a replacement for Socket which allows SSL/TLS.
 * It has several methods for setting various SSL properties, but otherwise
 * presents the same interface as Socket.
 */
public abstract class SslSocket2 extends Socket {

    /** Constructs an unconnected socket
     */
    protected SslSocket2() {
        // Leaves the socket unconnected; a subclass must connect it, for example through a server
        // accept.
        super();
    }

    /** Constructs a socket which is connected to the specified port on
     * the specified host.
     * @param host  the hostname to connect to
     * @param port  the port number
     */
    protected SslSocket2(String host, int port)
        throws IOException, UnknownHostException {
        // Connects during construction, so subclass fields are still unset while the connection is
        // opened.
        super(host, port);
    }

    /** Constructs a socket which is connected to the specified port on a
     *   hostname at the specified address.
     * @param address   the address to connect to
     * @param port      the port number
     */
    protected SslSocket2(InetAddress address, int port)
        throws IOException, UnknownHostException {
        // Connects during construction, before subclass initialisation runs.
        super(address, port);
    }

    /** Creates a socket and connects it to the specified port number on the
     * named host.
     * @param host          the hostname to connect to
     * @param port          the port to connect to
     * @param clientAddress the client address to use
     * @param clientPort    the client port to use
     */
    protected SslSocket2(String host, int port,
            InetAddress clientAddress, int clientPort)
        throws IOException, UnknownHostException {
            // Binds to the client address and port, then connects, all during construction.
            super(host, port, clientAddress, clientPort);
    }

    /** Creates a socket and connects it to the specified port number at the
     * specified client address
     * @param address       the address to connect to
     * @param port          the port number
     * @param clientAddress the client address to use
     * @param clientPort    the client port to use
     */
    protected SslSocket2(InetAddress address, int port,
            InetAddress clientAddress, int clientPort)
        throws IOException, UnknownHostException {
            // Binds to the client address and port, then connects, all during construction.
            super(address, port, clientAddress, clientPort);
    }

    /**
     * Cipher and session operations below are left to the engine-backed subclasses.
     */
    public abstract String[] getEnabledCipherSuites();

    public abstract String[] getSupportedCipherSuites();

    public abstract void setEnabledCipherSuites(String suites[]);

    /**
     * Implementations shown build a new wrapper on each call, so results need not be identical.
     */
    public abstract SslSession getSession();

    /**
     * Listeners are adapted before registration; removal relies on the adapter's equals matching
     * the original listener.
     */
    public abstract void addHandshakeListener(HandshakeListener listener);

    public abstract void removeHandshakeListener(HandshakeListener listener);

    /**
     * Declared to throw IOException because it drives protocol traffic on the socket.
     */
    public abstract void startHandshake() throws IOException;

    public abstract boolean getEnableSessionCreation();

    public abstract void setEnableSessionCreation(boolean flag);

    public abstract boolean getNeedClientAuth();

    public abstract void setNeedClientAuth(boolean flag);

    public abstract boolean getWantClientAuth();
}
