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

/**
 *   This class creates secure sockets capable (through SSL or SOCKS v5) of transferring data
 *   securely according to the parameters specified and provided in various model classes.
 *   This class also contains globally applicable properties and methods to manipulate the library
 *   as a whole.
 */
public class SocketFactory
{
    private static Authenticator authenticator = null;

    public static void initialise()
    {
        SslSocketFactory.initialise();
    }

    /**
     * Gets the major version number of this SDK.
     */
    public static int getSdkVersionMajor()
    {
        return 2;
    }

    /**
     * Gets the minor version number of this SDK.
     */
    public static int getSdkVersionMinor()
    {
        return 2;
    }

    private SocketFactory()
    {
    }

    public static void preSeed() throws SslException
    {
        SslSocketFactory.preSeed();
    }

    /**
     * Destroy a socket (free up any resources previously allocated to it)
     */
    public static void destroySocket(java.net.Socket victim) throws IOException
    {
        victim.close();
    }

    /**
     * Create a plain, unprotected socket.
     */
    public static java.net.Socket createSocket(String hostname, int port) throws UnknownHostException,
                                                                                IOException
    {
        return new java.net.Socket(hostname, port);
    }

    /**
     * Create a new SOCKS v5 tunneled socket to the peer via the specified
     * SOCKS server.
     */
    public static java.net.Socket createSocks5Socket(String socksHostname, int socksPort, String peerHostname, int peerPort) throws
                                                                                               UnknownHostException,
                                                                                               IOException,
                                                                                               Socks5Exception
    {
        return Socks5SocketFactory.createSocket(socksHostname, socksPort, peerHostname, peerPort);
    }

    /**
     * Create an SSL connection to the specified host using
     * parameters specified in the model parameter
     */
    public static java.net.Socket createSslSocket(String hostname, int port, ConnectionModel model) throws
                                                                                                         UnknownHostException,
                                                                                                         IOException,
                                                                                                         SslException
    {
        return SslSocketFactory.createSocket(hostname, port, model);
    }

    /**
     * Create a multiplexed SSL-SOCKS connection to the specified host using
     * parameters specified in the model parameter.
     */
    public static java.net.Socket createMultiplexedSslSocket(String socksHostname, int socksPort, String peerHostname, int peerPort, ConnectionModel model) throws
                                                                                                                                         UnknownHostException,
                                                                                                                                         IOException,
                                                                                                                                         Socks5Exception,
                                                                                                                                         SslException
    {
        java.net.Socket sslSocket = SslSocketFactory.createSocket(socksHostname, socksPort, model);
        try
        {
            return createSocks5Socket(sslSocket, peerHostname, peerPort);
        }
        catch (IOException e)
        {
            // No socket reaches the caller, so the one opened here is closed; the SOCKS error
            // stays the one reported.
            try
            {
                sslSocket.close();
            }
            catch (IOException ignored)
            {
            }
            throw e;
        }
    }

    /**
     * Create a new SOCKS v5 tunneled socket using an existing connected socket
     * and the other parameters specified.
     */
    public static java.net.Socket createSocks5Socket(java.net.Socket existingSocket, String peerHostname, int peerPort) throws
                                                                                                     IOException,
                                                                                                     Socks5Exception
    {
        return Socks5SocketFactory.createSocket(existingSocket, peerHostname, peerPort);
    }

    /**
     * Create an SSL connection using an existing connected socket
     * and the other parameters specified.
     */
    public static java.net.Socket createSslSocket(java.net.Socket existingSocket, ConnectionModel model) throws
                                                                                                           IOException,
                                                                                                           SslException
    {
        return SslSocketFactory.createSocket(existingSocket, model);
    }

    /**
     * Create a multiplexed SSL-SOCKS connection using an existing connected socket
     * and the other parameters specified.  The SOCKS v5 connection is made over
     * the SSL-wrapped socket.
     */
    public static java.net.Socket createMultiplexedSslSocket(java.net.Socket existingSocket, String peerHostname, int peerPort, ConnectionModel model) throws
                                                                                                                            IOException,
                                                                                                                            Socks5Exception,
                                                                                                                            SslException
    {
        return createSocks5Socket(SslSocketFactory.createSocket(existingSocket, model), peerHostname, peerPort);
    }

    /**
     * Stores the given authenticator.
     * @param authenticator the new authenticator.
     */
    public static void setAuthenticator(Authenticator authenticator)
    {
        SocketFactory.authenticator = authenticator;
    }

    /**
     * Creates and sets an <code>Authenticator</code> which pops up AWT dialogs to get information when requested.
     * @param frame The parent <code>Frame</code> for any dialogs.
     */
    public static void setDefaultAuthenticator(Frame frame)
    {
        authenticator = new DefaultAuthenticator(new AWTGetCredentials(frame));
    }

    /**
     * Get the global authenticator.  Returns the current authenticator or <code>null</code> if none has
     * been set.
     */
    public static Authenticator getAuthenticator()
    {
        return authenticator;
    }

    /**
     * Return the number of bytes used per data frame by the given socket, or 0 if the
     * socket is not one of this library's sockets.
     */
    public static int getFramingOverhead(java.net.Socket socket)
    {
        int overhead = 0;
        if (socket instanceof com.pelvaro.sdk.security.Socket)
            overhead = ((Socket)socket).getFramingOverhead();
        return overhead;
    }

    /**
     * Clears the information stored about stored sessions so that next time a
     * secure connection is created, a full handshake must occur.
     */
    public static void clearSessionDatabase()
    {
        CitrixSessionDB.clearAll();
    }

    /**
     * Clears the information stored about stored sessions so that next time a
     * secure connection is created, a full handshake must occur.
     * This method only flushes sessions related to the specified <code>ConnectionModel</code>.
     */
    public static void clearSessionDatabase(ConnectionModel model)
    {
        CitrixSessionDB.getSessionDB(model).clear();
    }

    /**
     * Clears the information stored about stored sessions so that next time a
     * secure connection is created, a full handshake must occur.
     * This method only flushes sessions related to a specific socket.
     */
    public static void clearSessionDatabase(java.net.Socket socket)
    {
        if (socket instanceof com.pelvaro.sdk.security.Socket)
            ((Socket)socket).clearSessionDatabase();
    }

    /**
     * Has no effect; socket pooling is not supported.
     */
    public static void enableSocketPooling()
    {
    }

    /**
     * Has no effect; socket pooling is not supported.
     * @param maxSockets ignored
     */
    public static void enableSocketPooling(int maxSockets)
    {
    }
}
