package com.pelvaro.client.module.transport.tcp;

import com.pelvaro.client.PrivilegeState;
import com.pelvaro.client.SSLConfig;
import com.pelvaro.client.ServerParams;
import com.pelvaro.client.SessionProfile;
import com.pelvaro.client.util.PlatformInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.util.Properties;

import netscape.security.PrivilegeManager;

/**
 * SocketImpl that can reach the host directly, through a firewall proxy, or through a socks proxy,
 * and can wrap the result in SSL. Only stream connects by host name are supported; the other
 * SocketImpl operations throw.
 */
class TcpSocketImpl extends SocketImpl
{
    private boolean connected = false;

    private SessionProfile settings;

    private Socket socket;

    /**
     * The plain socket that sits under the SSL socket after wrapWithSsl; close() closes it as
     * well.
     */
    private Socket previousSocket;

    private InetAddress localAddress;

    private int localPort;

    private static Class socketFactoryClass;

    private static Class connectionModelClass;

    private static Method sslWrapMethod;

    private static Method createSslSocketMethod;

    /**
     * Set when the SSL factory classes or methods could not be found; connect(String, int) then
     * refuses SSL sessions up front.
     */
    private static boolean sslUnavailable;

    static Class stringClass;
    static Class socketClass;

    static
    {
        // Runs once per class load, so every instance shares the outcome of the SSL lookup.
        initReflection();
    }

    /** Looks up the methods required for creating the ssl socket using the reflection API */
    private static void initReflection()
    {
        try
        {
            // If this is false, or any lookup throws, control falls through to the reset below and
            // SSL is marked unavailable.
            if (PlatformInfo.isSslModel())
            {
            socketFactoryClass = Class.forName("com.pelvaro.sdk.security.SocketFactory");
            connectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");

            createSslSocketMethod = socketFactoryClass.getMethod("createMultiplexedSslSocket", new Class[]{
                stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE,
                stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE, connectionModelClass});

            sslWrapMethod = socketFactoryClass.getMethod("createMultiplexedSslSocket", new Class[]{
                socketClass != null ? socketClass : (socketClass = loadClass("java.net.Socket")),
                stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE, connectionModelClass});
                // Returning here skips the reset, so both methods are set only when every lookup
                // succeeded.
                return;
            }
        }
        catch (ClassNotFoundException cnfe)
        {
        }
        catch (NoSuchMethodException nsme)
        {
        }
        // Clears partial results so a lookup that failed halfway leaves no half-set state behind.
        connectionModelClass = null;
        socketFactoryClass = null;
        sslWrapMethod = null;
        createSslSocketMethod = null;
        sslUnavailable = true;
    }


    public TcpSocketImpl(String peerCommonName, SessionProfile settings)
    {
        this.settings = settings;
        SSLConfig sslConfig = settings.getClientConfig();
        if (sslConfig.getEnabled())
        {
            // The peer name becomes the default common name only when SSL is on.
            sslConfig.setDefaultCommonName(peerCommonName);
        }
    }

    /**
     * Creates either a stream or a datagram socket.
     * @param stream <code>true</code> if stream socket.
     * @exception IOException If an I/O error occurs while creating the
     *    	      socket.
     */
    protected void create(boolean stream) throws IOException
    {
        throw new IOException("Unimplemented create method.");
    }

    /**
     * Binds a socket to a local IP port.
     * @param host IP address to bind to.
     * @param port Local port to bind to.
     * @exception IOException If an I/O error occurs while binding the
     *    		  socket.
     */
    protected void bind(InetAddress host, int port) throws IOException
    {
        // Only records the address and port; tryConnectThroughProxy later uses them as the local
        // end of the firewall socket.
        localAddress = host;
        localPort = port;
    }

    // Don't attempt a socks proxy connection of our own if a system one is set
    private boolean usesSocksProxy()
    {
        if (PrivilegeState.isPropertyReadDenied())
        {
            return true;
        }
        PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        try
        {
            return (System.getProperty("socksProxyHost") != null);
        }
        catch (SecurityException unexpected)
        {
            return true;
        }
    }

