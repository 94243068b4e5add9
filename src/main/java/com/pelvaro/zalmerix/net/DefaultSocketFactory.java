package com.pelvaro.zalmerix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** DefaultSocketFactory is the default factory for creating non-secure sockets.
 */
class DefaultSocketFactory extends SocketFactory {
    public DefaultSocketFactory() {
    }
    
    /** Returns a socket connected to the host and port
     * 
     * @param host the IP address or DNS name of the server to connect to
     * @param port the port to connect on
     * @return a connected socket
     * @exception IOException if any IO errors occur while connecting
     */
    public Socket createSocket(String host, int port)
      throws IOException, UnknownHostException {
        // Resolves the name and connects before returning; an unresolvable host throws
        // UnknownHostException.
        return new Socket(host, port);
    }
    
    /** Returns a socket connected to the host address and port
     * 
     * @param address the address of the server to connect to
     * @param port the port to connect on
     * @return a connected socket
     * @exception IOException if any IO errors occur connecting
     */
    public Socket createSocket(InetAddress address, int port)
      throws IOException {
        // Connects before returning, so a refused or unreachable peer surfaces here as
        // IOException.
        return new Socket(address, port);
    }
    
    /** Returns a socket connected to the host and port, and bound to the
     * given local host and local port
     * 
     * @param host the IP address or DNS name of the server to connect to
     * @param port the port to connect on
     * @param localHost the address to bind the socket to
     * @param localPort the port to bind the socket to
     * @return a connected socket
     * @exception IOException if any IO errors occur connecting
     */
    public Socket createSocket(String host, int port,
                               InetAddress localHost, int localPort)
      throws IOException, UnknownHostException {
        // Binds locally first, then connects; local port 0 lets the system pick the port.
        return new Socket(host, port, localHost, localPort);
    }
    
    /** Returns a socket connected to the host address and port, and bound to the
     * given local host and local port
     * 
     * @param address the address of the server to connect to
     * @param port the port to connect on
     * @param localHost the address to bind the socket to
     * @param localPort the port to bind the socket to
     * @return a connected socket
     * @exception IOException if any IO errors occur connecting
     */
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localHost, int localPort)
        throws IOException {
        // Binds locally first, then connects; a null local address picks any local interface.
        return new Socket(address, port, localHost, localPort);
    }
}
