package com.pelvaro.zalmerix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** SocketFactory is the high level factory for creating Sockets over 
 *  generic protocols.  There are different implementations of this factory
 *  for the various protocols.  For plain Sockets, use the DefaultSocketFactory.
 */
public abstract class SocketFactory {
    /**
     * Shared default instance, created lazily by getDefault.
     */
    private static SocketFactory instance;

    protected SocketFactory () {
    }

    /** Returns the default instance of SocketFactory
     * 
     * @return SocketFactory the default SocketFactory instance
     */
    public static synchronized SocketFactory getDefault() {
        // Synchronization ensures only one plain socket factory is created.
        if (instance == null) {
            instance = new DefaultSocketFactory();
        }
        return instance;
    }

    /** Returns a socket to the host specified by the given host name
     */
    public abstract Socket createSocket(String host, int port)
      throws IOException, UnknownHostException;
    
    /** Returns a socket to the specified address
     */    
    public abstract Socket createSocket(InetAddress address, int port)
      throws IOException;
    
    /** Returns a connected socket to the given host name from the specified
     *  local address/port
     */    
    public abstract Socket createSocket(String host, int port, 
                                        InetAddress localHost, int localPort)
      throws IOException, UnknownHostException;
    
    /** Returns a connected socket to the given address specified from the
     * given local address/port
     */    
    public abstract Socket createSocket(InetAddress address, int port,
                                        InetAddress localHost, int localPort)
      throws IOException;
    
}