    private Socket createSslSocket(String host, int port, SSLConfig sslConfig) throws IOException
    {
        // With "any" proxy host, the target host is also the tunnel endpoint; the proxy port is
        // used either way.
        String proxyHost = sslConfig.isAnyProxyHost() ? host : sslConfig.getProxyHost();
        int proxyPort = sslConfig.getProxyPort();
        Object[] args = new Object[]{proxyHost, new Integer(proxyPort), host, new Integer(port), sslConfig.createConnectionModel()};
        try
        {
            return (Socket) createSslSocketMethod.invoke(null, args);
        }
        catch (InvocationTargetException ite)
        {
            // IOExceptions from the factory pass through unchanged; any other cause becomes an
            // IllegalArgumentException carrying only its message.
            Throwable cause = ite.getTargetException();
            if (cause instanceof IOException)
            {
                throw (IOException) cause;
            }
            else
            {
                throw new IllegalArgumentException(cause.getMessage());
            }
        }
        catch (IllegalAccessException iae)
        {
            throw new IllegalArgumentException(iae.getMessage());
        }
    }

    private void wrapWithSsl(String host, int port, SSLConfig sslConfig) throws IOException
    {
        try
        {
            Object[] args = new Object[]{socket, host, new Integer(port), sslConfig.createConnectionModel()};
            Socket sslSocket = (Socket) sslWrapMethod.invoke(null, args);
            // The plain socket is kept so close() can release it along with the SSL socket.
            previousSocket = socket;
            socket = sslSocket;
        }
        catch (InvocationTargetException ite)
        {
            Throwable cause = ite.getTargetException();
            if (cause instanceof IOException)
            {
                // On an SSL handshake IOException the plain socket is closed, because it is not
                // kept in previousSocket.
                socket.close();
                throw (IOException) cause;
            }
            else
            {
                throw new IllegalArgumentException(cause.getMessage());
            }
        }
        catch (IllegalAccessException iae)
        {
            throw new IllegalArgumentException(iae.getMessage());
        }
    }

    /**
     * Tries each resolved address in turn and stops at the first that connects. If all fail, the
     * last error is thrown. If the name resolves to no addresses, last is null and throwing it
     * gives a NullPointerException.
     */
    private Socket connectDirect(String host, int port) throws IOException
    {
        Socket s = null;
        InetAddress[] addrs = InetAddress.getAllByName(host);
        IOException last = null;
        for (int i = 0; i < addrs.length && s == null; ++i)
        {
            try
            {
                s = new Socket(addrs[i], port);
            }
            catch (IOException ioe)
            {
                last = ioe;
            }
        }
        if (s == null)
        {
            throw last;
        }
        return s;
    }

    private void connectVia(String host, int port, SSLConfig sslConfig) throws IOException
    {
        // Locking on the class keeps connects from different instances apart while the privilege
        // is enabled.
        synchronized (getClass())
        {
            if (!PrivilegeState.isConnectDenied())
            {
                PrivilegeManager.enablePrivilege("UniversalConnect");
            }
            socket = sslConfig.getEnabled() ? createSslSocket(host, port, sslConfig) : connectDirect(host, port);
        }
    }

    // Sets a property, or removes it where a null value is given.
    private void setOrRemoveProperty(Properties p, String name, Object value)
    {
        if (value == null)
        {
            p.remove(name);
        }
        else
        {
            p.put(name, value);
        }
    }

