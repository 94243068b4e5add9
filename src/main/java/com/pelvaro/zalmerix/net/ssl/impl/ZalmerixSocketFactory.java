package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.keystore.SSLContext;
import com.pelvaro.zalmerix.net.ssl.SslSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** The default implementation for creating Zalmerix TLS/SSL protocol-
 * enabled Sockets.
 *
 * @see SslSocket2
 * @see com.pelvaro.zalmerix.net.ssl.SslServerSocket
 * @see com.pelvaro.zalmerix.net.SocketFactory
 */
public class ZalmerixSocketFactory extends SslSocketFactory {

    /**
     * Snapshot of the context defaults taken at construction.
     */
    private String[] enabledSuites = null;
    /**
     * Shared by all sockets created by this factory.
     */
    private SSLContext context = null;

  /**
   * Construct an instance of a Zalmerix SocketFactory.
   */
    public ZalmerixSocketFactory() {
        // Each default-constructed factory owns a fresh context.
        this.context = new SSLContext();
    // Captured once; later changes to the context are not reflected in this array.
    this.enabledSuites = context.getSuiteNames();
    }

  /** Construct an instance of a Zalmerix SocketFactory which
   * uses the specified SSLContext.
   */
    public ZalmerixSocketFactory(SSLContext context) {
        // A null context fails on the next line with a NullPointerException.
        this.context = context;
        this.enabledSuites = context.getSuiteNames();
    }

  /**
   * Creates a Zalmerix socket connected to the named peer host.
   *
   * @param host The peer host name
   * @param port Port number presented by the peer
   * @exception UnknownHostException if the host cannot be resolved
   * @exception IOException if an I/O error occurs while creating the socket
   */
    public Socket createSocket(String host, int port)
    throws IOException, UnknownHostException {
        // Connects and builds the TLS engine within the constructor, so network errors surface
        // here.
        return new SslSocketImpl(context, host, port);
    }

  /**
   * Creates a socket which is connected to the name peer address.
   *
   * @param address The address of the peer
   * @param port Port number presented by the peer
   * @exception IOException if an I/O error occurs while creating the socket
   */
    public Socket createSocket(InetAddress address, int port)
    throws IOException {
        // Connects and builds the engine within the constructor.
        return new SslSocketImpl(context, address, port);
    }

  /**
   * Creates a Zalmerix socket connected to the named peer host and bound
   * to the given local address and port.
   *
   * @param host The peer host name
   * @param port Port number presented by the peer
   * @param localAddr The local address the socket is bound to
   * @param localPort The local port that the socket is bound to
   * @exception UnknownHostException if the host cannot be resolved
   * @exception IOException if an I/O error occurs while creating the socket
   */
    public Socket createSocket(String host, int port,
             InetAddress localAddr, int localPort)
    throws IOException, UnknownHostException {
        // Binds locally, connects, then builds the engine.
        return new SslSocketImpl(context, host, port, localAddr, localPort);
    }

  /**
   * Creates a socket which is connected to the name address.
   *
   * @param address The address of the peer
   * @param port Port number presented by the peer
   * @param localAddr The local address the socket is bound to
   * @param localPort The local port that the socket is bound to
   * @exception IOException if an I/O error occurs while creating the socket
   */
    public Socket createSocket(InetAddress address, int port,
             InetAddress localAddr, int localPort)
    throws IOException {
        // Binds locally, connects, then builds the engine.
        return new SslSocketImpl(context, address, port, localAddr, localPort);
    }

  /**
   * Creates an SSL socket layered over an existing socket.
   *
   * @param socket The plain socket to wrap with SSL protocol.
   * @param peer The name of the peer the socket is connected to
   * @param port The port of the peer
   * @param autoclose Whether the input socket should be automatically
            closed when the new socket is closed.
   */
    public Socket createSocket(Socket socket, String peer, int port, boolean autoclose)
    throws IOException, UnknownHostException {
        // The given socket must already be connected, because its streams and remote address are
        // read at construction.
        return new SslWrappedSocket(socket, context, peer, port, autoclose);
    }

  /**
   * Returns the list of cipher suites which are currently enabled for
   * use by the TLS/SSL protocol.
   *
   * @return an array of cipher suite names
   */
    public String[] getEnabledCipherSuites() {
        // Returns the stored array itself, without a copy.
        return enabledSuites;
    }

  /**
   * Returns the list of cipher suites which are supported by this
   * protocol implementation.  Some of these suites may currently
   * be disabled.
   *
   * @return an array of cipher suite names
   */
    public String[] getSupportedCipherSuites() {
        // Static lookup, independent of this factory's context.
        return SSLContext.getAllSuiteNames();
    }
}
