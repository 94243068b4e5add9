package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.keystore.SSLContext;
import com.pelvaro.zalmerix.net.ssl.SslServerSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** The default implementation for creating Zalmerix TLS/SSL protocol-
 * enabled Server Sockets.
 *
 * @see SslSocket2
 * @see com.pelvaro.zalmerix.net.ssl.SslServerSocket
 */
public class ZalmerixServerSocketFactory extends SslServerSocketFactory {

    /**
     * Fixed at construction from the context's default suites; nothing here changes it afterwards.
     */
    private String[] enabledSuites = null;
    /**
     * One context is shared by every server socket this factory creates.
     */
    private SSLContext context = null;

    /**
     * Construct an instance of a Zalmerix SslServerSocketFactory.
     */
    public ZalmerixServerSocketFactory() {
        // Each default-constructed factory gets its own fresh context.
        this.context = new SSLContext();
    // Captured once; later changes to the context are not reflected in this array.
    this.enabledSuites = context.getSuiteNames();
    }

  /** Construct an instance of a Zalmerix SslServerSocketFactory which
   *  uses the specified SSLContext.
   */
    public ZalmerixServerSocketFactory(SSLContext context) {
        // A null context fails on the next line with a NullPointerException.
        this.context = context;
        this.enabledSuites = context.getSuiteNames();
    }

  /**
   * Returns the list of cipher suites which are currently enabled for
   * use by the TLS/SSL protocol.
   *
   * @return an array of cipher suite names
   */
    public String[] getEnabledCipherSuites() {
        // Returns the stored array itself, so callers can change it in place.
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

  /**
   * Creates a server socket bound to the specified port.
   *
   * @exception IOException for networking errors
   * @param port the port on which to listen
   * @return the <code>ServerSocket</code>
   */
    public ServerSocket createServerSocket(int port) throws IOException {
        // The returned socket shares this factory's context, so suite changes on one socket affect
        // all of them.
        return new SslServerSocketImpl(context, port);
    }

  /**
   * Creates a server socket bound to the specified port, with a specified
   * listen backlog.
   *
   * @param port the port on which to listen
   * @param backlog how many connections are queued
   * @return the server socket
   * @exception IOException for networking errors
   * @see ServerSocket
   */
  public ServerSocket createServerSocket(int port,
              int backlog) throws IOException {
        // Same shared context; the backlog goes to the underlying server socket.
        return new SslServerSocketImpl(context, port, backlog);
    }

  /**
   * Creates a server socket, bound to the specified port.
   *
   * <P>The <code>localAddress</code> argument designates the local
   * address to bind to.  If {@link InetAddress#isAnyLocalAddress
   * isAnyLocalAddress} is true, then the server will listen on all local
   * addresses, from which it may accept sockets.
   *
   * @param port the port on which to listen
   * @param backlog how many connections are queued
   * @param localAddress the address bound to this server
   * @return the server socket
   * @exception IOException for networking errors
   * @see ServerSocket
   */
    public ServerSocket createServerSocket(int port,
              int backlog,
              InetAddress localAddress) throws IOException {
        // Same shared context; a null local address listens on all interfaces.
        return new SslServerSocketImpl(context, port, backlog, localAddress);
    }
}
