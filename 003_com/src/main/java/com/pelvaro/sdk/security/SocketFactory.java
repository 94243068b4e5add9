package com.pelvaro.sdk.security;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.socks.authentication.AWTGetCredentials;
import com.pelvaro.sdk.security.socks.authentication.Authenticator;
import com.pelvaro.sdk.security.socks.authentication.DefaultAuthenticator;
import com.pelvaro.sdk.security.ssl.ConnectionModel;

import java.awt.Frame;
import java.io.IOException;
import java.net.UnknownHostException;

public class SocketFactory
{
        
    /**
     * Initialises the SDK.
     */
    public static void initialise()
    {
        SslSocketFactory.initialise();
    }
    
    /**
     * Returns the major version number of the SDK.
     */
    public static int getSdkVersionMajor()
    {
        // Together with the minor version this reports SDK version 3.11.
        return 3;
    }
    
    /**
     * Returns the minor version number of the SDK.
     */
    public static int getSdkVersionMinor()
    {
        return 11;
    }

    private SocketFactory()
    {
    }

    /**
     * Delegates pre-seeding to the SSL socket factory.
     */
    public static void preSeed()
    throws SslException
    {
        SslSocketFactory.preSeed();
    }
    
    /**
     * Closes the specified socket.
     */
    public static void destroySocket(java.net.Socket s)
    throws IOException
    {
        // A null socket throws NullPointerException.
        s.close();
    }

    /**
     * Creates a plain TCP socket to the specified host and port.
     */
    public static java.net.Socket createSocket(String host, int port) 
    throws UnknownHostException, IOException
    {
        return new java.net.Socket(host, port);
    }

    /**
     * Creates a socket through a SOCKS5 proxy.
     */
    public static java.net.Socket createSocks5Socket(String host, int port, String proxyHost, int proxyPort)
    throws UnknownHostException, IOException, Socks5Exception
    {
        return Socks5SocketFactory.createSocket(host, port, proxyHost, proxyPort);
    }
    
    /**
     * Creates an SSL socket to the specified host using the given ConnectionModel.
     */
    public static java.net.Socket createSslSocket(String host, int port, ConnectionModel model) 
    throws UnknownHostException, IOException, SslException
    {
        return SslSocketFactory.createSocket(host, port, model);
    }
    
    /**
     * Order matters: SSL is set up to host and port first, then SOCKS5 negotiation runs inside
     * that SSL socket with proxyHost and proxyPort as its target.
     */
    public static java.net.Socket createMultiplexedSslSocket(String host, int port, String proxyHost, int proxyPort, ConnectionModel model)
    throws UnknownHostException, IOException, Socks5Exception, SslException
    {
        return createSocks5Socket(SslSocketFactory.createSocket(host, port, model), proxyHost, proxyPort);
    }

    public static java.net.Socket createSocks5Socket(java.net.Socket s, String host, int port) 
    throws IOException, Socks5Exception
    {
        return Socks5SocketFactory.createSocket(s, host, port);
    }
    
    /**
     * Upgrades an existing socket to an SSL socket using the given ConnectionModel.
     */
    public static java.net.Socket createSslSocket(java.net.Socket s, ConnectionModel model) 
    throws IOException, SslException
    {
        return SslSocketFactory.createSocket(s, model);
    }
    
    /**
     * Same layering over an existing socket: s is wrapped in SSL, then SOCKS5 to host and port is
     * negotiated through it.
     */
    public static java.net.Socket createMultiplexedSslSocket(java.net.Socket s, String host, int port, ConnectionModel model)
    throws IOException, Socks5Exception, SslException
    {
        java.net.Socket sslSock = SslSocketFactory.createSocket(s, model);        
        return createSocks5Socket(sslSock, host, port);
    }
    
    // Socket pooling is not supported; this does nothing.
    public static void enableSocketPooling()
    {     
    }
    
    // Socket pooling is not supported; this does nothing.
    public static void enableSocketPooling(int maxConnsPerHost)
    {
    }
    
    /**
     * Sets the authenticator to use for SOCKS5 authentication.
     */
    public static void setAuthenticator(Authenticator aAuthenticator)
    {
        authenticator = aAuthenticator;
    }

    /**
     * Sets a default authenticator that asks for credentials using the given frame.
     */
    public static void setDefaultAuthenticator(Frame frame)
    {
        // Replaces any authenticator set earlier; the last call of either setter wins.
        authenticator = new DefaultAuthenticator(new AWTGetCredentials(frame));
    }
    
    /**
     * Null until setAuthenticator or setDefaultAuthenticator has been called.
     */
    public static Authenticator getAuthenticator()
    {
        return authenticator;
    }
    
    /**
     * Only SDK sockets add framing; any other socket, including null, reports 0 bytes.
     */
    public static int getFramingOverhead(java.net.Socket s)
    {
        int framingOverhead = 0;
        if (s instanceof com.pelvaro.sdk.security.Socket)
        {
            framingOverhead = ((com.pelvaro.sdk.security.Socket)s).getFramingOverhead();
        }
        return framingOverhead;
    }    
 
    /**
     * Empties the session cache shared by every session database, whatever model it was built
     * with.
     */
    public static void clearSessionDatabase()
    {
        CitrixSessionDB.clearAll();
    }
    
    /**
     * Clears the session database of the given socket if it is an SDK socket.
     */
    public static void clearSessionDatabase(java.net.Socket socket)
    {
        // Other socket types, and null, are ignored.
        if (socket instanceof com.pelvaro.sdk.security.Socket)
            ((com.pelvaro.sdk.security.Socket)socket).clearSessionDatabase();
    }
    
    private static Authenticator authenticator = null;

}