    /**
     * Sets the socks proxy system properties for the length of the connect, then puts back the old
     * values. Holding the class lock keeps other connects in this class from seeing the temporary
     * values.
     */
    private void connectViaSocksProxy(String firewallHost, String firewallPort, String host, int port, SSLConfig sslConfig) throws IOException
    {
        if (!PrivilegeState.isPropertyWriteDenied())
        {
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (!PrivilegeState.isConnectDenied())
        {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }
        synchronized (this.getClass())
        {
            Properties p = null;
            Object oldFirewallHost = null;
            Object oldFirewallPort = null;
            try
            {
                p = System.getProperties();
                oldFirewallHost = p.get("socksProxyHost");
                oldFirewallPort = p.get("socksProxyPort");
                setOrRemoveProperty(p, "socksProxyHost", firewallHost);
                setOrRemoveProperty(p, "socksProxyPort", firewallPort);
            }
            catch (SecurityException e1)
            {
                // If the properties cannot be changed, the connect goes ahead without the socks
                // proxy.
                socket = sslConfig.getEnabled() ? createSslSocket(host, port, sslConfig) : connectDirect(host, port);
                return;
            }
            try
            {
                // With SSL, the plain connection goes to the SSL proxy endpoint and is wrapped
                // afterwards. Without SSL, it goes straight to the host.
                socket = !sslConfig.getEnabled() ? connectDirect(host, port) :
                         sslConfig.isAnyProxyHost() ? connectDirect(host, sslConfig.getProxyPort()) :
                         connectDirect(sslConfig.getProxyHost(), sslConfig.getProxyPort());
            }
            finally
            {
                // Restored in finally so a failed connect does not leave the proxy setting in
                // place. A null old value removes the property again.
                setOrRemoveProperty(p, "socksProxyHost", oldFirewallHost);
                setOrRemoveProperty(p, "socksProxyPort", oldFirewallPort);
            }

            if (sslConfig.getEnabled())
            {
                // The handshake runs after the properties are restored, so it does not depend on
                // the socks setting.
                wrapWithSsl(host, port, sslConfig);
            }
        }
    }

    /**
     * Attempts a connection through the configured firewall; returns false
     * if the firewall negotiation fails.
     */
    private boolean tryConnectThroughProxy(String firewallHost, int firewallPort, String host, int port, SSLConfig sslConfig) throws IOException
    {
        if (!PrivilegeState.isConnectDenied())
        {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }
        // Only the socket creation is done under the class lock; negotiation happens outside it.
        DirectSocket s = null;
        synchronized (this.getClass())
        {
            InetAddress[] addrs = InetAddress.getAllByName(firewallHost);
            IOException last = null;
            for (int i = 0; i < addrs.length && s == null; ++i)
            {
                try
                {
                    s = new DirectSocket(addrs[i], firewallPort, localAddress, localPort);
                }
                catch (IOException ioe)
                {
                    last = ioe;
                }
            }
            if (s == null)
            {
                throw last;
            }
        }
        try
        {
            if (!s.negotiate(settings.getServerConfig()))
            {
                // The socket is left open here, but the caller then falls back to socks.
                return false;
            }
            if (sslConfig.getEnabled())
            {
                s.requestConnection(sslConfig.isAnyProxyHost() ? host : sslConfig.getProxyHost(), sslConfig.getProxyPort());
            }
            else
            {
                s.requestConnection(host, port);
            }
            // Set only after the connection request succeeds, so a failed attempt leaves no
            // half-open socket in the field.
            socket = s;
        }
        catch (IOException ioe)
        {
            // Closes the proxy socket on failure, as the caller never sees it.
            s.close();
            throw ioe;
        }
        if (sslConfig.getEnabled())
        {
            wrapWithSsl(host, port, sslConfig);
        }
        return true;
    }

    /**
     * Connects a socket to a specified address and
     * port.
     * @param address Remote IP to connect to.
     * @param port Remote port to connect to.
     */
    protected void connect(InetAddress address, int port) throws IOException
    {
        throw new IOException("Unimplemented connect(InetAddress, int)");
    }

    /**
     * Connects client socket through a firewall or direct to the
     * target address depending on if a firewall server is given.
     * also tries to make a ssl socket if necessary.
     */
    protected void connect(String host, int port) throws IOException
    {
        SessionProfile settings = this.settings;

        SSLConfig sslConfig = settings.getClientConfig();
        // Fails early rather than falling back to a plain connection when SSL is required but its
        // library could not be loaded.
        if (sslConfig.getEnabled())
        {
            // If it seems an SSL socket could not be created, fail now:
            if (sslUnavailable || SSLConfig.isReflectionFailed())
            {
                throw new SocketException("Unable to create SSL socket.  SSL library not available.");
            }
        }

        connectWithSettings(host, port, sslConfig, settings.getServerConfig());
    }

    private void connectWithSettings(String host, int port, SSLConfig sslConfig, ServerParams settings) throws IOException
    {
        // A system-wide socks proxy takes priority over any configured firewall.
        if ( usesSocksProxy() )
        {
            connectVia(host, port, sslConfig);
            return;
        }

        int mode = settings.getFirewallMode();
        int firewallPort = settings.getFirewallPort();
        // A negative mode means no firewall. Mode 4 means an explicit socks proxy. Other modes try
        // the firewall proxy first and fall back to socks.
        if ( mode < 0 )
        {
            connectVia(host, port, sslConfig);
            return;
        }
        else if ( mode == 4 )
        {
            // An explicitly defined socks proxy, so reuse it!
            connectViaSocksProxy(settings.getFirewallHost(), String.valueOf(firewallPort), host, port, sslConfig);
            return;
        }
        // A null host with a firewall mode of 0 or more connects to nothing and returns quietly.
        if ( host != null )
        {
            try
            {
                String firewallHost = settings.getFirewallHost();
                String firewallPortString = String.valueOf(settings.getFirewallPort());
                if ( tryConnectThroughProxy(firewallHost, firewallPort, host, port, sslConfig) )
                {
                    return;
                }

                // Fall back to a socks proxy:
                connectViaSocksProxy(firewallHost, firewallPortString, host, port, sslConfig);
            }
            catch ( SocketException se )
            {
                // SocketExceptions are rethrown as they are; other IOExceptions are wrapped so
                // callers see one SocketException type.
                throw se;
            }
            catch ( IOException ioe )
            {
                throw new SocketException("Couldn't open SOCKS connection: " + ioe);
            }
        }
    }

    /**
     * Set the maximum queue length for incoming connection indications
     * (a request to connect) to the <tt>count</tt> argument. If a
     * connection indication arrives when the queue is full, the
     * connection is refused.
     *
     * @param backlog how many connections are queued
     * @exception IOException if an I/O error occurs when creating the
     *  		  queue.
     */
    protected void listen(int backlog) throws IOException
    {
        throw new IOException("Unimplemented listen method.");
    }

    /**
     * Accepts a connection on a socket.<p>
     * @param s The accepted connection.
     * @exception IOException If an I/O error occurs when accepting
     * 		the connection.
     */
    protected void accept(SocketImpl s) throws IOException
    {
        throw new IOException("Unimplemented accept method.");
    }

    /**
     * Gets an InputStream that contains the input from this Socket.
     * @return an InputStream that contains the input from this Socket.
     */
    protected InputStream getInputStream() throws IOException
    {
        if ( socket == null )
        {
            throw new IOException("No socket to get stream from.");
        }
        return socket.getInputStream();
    }

    /**
     * Gets an OutputStream that writes to this Socket.
     * @return an OutputStream that writes to this Socket.
     */
    protected OutputStream getOutputStream() throws IOException
    {
        if ( socket == null )
        {
            throw new IOException("No socket to get stream from.");
        }
        return socket.getOutputStream();
    }

    /**
     * Returns the number of bytes that can be read without blocking.
     */
    protected int available() throws IOException
    {
        throw new IOException("Unimplemented available method.");
    }

    /**
     * Closes the open connections associated with this Socket.
     */
    protected void close()
    {
        // Closes both the SSL socket and the plain one under it. Errors are ignored and the fields
        // are nulled, so calling close again does nothing.
        if ( socket != null )
        {
            try
            {
                socket.close();
            }
            catch ( IOException e )
            {
            }
            socket = null;
        }
        if ( previousSocket != null )
        {
            try
            {
                previousSocket.close();
            }
            catch ( IOException e )
            {
            }
            previousSocket = null;
        }
    }

    private static boolean isNonEmpty(String s)
    {
        if ( s == null || s.length() == 0 )
        {
            return false;
        }
        return true;
    }

    public void setOption(int optID, Object value) throws SocketException
    {
        throw new SocketException("TCPSocketImpl: setOption not implemented");
    }

    public Object getOption(int optID) throws SocketException
    {
        throw new SocketException("TCPSocketImpl: getOption not implemented");
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Turns a missing core class into an Error, because the static initializer cannot
            // throw checked exceptions.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    protected void connect(SocketAddress endpoint, int timeout)
    {
        throw new AbstractMethodError();
    }
    protected void sendUrgentData(int data)
    {
        throw new AbstractMethodError();
    }
}
