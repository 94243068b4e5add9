package com.pelvaro.zalmerix.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** SslServerSocket is a replacement for ServerSocket which allows SSL/TLS.
 * It has several methods for setting various SSL properties, but otherwise
 * presents the same interface as ServerSocket.
 */
public abstract class SslServerSocket extends ServerSocket {

    /** Constructs a server socket bound to the specified port
     */
    protected SslServerSocket(int port) throws IOException {
        // Binds immediately, so a port already in use fails during construction.
        super(port);
    }

    /**
     * Binds immediately with the given queue length for pending connections.
     */
    protected SslServerSocket(int port, int backlog)
        throws IOException {
        super(port, backlog);
    }

    /**
     * Binds immediately; a null address listens on all local interfaces.
     */
    protected SslServerSocket(int port, int backlog, InetAddress address)
        throws IOException {
            super(port, backlog, address);
    }

  /** Returns the list of the names of the currently enabled cipher suites.
     * @return the list of the names of the currently enabled cipher suites
     */
    public abstract String[] getEnabledCipherSuites();

    /**
     * Set the list of cipher suites.
     * <P>
     * @param suites the array of cipher suites.
     */
    public abstract void setEnabledCipherSuites(String suites[]);

  /**
     * Returns the list of all available cipher suites, some but not all of
   * which will be enabled.
     * @return the list of all available cipher suites.
     */
    public abstract String[] getSupportedCipherSuites();

    /**
     * Set the flag for controlling whether a socket accepted with this
   * SslServerSocket may build a new session or not.
     * <P>
     * @param flag the boolean value to set the flag to
     */
    public abstract void setEnableSessionCreation(boolean flag);

  /**
     * Returns specified flag, controlling whether a socket accepted with this
   * SslServerSocket may build a new session or not.
     * <P>
     * @return the boolean value of the specified flag.
     */
    public abstract boolean getEnableSessionCreation();

  /**
     * Set the flag for controlling whether a socket accepted with this
   * SslServerSocket requires client authentication.
     * <P>
     * @param flag the boolean value to set the flag to
     */
    public abstract void setNeedClientAuth(boolean flag);

  /**
     * Returns specified flag, controlling whether a socket accepted with this
   * SslServerSocket requires client authentication.
     * <P>
     * @return the boolean value of the specified flag.
     */
    public abstract boolean getNeedClientAuth();

  /**
     * Set the flag for controlling whether a socket accepted with this
     * SslServerSocket might optionally client authentication.
     * <P>
     * @param flag the boolean value to set the flag to
     */
    public abstract void setWantClientAuth(boolean flag);

  /**
     * Returns specified flag, controlling whether a socket accepted with this
     * SslServerSocket might optionally client authentication.
     * <P>
     * @return the boolean value of the specified flag.
     */
    public abstract boolean getWantClientAuth();
}
