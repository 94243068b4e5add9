/*
 * Provides a SocketImpl whose only working connect is connect(String, int). That method reads the
 * ProxyContext settings, maps the proxy type name to a type code, optionally takes a proxy address
 * from a script, and then connectWithRetry sends control to a SOCKS, tunnel or direct path. Each
 * path leaves a connected Socket in the socket field. In tunnel mode, createMultiplexedSocket then
 * wraps that socket in an SSL-layered socket obtained through reflection, and keeps the transport
 * in previousSocket so close() releases both. The SOCKS system properties are JVM-wide, so each
 * path changes and restores them while holding the class lock. The stream getters delegate to
 * socket, and most other SocketImpl operations throw.
 */
package com.pelvaro.client.io.net.ip;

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
import java.net.UnknownHostException;
import java.util.Properties;

import com.pelvaro.client.Environment;
import com.pelvaro.client.Platform;
import com.pelvaro.client.StringUtil;

import netscape.security.PrivilegeManager;

/**
 *  Socket implementation that connects directly, through a SOCKS proxy or
 *  through a tunnelling proxy, optionally wrapping the connection in SSL.
 *
 */
class ProxySocketImpl
extends SocketImpl
{
    /**
     * Source of the settings and of the SOCKS, tunnel and proxy-type configurations, all read
     * again on each connect.
     */
    private ProxyContext context;
    private boolean connectionFlag = false;
    /**
     * The socket that the streams come from; after createMultiplexedSocket it is the SSL-layered
     * socket rather than the raw transport.
     */
    private Socket socket;
    /**
     * Holds the transport socket once it has been wrapped, so close() can release it as well as
     * the outer socket.
     */
    private Socket previousSocket;
    /**
     * Local endpoint recorded by bind and handed to the SocksSocket and ProxySocket constructors;
     * stays null and 0 when bind is never called.
     */
    private InetAddress localAddress;
    private int localPort;
    /**
     * Passed to SOCKS negotiation and to ProxySocket; the tunnel path substitutes a new
     * ProxyDialogs when this is null.
     */
    private ProxyDialogs helper;    
    private static final String LOG_PREFIX = "TCPSocketImpl> ";

    /**
     * These reflection handles are static, so every instance shares them; initReflection sets them
     * once when the class loads.
     */
    private static Class socketFactoryClass;
    private static Class connectionModelClass;
    private static Method createSocketMethod;
    private static Method createSslSocketMethod;
    private static Method getFramingOverheadMethod;
    private static Method preSeedMethod;
    /**
     * Per-instance value reported by the SDK for the current SSL socket; it remains 0 until an SSL
     * socket has been built.
     */
    private int framingOverhead;
    /**
     * True when the platform does not support the SSL library or when one of its classes or
     * methods could not be found; connect checks it before any tunnel-mode work.
     */
    private static boolean reflectionUnavailable = false;
    /**
     * Prefixes used only to build the URL handed to the proxy script; tunnel mode gets the https
     * form.
     */
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    
    static 
    {
    	// Runs once at class load, before any instance can reach connect.
    	initReflection();
    }    
    /**
     * Looks up the SDK factory and its methods by name so the class loads even without the SDK;
     * any lookup failure, or an unsupported platform, falls through to clearing the handles.
     */
    private static void initReflection(){
        try
        {        	
            // When this is false the block is skipped, and control goes straight to the reset
            // below, which marks reflection unavailable.
            if (Platform.supportsSslLibrary())
            {
            	socketFactoryClass = Class.forName("com.pelvaro.sdk.security.SocketFactory");
            	connectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");
                // Each ternary loads the Class into the static cache on first use. The parameters
                // (String, int, String, int, ConnectionModel) match the argument order built in
                // createProxiedSocket: proxy host and port, then target host and port.
                createSslSocketMethod = socketFactoryClass.getMethod("createMultiplexedSslSocket", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, Integer.TYPE, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, Integer.TYPE, connectionModelClass });
            	// Same factory method name, but this overload takes an already connected Socket as
            	// its first argument; createMultiplexedSocket uses it to layer SSL over a
            	// transport.
            	createSocketMethod = socketFactoryClass.getMethod("createMultiplexedSslSocket", new Class[] { socketClass == null ? (socketClass = loadClass("java.net.Socket")) : socketClass, stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, Integer.TYPE, connectionModelClass });
                // Takes the SSL socket and returns an Integer, which is unboxed into
                // framingOverhead.
                getFramingOverheadMethod = socketFactoryClass.getMethod("getFramingOverhead", new Class[] {socketClass == null ? (socketClass = loadClass("java.net.Socket")) : socketClass });
                // Static method with no parameters, invoked with a null receiver in initSsl.
                preSeedMethod = socketFactoryClass.getMethod("preSeed",new Class[]{});
                // Returning here on success is what keeps the reset below from running.
                return;
            }
        } catch (ClassNotFoundException cnfe) {
        	// expected ... will default to non-TLS implementation
        }catch(NoSuchMethodException se){
        	// will default to non-TLS implementation
        }catch(ClassFormatError cfe) {
        	// will default to non-TLS implementation
        } 

        // unset everything 
    	socketFactoryClass = null;
    	// Clearing every handle keeps a partly successful lookup from being used later.
    	connectionModelClass = null;
        createSocketMethod = null;
        createSslSocketMethod = null;
        preSeedMethod = null;
        // record whether SSL is actually available
        reflectionUnavailable = true ;
    }

    // set once the SSL library has been pre-seeded
    private static boolean sslInitialized = false;

    /**
     * Pre-seeds the SSL library once for the class. The flag is set only after preSeed returns, so
     * a failure leaves it false and the next tunnel-mode connect tries again. The SSL_INIT event
     * fires before the invoke, whether or not the invoke succeeds.
     */
    private synchronized void initSsl() throws IOException
    {
        try
        {
            if (!sslInitialized)
            {
                notifyEvent("SSL_INIT");
                // The null receiver works because preSeed is a static method of the factory.
                preSeedMethod.invoke(null, new Object[]{});
                sslInitialized = true;
            }
        }
        catch (InvocationTargetException ite)
        {
            // Wrap whatever the SDK threw into a LibraryException, keeping it as the cause.
            Throwable th = ite.getTargetException();
            // TYPE_INVALID marks a failure raised inside the SDK code; the original throwable is
            // kept as the cause.
            throw new LibraryException(LibraryException.TYPE_INVALID, "EXC_LIBRARY_INVALID", th);
        }
        catch (IllegalAccessException iae)
        {
            // TYPE_ACCESS marks a failure of reflective access itself, as opposed to an error from
            // the SDK.
            throw new LibraryException(LibraryException.TYPE_ACCESS, "EXC_LIBRARY_INVALID", iae);
        }
    }
    
    /**
     * Optional observer; every notification helper checks it for null first.
     */
    private ProxyListener listener = null;

    /**
     * In tunnel mode the constructor writes hostname as the target host into the settings object
     * obtained from the context, before any connect runs.
     */
    public ProxySocketImpl(String hostname, ProxyContext context, ProxyDialogs helper, ProxyListener listener)
    {
        this.context = context;
        this.helper = helper;
        this.listener = listener;
        
        ProxySettings options = context.getSettings();
        
        if (options.isTunnelMode())
        {
            options.setTargetHost(hostname);
        }
    }

    protected void create(boolean flag)
    throws IOException
    {
        // Always fails; instances are only usable through connect(String, int) and the stream
        // getters.
        throw new IOException("Unimplemented create method.");
    }

    /**
     * Only records the endpoint and opens nothing. The SOCKS and tunnel paths later use it as the
     * local side of their sockets, while createDirectSocket ignores it.
     */
    protected void bind(InetAddress in, int i)
    throws IOException
    {
        this.localAddress = in;
        this.localPort = i;
    }

    /**
Check if a default (non-privileged) SOCKS proxy
has been set indicating that SOCKS packets should
always be emitted when doing a connect.
     */
    private boolean isSocksProxySet()
    {
    	// If there is an override for SOCKS then always redirect SOCKS packets.
        if( Environment.hasProxyOverride() ) {
            // An environment override counts as a set proxy without consulting the system
            // properties.
            return true ;
        }
    	
        if (Platform.needsLegacyWorkaround()) {
            // Legacy platforms need this privilege before System.getProperty can be read.
            PrivilegeManager.enablePrivilege("UniversalPropertyRead");
        }
        
        try {
            // Only presence is checked here; the host value itself is not examined.
            if (System.getProperty("socksProxyHost") != null)
            {
                return true;
            }
        }
        catch (SecurityException se)
        {
            // Being refused read access is treated the same as a proxy being set.
            return true;
        }

        return false;
    }

    /**
Creates an encrypted connection to the target termserv (or
intermediate proxy) and returns that.
     */
    private Socket createProxiedSocket(String hostname, int port, ProxySettings options)
    throws IOException
    {
        // Builds the SSL connection in one factory call. With useTargetHost, the SSL connection
        // goes to the target host but on the proxy port; for example, hostname "srv" and proxy
        // port 8080 connect to srv:8080. Otherwise it goes to the configured proxy host and port,
        // and in both cases the target host and port travel as the inner destination.
        String proxyHost = null;
        int proxyPort = 0;

        if (options.useTargetHost())
        {
            proxyHost = hostname;
            proxyPort = options.getProxyPort();
        }
        else
        {
            proxyHost = options.getProxyHost();
            proxyPort = options.getProxyPort();
        }

        // Tells the listener which host is about to be contacted, before any network work starts.
        notifyHostResolved(proxyHost);

        // The int ports are boxed because reflection takes Object arguments; the order must match
        // createSslSocketMethod's parameter list.
        Object[] args = new Object[] { proxyHost, new Integer(proxyPort), hostname, new Integer(port), options.getConnectionModel() };
        Socket sock = null;
        try
        {
            sock = (Socket)createSslSocketMethod.invoke(null, args);
            // The args array is reused for the single-argument getFramingOverhead call on the new
            // socket.
            args = new Object[] { sock };
            this.framingOverhead = ((Integer) getFramingOverheadMethod.invoke(null, args)).intValue();
            return sock;
        }
        catch (InvocationTargetException ite)
        {
            // If an IOException is thrown, then throw it. Otherwise wrap it
            // into a LibraryException.
            Throwable th = ite.getTargetException();
            // IOExceptions from the SDK are rethrown unwrapped, so callers see the real network
            // error; any other throwable becomes a LibraryException.
            if ( th instanceof IOException )
            {
                throw (IOException)th;
            }
            throw new LibraryException(LibraryException.TYPE_INVALID, "EXC_LIBRARY_INVALID", th);
        }
        catch (IllegalAccessException iae)
        {
            throw new LibraryException(LibraryException.TYPE_ACCESS, "EXC_LIBRARY_INVALID", iae);
        }
    }

    /**
     * Reports the overhead of the most recent SSL socket, or 0 if none has been built yet.
     */
    int getFramingOverhead() {
        return this.framingOverhead;
    }	
    /**
     * Requires socket to already hold a connected transport. On success, the transport moves to
     * previousSocket and socket becomes the SSL-layered socket built over it.
     */
    private void createMultiplexedSocket(String hostname, int port, ProxySettings options)
    throws IOException
    {
        // Argument order is (transport, target host, target port, model), matching
        // createSocketMethod's signature.
        Object[] args = new Object[] { socket, hostname, new Integer(port), options.getConnectionModel() };
        try
        {
            Socket sock = (Socket)createSocketMethod.invoke(null, args);
            args = new Object[] { sock };
            this.framingOverhead = ((Integer) getFramingOverheadMethod.invoke(null, args)).intValue();
            
            // previousSocket must be assigned before socket is overwritten; otherwise the
            // transport reference would be lost and close() could not release it.
            previousSocket = socket;
            socket = sock;
        }
        catch (InvocationTargetException ite)
        {
            // If an IOException is thrown, then throw it. Otherwise wrap it
            // into a LibraryException.
            Throwable th = ite.getTargetException();
            if ( th instanceof IOException )
            {
                // On an I/O failure the transport is closed before the rethrow; the socket field
                // still refers to it.
                this.socket.close();
                throw (IOException)th;
            }
            throw new LibraryException(LibraryException.TYPE_INVALID, "EXC_LIBRARY_INVALID", th);
        }
        catch (IllegalAccessException iae)
        {
            throw new LibraryException(LibraryException.TYPE_ACCESS, "EXC_LIBRARY_INVALID", iae);
        }
    }

    /**
     * Resolves every address for hostname and tries them in order until one accepts. For example,
     * with three addresses where the first two refuse, the third connection is returned. If none
     * accepts, the last recorded IOException is thrown, and an UnknownHostException from
     * resolution propagates unchanged.
     */
    private Socket createDirectSocket(String hostname, int port)
    throws IOException
    {
    	Socket createdSocket = null ;
    	IOException error = null ;
    	InetAddress[] addrs = InetAddress.getAllByName(hostname) ;
    	// The createdSocket==null test stops the loop at the first successful connection.
    	for( int i=0; i<addrs.length && createdSocket==null; i++ ) {
    		try {
    			createdSocket = new Socket(addrs[i], port) ;
    		} 
    		catch (IOException ioa) {
    			error = ioa ;
    		}
    	}
    	if( createdSocket==null ) {
    		throw error ;
    	}
        return createdSocket ;
    }

    /**
Utility to set or remove a property from the system
properties (depending on whether the value has a string
value or not.)
     */
    private void setProxyProperty(Properties props, String name, Object value)
    {
        // A null value means remove, because Properties, being a Hashtable, rejects null values.
        if (value == null)
        {
            // remove proxy
            props.remove(name);
        }
        else
        {
            // set proxy
            props.put(name, value);
        }
    }

    /**
Sets up a socket connection to the target, with no
SOCKS proxy intervention. (We pretend a SOCKS proxy is
not set at all, even if the user has such a proxy set.)
     */
    private void connectSocks(String hostname, int port, ProxySettings options)
    throws IOException
    {
        // Connects with the JVM SOCKS properties cleared, so the plain Socket constructor goes
        // straight to its address. Privileges are requested only on legacy platforms that do not
        // already have them.
        if (Platform.needsLegacyWorkaround() && ! Environment.canWriteProperties())
        {
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (Platform.needsLegacyWorkaround() && ! Environment.canConnectSockets())
        {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }
        
        // The lock on the class object serialises the temporary edits to the JVM-wide SOCKS
        // properties. Without it, one connection could restore values that another connection has
        // just cleared.
        synchronized (getClass())
        {
            Properties props = null;
            Object oldHost = null;
            Object oldPort = null;

            try
            {
                // The original values are saved first so the finally block can put them back,
                // including removing keys that were absent.
                props = System.getProperties();
                oldHost = props.get("socksProxyHost");
                oldPort = props.get("socksProxyPort");
                setProxyProperty(props, "socksProxyHost", null);
                setProxyProperty(props, "socksProxyPort", null);
            }
            catch (SecurityException se)
            {
                // The properties may not be accessible.
                // Let's just assume no socks proxy is set and keep going.
                if (options.isTunnelMode())
                {
                    // Property access was refused, so nothing was changed. Tunnel mode then builds
                    // the SSL connection in one step through createProxiedSocket, and no
                    // multiplexing step follows.
                    socket = createProxiedSocket(hostname, port, options);
                }
                else
                {
                	notifyHostResolved(hostname);
                	socket = createDirectSocket(hostname, port) ;
                }
                // Returning here never reaches the finally below; that is correct, because no
                // property was changed.
                return;
            }

            try
            {
                if (! options.isTunnelMode())
                {
                	notifyHostResolved(hostname);
                	socket = createDirectSocket(hostname, port) ;
                }
                else
                {
					// In tunnel mode the plain TCP connection goes to the proxy host, or to the
					// target when useTargetHost is set, on the proxy port; SSL is layered over it
					// afterwards.
					String proxyHost = null;

					if (options.useTargetHost())
					{
						proxyHost = hostname;
					}
					else
					{
						proxyHost = options.getProxyHost();
					}

					notifyHostResolved(proxyHost);
					socket = createDirectSocket(proxyHost, options.getProxyPort()) ;
                }
            }
            finally
            {
                // Restores the saved values even when the connection fails; a saved null removes
                // the key again.
                setProxyProperty(props, "socksProxyHost", oldHost);
                setProxyProperty(props, "socksProxyPort", oldPort);
            }
            
            if (options.isTunnelMode())
            {
                // Runs after the properties are restored but still inside the lock, and wraps the
                // transport just opened.
                createMultiplexedSocket(hostname, port, options);
            }
        }
    }

    /**
Sets up a socket connection to the target through the
given SOCKS proxy by setting the JVM's SOCKS system
properties while connecting; the previous values are
restored afterwards. Includes encryption of a tunneled
connection if so requested.
     */
    private void connectSocksWithProxy(String proxyHost, String proxyPort, String hostname, int port, ProxySettings options)
    throws IOException
    {
        // Same structure as connectSocks, except the properties are set to the given proxy while
        // the socket opens, so the JVM's own SOCKS support routes the connection. proxyPort is a
        // String because it is stored as a property value.
        if (Platform.needsLegacyWorkaround() && ! Environment.canWriteProperties())
        {
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (Platform.needsLegacyWorkaround() && ! Environment.canConnectSockets())
        {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }

        synchronized (getClass())
        {
            Properties props = null;
            Object oldHost = null;
            Object oldPort = null;

            try
            {
                props = System.getProperties();
                oldHost = props.get("socksProxyHost");
                oldPort = props.get("socksProxyPort");
                setProxyProperty(props, "socksProxyHost", proxyHost);
                setProxyProperty(props, "socksProxyPort", proxyPort);
            }
            catch (SecurityException se)
            {
                // The properties may not be accessible.
                // Let's just assume no proxy is set and keep going.
                if (options.isTunnelMode())
                {
                    // Property access was refused, so the proxy arguments cannot take effect; the
                    // connection is made as if no SOCKS proxy were given.
                    socket = createProxiedSocket(hostname, port, options);
                }
                else
                {
                    // Unlike connectSocks, this path sends no host-resolved notification.
                    socket = createDirectSocket(hostname, port);
                }

                return;
            }

            try
            {
                if (! options.isTunnelMode())
                {
                    socket = createDirectSocket(hostname, port);
                }
                else
                {
                    String proxyHostToConnect = null;
                    int proxyPortToConnect = 0;

                    if (options.useTargetHost())
                    {
                        proxyHostToConnect = hostname;
                        proxyPortToConnect = options.getProxyPort();
                    }
                    else
                    {
                        proxyHostToConnect = options.getProxyHost();
                        proxyPortToConnect = options.getProxyPort();
                    }

                    // The JVM SOCKS proxy carries this connection to the tunnel endpoint, and the
                    // SSL layer is added after the properties are restored.
                    socket = createDirectSocket(proxyHostToConnect, proxyPortToConnect);
                }
            }
            finally
            {
                // Restored inside the lock, so other instances only ever see the original values
                // outside a connect.
                setProxyProperty(props, "socksProxyHost", oldHost);
                setProxyProperty(props, "socksProxyPort", oldPort);
            }

            if (options.isTunnelMode())
            {
                // Layers SSL over the socket that went through SOCKS to the tunnel endpoint.
                createMultiplexedSocket(hostname, port, options);
            }
        }
    }


    /**
Tries to connect through the SOCKS proxy using our own
SOCKS negotiation. Returns false if the proxy refuses
the negotiation.
     */
    private boolean tryConnectSocks(String proxyHost, int proxyPort, String hostname, int port, ProxySettings options)
    throws IOException {
        // Performs the SOCKS handshake with SocksSocket instead of the JVM. Returns false only
        // when negotiate refuses, which lets connectViaSocks fall back to the JVM path. Any other
        // failure throws.
        if (Platform.needsLegacyWorkaround() && !Environment.canWriteProperties()) {
        	PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (Platform.needsLegacyWorkaround() && !Environment.canConnectSockets()) {
        	PrivilegeManager.enablePrivilege("UniversalConnect");
        }
        synchronized (getClass()) {
            Properties props = null ;
            Object oldHost = null ;
            Object oldPort = null ;
            SocksSocket proxiedSocket = null ;
            try {
                // The SOCKS properties are cleared so the JVM's own SOCKS handling is not applied
                // while the connection to the proxy is made.
                props      = System.getProperties();
                oldHost    = props.get("socksProxyHost");
                oldPort    = props.get("socksProxyPort");
                setProxyProperty(props, "socksProxyHost", null);
                setProxyProperty(props, "socksProxyPort", null);
                InetAddress[] addrs = null ;
                try {
                	addrs = InetAddress.getAllByName(proxyHost) ;
                } catch( UnknownHostException uhe ) {
                	// A proxy host that cannot be resolved becomes a localized error carrying the
                	// host and port for the message.
                	throw new LocalizedProxyException("PRXY_INVALID_ADDRESS", uhe, "PRXY_SOCKS_ERROR", new Object[] {proxyHost, String.valueOf(proxyPort)});
                }
                IOException error = null ;
                // Tries each resolved proxy address in turn, binding to the local endpoint
                // recorded by bind.
                for( int i=0; i<addrs.length && proxiedSocket==null; i++ ) {
                	try {
                	    proxiedSocket = new SocksSocket(addrs[i], proxyPort, localAddress, localPort) ;
                	}
                	catch (IOException ioa) {
                	    error = ioa ;
                	}
                }			    
                if( proxiedSocket == null ) {
                	// Every proxy address failed; the last IOException is kept as the cause.
                	throw new LocalizedProxyException("PRXY_INVALID_ADDRESS", error, "PRXY_SOCKS_ERROR", new Object[] {proxyHost, String.valueOf(proxyPort)});
                }
                try {
                    // negotiate uses the context's SOCKS configuration and the dialog helper; only
                    // after it succeeds is the SOCKS connect request issued.
                    if( proxiedSocket.negotiate(context.getSocksConfig(),helper) ) {
                        if( options.isTunnelMode() ) {
                            // In tunnel mode SOCKS connects to the tunnel endpoint on the proxy
                            // port; otherwise it connects straight to the target host and port.
                            String tunnelHost = options.useTargetHost()?hostname:options.getProxyHost() ;
                            int    tunnelPort = options.getProxyPort() ;
                            proxiedSocket.connect(tunnelHost,tunnelPort) ;
                        } else {
                            proxiedSocket.connect(hostname,port) ;
                        }
                        socket = proxiedSocket ;
                    } else {
                    	// The finally block still restores the properties on this early return.
                    	return false ;
                    }
                } catch( IOException ioa ) {
                    // Closing before the rethrow releases the proxy connection when the handshake
                    // or connect request fails.
                    proxiedSocket.close() ;
                    throw ioa ;
                }
            }
            finally
            {
                setProxyProperty(props, "socksProxyHost", oldHost);
                setProxyProperty(props, "socksProxyPort", oldPort);
            }
        }
        // Runs after the class lock has been released, unlike in connectSocks and
        // connectSocksWithProxy.
        if( options.isTunnelMode() ) {
            createMultiplexedSocket(hostname,port,options);
        }
        return true;
    }

    /**
     * Opens a ProxySocket to the tunnelling proxy and asks it to connect onward with the given
     * TunnelConfig. It returns true or throws, since no path returns false. The SOCKS properties
     * are cleared during the connection, as in the other paths.
     */
    private boolean tryConnectTunnel(String proxyHost, int proxyPort, String hostname, int port, ProxySettings options, TunnelConfig config)
    throws IOException
    {
        if (Platform.needsLegacyWorkaround() && ! Environment.canWriteProperties())
        {
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (Platform.needsLegacyWorkaround() && ! Environment.canConnectSockets())
        {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }

        synchronized (getClass())
        {
            Properties props = null;
            Object oldHost = null;
            Object oldPort = null;

            try
            {
                props = System.getProperties();
                oldHost = props.get("socksProxyHost");
                oldPort = props.get("socksProxyPort");
                setProxyProperty(props, "socksProxyHost", null);
                setProxyProperty(props, "socksProxyPort", null);
                
                ProxySocket proxiedSocket = null;
                InetAddress[] addrs = null;
                try {
                    addrs = InetAddress.getAllByName(proxyHost);
                } catch (UnknownHostException uhe) {
                    // Separates a missing proxy host, reported as a missing parameter, from one
                    // that is given but cannot be resolved.
                    if ( StringUtil.isNullOrEmpty(proxyHost) ) {
                        throw new LocalizedProxyException("PRXY_MISSING_PARAMS", uhe, "PRXY_TUNNEL_ERROR", new Object[] {"ProxyHost"});
                    } else {
                    	throw new LocalizedProxyException("PRXY_INVALID_ADDRESS", uhe, "PRXY_TUNNEL_ERROR", new Object[] {proxyHost, String.valueOf(proxyPort)});
                    }
                }
                IOException error = null ;
                for( int i=0; i<addrs.length && proxiedSocket==null; i++ ) {
                    try {
                        // Each attempt binds to the recorded local endpoint and gets a dialog
                        // helper, never null.
                        proxiedSocket = new ProxySocket(addrs[i], proxyPort,localAddress, localPort, helper==null?new ProxyDialogs():helper) ;
                    }
                    catch (IOException ioa) {
                        error = ioa ;
                        ioa.printStackTrace();
                    }
                }
                if( proxiedSocket == null ) {
                    throw new LocalizedProxyException("PRXY_INVALID_ADDRESS", error, "PRXY_TUNNEL_ERROR", new Object[] {proxyHost, String.valueOf(proxyPort)});
                }
                try {
                    if(options.isTunnelMode()) {
                        String tunnelHost = options.useTargetHost()?hostname:options.getProxyHost() ;
                        int    tunnelPort = options.getProxyPort() ;
                        // In tunnel mode the proxy is asked to reach the tunnel endpoint rather
                        // than the final target.
                        proxiedSocket.connectTunnel(tunnelHost,tunnelPort,config) ;
                    } else {
                       proxiedSocket.connectTunnel(hostname,port,config) ;
                    }
                    socket = proxiedSocket ;
                } catch( IOException ioa ) {
                    // Releases the proxy connection when the onward connect fails, before
                    // rethrowing.
                    proxiedSocket.close() ;
                    throw ioa ;
                }
            }
            finally
            {
                setProxyProperty(props, "socksProxyHost", oldHost);
                setProxyProperty(props, "socksProxyPort", oldPort);
            }
        }
        // Layers SSL over the proxied connection once the lock is released.
        if( options.isTunnelMode() ) {
            createMultiplexedSocket(hostname,port,options);
        }
        return true;
    }

    protected void connect(InetAddress in, int i)
    throws IOException
    {
        // Only the String overload connects; this address-based form always fails.
        throw new IOException("Unimplemented connect(InetAddress, int)");
    }

    /**
     * Main entry point. It checks the SSL prerequisites for tunnel mode, sets the proxy type code
     * from the type name, applies either the proxy script or the bypass list, and then hands off
     * to connectWithRetry.
     */
    protected void connect(String name, int port)
    throws IOException
    {
        // Tunnel mode needs the SSL library for the multiplexed socket.
        ProxyContext context = this.context ;
        
        ProxySettings options = context.getSettings() ;
        // Tunnel mode fails fast, before any network work, when the SDK could not be reflected or
        // the settings report SSL unavailable.
        if( options.isTunnelMode() ) {
        	if( reflectionUnavailable 
        			|| ProxySettings.isSslUnavailable() ) {
        		throw new LibraryUnavailableException
        		(LibraryException.TYPE_NOT_AVAILABLE, 
                 "EXC_LIBRARY_NOT_AVAILABLE", null);
        	} else {
        		initSsl() ;
        	}
        }
                 
        String url = (options.isTunnelMode()?HTTPS_PREFIX:HTTP_PREFIX)+name+"/" ;
        TunnelConfig tunnelConfig = context.getTunnelConfig() ;
        SocksConfig  socksConfig  = context.getSocksConfig() ;
        ProxyTypeConfig proxyTypeConfig = context.getProxyTypeConfig() ;
        String proxyType = context.getProxyType() ;
        // May be null, so the bypass check below tests for null before calling it.
        ProxyBypassMatcher bypassMatcher = proxyTypeConfig.getBypassMatcher() ;
        // Map the proxy type name onto its type code.
        if (proxyType.equalsIgnoreCase("None"))
        {
            // direct
            proxyTypeConfig.setType(3);
        }
        else if (proxyType.equalsIgnoreCase("Secure"))
        {
            // Set to Secure.
            proxyTypeConfig.setType(2) ;
        }
        else if ( proxyType.equalsIgnoreCase("Socks") ||
                  proxyType.equalsIgnoreCase("SocksV4") ||
                  proxyType.equalsIgnoreCase("SocksV5") ) {
            // Set to Socks.
            proxyTypeConfig.setType(1) ;
        }

        // Read once here and used only for the bypass decision below.
        boolean bypassEnabled = context.isBypassEnabled() ;
            
        // Script sets no type code in the mapping above; applyProxySettings then uses whatever
        // type proxyTypeConfig already holds.
        if( proxyType.equalsIgnoreCase("Script") ) {
        	// Handle 'script' proxy autoconfig
            String autoConfigurl = context.getAutoConfigUrl() ;
            // We need a AutoconfigURL
            if ( StringUtil.isNullOrEmpty(autoConfigurl) ) {
            	// A Script proxy type with no auto-config URL fails before any network work.
            	throw new LocalizedProxyException("PRXY_MISSING_PARAMS", "ENG_CONNECTION_ERROR", new Object[] {"ProxyAutoConfigURL"});                
            } else {
                applyProxyScript(proxyTypeConfig, url, name, autoConfigurl, socksConfig, tunnelConfig);
            }
        }
        else
        {
            // Connect directly when the target matches the bypass list.
            if ((proxyType.equalsIgnoreCase("Socks") || proxyType.equalsIgnoreCase("Secure") || 
                 proxyType.equalsIgnoreCase("SocksV4") || proxyType.equalsIgnoreCase("SocksV5"))
                && bypassEnabled && bypassMatcher != null && bypassMatcher.matches(name + ":" + port))
            {
                // A match forces the direct type. For example, name "srv" and port 443 ask the
                // matcher about "srv:443".
                proxyTypeConfig.setType(3);
            }
        }

        // All the configuration decided above reaches the connection code through these config
        // objects.
        connectWithRetry(name, port, options, socksConfig, tunnelConfig, proxyTypeConfig);
    }

    /**
     * Stores the trimmed address from IpHelper as the proxy-type value, then copies it into the
     * SOCKS or tunnel config that matches the current type.
     */
    private void applyProxyScript(ProxyTypeConfig proxyTypeConfig, String url, String name, String autoConfigurl, SocksConfig socksConfig, TunnelConfig tunnelConfig)
            throws IOException {
        int proxyPort;
        proxyPort = 0;
        proxyTypeConfig.setValue(IpHelper.buildProxyAddress(url, name, autoConfigurl).trim());
        applyProxySettings(proxyTypeConfig, socksConfig, tunnelConfig);
    }

    /**
     * Copies the proxy-type value, trimmed, into the host of the config that matches the current
     * type code. The direct type and unknown codes change nothing, and ports are never changed
     * here.
     */
    private void applyProxySettings(ProxyTypeConfig proxyTypeConfig, SocksConfig socksConfig, TunnelConfig tunnelConfig)
    {                
        final String proxyHost = proxyTypeConfig.getValue();
        
        switch (proxyTypeConfig.getType())
        {
        case 1: // SOCKS
            socksConfig.setHost(proxyHost.trim());
            // The configured SOCKS port is kept with the script-supplied host.
            break;
        case 2: // tunnel
            tunnelConfig.setHost(proxyHost.trim());
            break;
        }
    }

    /**
     * Tries the connection chosen by the type code until it succeeds or the retries run out. A
     * retry count of 2 allows three attempts: the failures take the count to 1, then 0, then -1,
     * and the third failure is rethrown. A count of 0 allows one attempt.
     */
    private void connectWithRetry(String name, int port, ProxySettings options, SocksConfig socksConfig, TunnelConfig tunnelConfig, ProxyTypeConfig proxyTypeConfig)
            throws IOException {
        int retriesLeft = proxyTypeConfig.getRetriesLeft();
        while (true)
        {
            try
            {
                switch (proxyTypeConfig.getType())
                {
                    case 1: // SOCKS
                    {
                        // The listener hears which proxy host is in use before each attempt.
                        notifyHostResolved(socksConfig.getHost());
                        connectViaSocks(name, port, socksConfig, options);
                        return;
                    }
                    case 2: // tunnel
                    {
                        notifyHostResolved(tunnelConfig.getHost());
                        // The TunnelConfig is passed as well, because ProxySocket.connectTunnel
                        // takes it along with the host and port.
                        tryConnectTunnel(tunnelConfig.getHost(), tunnelConfig.getPort(), name, port, options, tunnelConfig);
                        return;
                    }
                    case 3: // direct
                    {
                        // Direct connections go through connectSocks, which clears any JVM SOCKS
                        // proxy while the socket opens.
                        connectSocks(name, port, options);
                        return;
                    }
                    default:
                    {
                        throw new LocalizedProxyException("PRXY_INVALID_PARAMS", "ENG_CONNECTION_ERROR", new Object[] {"ProxyType"});
                    }
                }
            }
            catch (IOException ioe)
            {
                // Every failed attempt is reported, including the last one, before the retry
                // decision.
                if ( listener != null ) listener.onAttemptFailed();
                // Copies the proxy-type value into the matching config again before the next
                // attempt.
                applyProxySettings(proxyTypeConfig, socksConfig, tunnelConfig);

                // Give up once no retries are left.
                retriesLeft--;
                if (retriesLeft < 0)
                {
                    if (ioe != null)
                    {
                        throw ioe;
                    }

                    if (listener != null)
                    {
                        listener.onAllAttemptsFailed();
                    }
                    return;
                }
            }
        }
    }


    /**
     * Chooses the SOCKS strategy by version. Version 4 uses only the JVM SOCKS support through
     * system properties. Any other version first tries the SocksSocket negotiation and falls back
     * to the JVM path when the proxy refuses it.
     */
    private void connectViaSocks(String name, int port, SocksConfig socksConfig,  ProxySettings options)
            throws IOException {
        
        int socksVersion = socksConfig.getVersion() ;
        int socksPort = socksConfig.getPort();
        String socksHost = socksConfig.getHost();
        String proxyPort = String.valueOf(socksPort);
        
        // Checked up front, so a missing host produces a parameter error rather than a resolution
        // failure.
        if (StringUtil.isNullOrEmpty(socksHost)) {
            // This avoids returning an unknown host exception when
            // the proxy host/port parameters are missing.
            throw new LocalizedProxyException("PRXY_MISSING_PARAMS", "PRXY_SOCKS_ERROR", new Object[] { "ProxyHost" });
        }
        
        if ( socksVersion==4 ) {
            try 
            {
                connectSocksWithProxy(socksHost,proxyPort,name,port,options) ;
            } 
            catch( java.net.SocketException se ) 
            {
                // For version 4, a SocketException is reported as an unsupported SOCKS version for
                // this host.
                throw new LocalizedProxyException("PRXY_SOCKS_UNSUPPORTED_VERSION", se,  "PRXY_SOCKS_ERROR", new Object[]{socksHost});
            }
        }
        else
        {
            try 
            {
                // Fall back to the JVM's SOCKS support when our own
                // negotiation is refused.
                if ( name == null || tryConnectSocks(socksHost, socksPort, name, port, options)) {
                    return ;
                }
                // Reached only when negotiation was refused; the JVM's SOCKS support then makes
                // the connection.
                connectSocksWithProxy(socksHost, proxyPort, name, port, options);
            } 
            catch( java.net.SocketException se ) 
            {
                // Only SocketExceptions are mapped to the general SOCKS error; other IOExceptions
                // pass through to connectWithRetry.
                throw new LocalizedProxyException("PRXY_SOCKS_GENERAL_ERROR", se, "PRXY_SOCKS_ERROR");
            }
        }
    }
                

    protected void listen(int i)
    throws IOException
    {
        // Server-side use is not supported: listen and accept always throw.
        throw new IOException("Unimplemented listen method.");
    }

    protected void accept(SocketImpl socketimpl)
    throws IOException
    {
        throw new IOException("Unimplemented accept method.");
    }

    protected InputStream getInputStream()
    throws IOException
    {
        // Before a successful connect there is no socket, so stream access fails with an
        // IOException.
        if (socket == null)
        {
            throw new IOException("No socket to get stream from.");
        }
        // In tunnel mode this is the SSL-layered socket, so reads go through that layer.
        return socket.getInputStream();
    }

    protected OutputStream getOutputStream()
    throws IOException
    {
        if (socket == null)
        {
            throw new IOException("No socket to get stream from.");
        }
        return socket.getOutputStream();
    }

    protected int available()
    throws IOException
    {
        throw new IOException("Unimplemented available method.");
    }

    /**
     * Closes the outer socket first and then the transport, ignoring errors. Nulling both fields
     * makes a second close do nothing.
     */
    protected void close()
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException ioe)
            {
                //Ignore: we're cleaning up anyway
            }
            socket = null;
        }
        if (previousSocket != null)
        {
            try
            {
                previousSocket.close();
            }
            catch (IOException ioe)
            {
                //Ignore: we're cleaning up anyway
            }
            previousSocket = null;
        }
    }

    /**
     * True only for a non-null string of non-zero length.
     */
    private static boolean isNonEmpty(String value)
    {
        return value != null && value.length() != 0;
    }

    public void setOption(int optID, Object value)
    throws SocketException
    {
        // Every socket option request fails with this SocketException.
        throw new SocketException("TCPSocketImpl: setOption not implemented");
    }

    public Object getOption(int optID)
    throws SocketException
    {
        throw new SocketException("TCPSocketImpl: getOption not implemented");
    }
    
    /**
     * Listener calls are optional; with no listener, these helpers do nothing.
     */
    private void notifyHostResolved(String host) {
    	if( listener != null ) {
    		listener.onHostResolved(host);
    	}
    }
    private void notifyEvent(String name) {
    	if( listener != null ) {
    		listener.onEvent(name);
    	}
    }
    
    /**
     * Lazily filled caches of Class objects used to build the reflective method signatures in
     * initReflection.
     */
    static Class stringClass;
    static Class socketClass;
	/**
	 * Turns the checked ClassNotFoundException into an Error, so the lookup can be used inside the
	 * initReflection array expressions.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

  protected void connect(SocketAddress sPort, int i)
  {
    // Any caller reaching this SocketAddress overload gets an AbstractMethodError, which is an
    // Error and not an IOException.
    throw new AbstractMethodError();
  }

  protected void sendUrgentData(int i)
  {
    // Urgent data is not supported; this also throws an Error rather than an IOException.
    throw new AbstractMethodError();
  }
}
