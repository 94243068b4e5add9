/*
 * Socket whose connection work is done by a ProxySocketImpl. The public constructors build that
 * impl from the target host name, proxy context, dialogs and an optional listener. They then call
 * a private constructor that checks both ports, binds, and asks the impl to connect to the named
 * host and port. If binding or connecting throws, the impl is closed before the exception
 * propagates. Closing the socket closes the Socket and then the impl held in a field.
 */
package com.pelvaro.client.io.net.ip;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Proxy-aware Socket class.
 *
 * The socket implementation is a ProxySocketImpl.
 */
public class ProxySocket2 extends Socket {

    
    /* our socket implementation */
    private ProxySocketImpl proxyImpl;
    
    private int localPort;

    /**
     * Same as the listener form, except that no listener is passed to the impl.
     */
    public ProxySocket2(String hostname, int port, ProxyContext context, ProxyDialogs proxyDialogs) throws UnknownHostException, IOException {
        this(
            hostname, 
            port, 
            null, 
            0, 
            new ProxySocketImpl(hostname, context, proxyDialogs, null),
            null  // no real listener used
        );
    }
    
    public ProxySocket2(
        String hostname, 
        int port, 
        ProxyContext context, 
        ProxyDialogs dialogs, 
        ProxyListener proxyListener) 
        throws UnknownHostException, IOException 
    {
        this(
            hostname,
            port,
            null,
            0,
            new ProxySocketImpl(hostname, context, dialogs, proxyListener),
            proxyListener);
    }
    
    public int getProxyLocalPort(){
    	return localPort;
    }
    
    /**
     * The impl is given to Socket, so stream and option calls go through it, and is also kept in a
     * field so close can reach it.
     */
    private ProxySocket2(String hostname, int port, InetAddress localAddr, int localPort, ProxySocketImpl impl, ProxyListener proxyListener) throws IOException {
        super(impl);
        this.proxyImpl = impl;

        // Make sure port is in valid range.
        if ((port < 0) || (port > 65535)) {
            throw new IllegalArgumentException("Socket port out range:" + port);
        }
        if ((localPort < 0) || ((localPort > 65535) && !(localPort == 0))) {
            throw new IllegalArgumentException("Local socket port out range:" + localPort);
        }
        // Disable Nagle's algorithm.
        try {
            setTcpNoDelay(true);
        } catch (SocketException se) {
            // ignored
        }

        // Binding comes before connecting, and the host name is handed to the impl unresolved,
        // together with the target port.
        try {
            // 1 - bind to the local address
            impl.bind(localAddr, localPort);

            // 2 - connect to the other end
            impl.connect(hostname, port);
            this.localPort = impl.getFramingOverhead();

        } catch (IOException e) {
            // don't leave half-open proxy sockets around
            impl.close();
            throw e;

        }
    }

    public synchronized void close() throws IOException {
        super.close();
        if (proxyImpl!=null) proxyImpl.close();
    }
    
    

}
