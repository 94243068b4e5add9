/*
 * Implements a client-only java.net SocketImpl that connects directly, through a SOCKS proxy or
 * through an HTTP tunnel, chosen from the configured proxy type or from a proxy auto-config query,
 * and can then wrap the link in SSL using a socket factory found by reflection when the class
 * loads. Control runs from connect(String, int), through initSsl when SSL is enabled, to
 * connectWithRetry, which dispatches to connectViaSocks, tryConnectTunnel or connectDirect; each
 * stores its result in the socket field, which the stream getters and close then use. Methods that
 * change the JVM-wide socksProxyHost/socksProxyPort system properties lock on the class object and
 * restore the previous values in finally blocks. The static reflective handles and the
 * sslUnavailable and sslInitialized flags are shared by every instance, while TCP_NODELAY is kept
 * per instance and applied to sockets as they are created.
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
import java.net.SocketOptions;
import java.net.UnknownHostException;
import java.util.Properties;

import com.pelvaro.client.ClientFlags;
import com.pelvaro.client.ConnectionSettings;
import com.pelvaro.client.ProxyUtils;
import netscape.security.PrivilegeManager;

/**
 * Socket implementation that connects directly or through a SOCKS or HTTP proxy,
 * optionally wrapping the connection in SSL.
 */
class TcpSocketImpl extends SocketImpl {
    /**
     * Source of the proxy type, the proxy list, and the profile, SOCKS and HTTP settings that
     * connect reads; set once by the constructor.
     */
    private ProxyConfiguration settings;
    private boolean started = false;
    /**
     * The connection that getInputStream, getOutputStream and close act on; reconnectSsl replaces
     * it with the SSL socket layered over it.
     */
    private Socket socket;
    /**
     * Plain socket kept after reconnectSsl wraps it, so close can close the underlying connection
     * as well as the SSL layer.
     */
    private Socket previousSocket;
    /**
     * Local address and port recorded by bind; only the SocksSocket and TunnelSocket constructors
     * receive them, and direct connections ignore them.
     */
    private InetAddress bindAddress;
    private int bindPort;
    /**
     * Passed to SOCKS negotiation and to TunnelSocket; tryConnectTunnel substitutes a new
     * ProxyDialogs when this is null.
     */
    private ProxyDialogs context;
    /**
     * Value most recently set through setOption; each connect helper applies it to its new socket
     * and ignores a SocketException from doing so.
     */
    private boolean tcpNoDelay = false;
    private static final String logPrefix = "TCPSocketImpl> ";

    /**
     * Reflective handles filled by loadSslLibrary; when the lookup fails the factory and method
     * handles are cleared and sslUnavailable is set instead.
     */
    private static Class sslFactoryClass;
    private static Class connectionModelClass;
    private static Class sslExceptionClass;
    private static Class socks5ExceptionClass;

    /**
     * Wraps an already connected socket in SSL; used by reconnectSsl after a plain, SOCKS or
     * tunnel connection is made.
     */
    private static Method createSslSocketFromSocket;
    /**
     * Opens a new SSL connection from host and port pairs; used only on the fallback paths taken
     * when system properties cannot be changed.
     */
    private static Method createSslSocketByAddress;
    private static Method framingOverheadMethod;
    private static Method preSeedMethod;
    /**
     * Overhead reported by the factory for the most recent SSL socket of this instance; stays 0
     * until an SSL socket has been created.
     */
    private int framingOverhead;
    /**
     * Set when the SSL SDK is switched off or its lookup fails; connect then refuses SSL profiles
     * with EXC_LIBRARY_NOT_AVAILABLE.
     */
    private static boolean sslUnavailable = false;
    private static boolean sslAvailable = false;
    /**
     * True only while the getLocalizedMessage lookups run; if one of them throws
     * NoSuchMethodException this stays true with sslAvailable false, and connect reports
     * EXC_SSL_UNSUPPORTED_CONFIG instead.
     */
    private static boolean sslChecking = false;

    private static final String httpPrefix = "http://";
    private static final String httpsPrefix = "https://";
    /**
     * May be null; every notify helper and connectWithRetry check before calling it.
     */
    private ProxyCredentialListener listener = null;

    static {
        // Runs before the sslInitialized initializer below in textual order; loadSslLibrary does
        // not touch that flag, so the order has no effect.
        loadSslLibrary();
    }

    /**
     * Shared by all instances: preSeed runs only until one call succeeds, so a failed seeding is
     * tried again on the next SSL connect.
     */
    private static boolean sslInitialized = false;

    /*
     * Looks up the SSL SDK socket factory by reflection. If SSL is not enabled or the
     * SDK classes are missing, SSL is marked as unavailable.
     */
    private static void loadSslLibrary() {
        try {
            // When SSL is switched off nothing throws, so control falls through to the reset code
            // below and SSL is marked unavailable.
            if (ClientFlags.isSslEnabled()) {
                //
                // Common classes
                //
                sslFactoryClass = Class.forName("com.pelvaro.sdk.security.SocketFactory");
                connectionModelClass = Class.forName("com.pelvaro.sdk.security.ssl.ConnectionModel");
                sslExceptionClass = Class.forName("com.pelvaro.sdk.security.exceptions.SslException");
                socks5ExceptionClass = Class.forName("com.pelvaro.sdk.security.exceptions.Socks5Exception");

                //
                // Parameter types
                //
                Class stringClass = Class.forName("java.lang.String");
                Class intClass = Integer.TYPE;
                Class socketClass = Class.forName("java.net.Socket");
                Class localeClass = Class.forName("java.util.Locale");

                //
                // JSDK methods
                //
                createSslSocketByAddress = sslFactoryClass.getMethod("createMultiplexedSslSocket", new Class[]{stringClass, intClass, stringClass, intClass, connectionModelClass});
                createSslSocketFromSocket = sslFactoryClass.getMethod("createMultiplexedSslSocket", new Class[]{socketClass, stringClass, intClass, connectionModelClass});
                framingOverheadMethod = sslFactoryClass.getMethod("getFramingOverhead", new Class[]{socketClass});
                preSeedMethod = sslFactoryClass.getMethod("preSeed", new Class[0]);

                // The flag is set around these two lookups so a failure here can be told apart
                // from a missing class or factory method.
                sslChecking = true;
                sslExceptionClass.getMethod("getLocalizedMessage", new Class[]{localeClass});
                socks5ExceptionClass.getMethod("getLocalizedMessage", new Class[]{localeClass});
                sslChecking = false;
                sslAvailable = true;
                return;
            }
        }

        catch (ClassNotFoundException cnfe) {
        } catch (NoSuchMethodException nsme) {
        } catch (ClassFormatError cfe) {
        }

        // Reached when SSL is off or any class or method lookup failed; clears the handles found
        // before the failure.
        connectionModelClass = null;
        sslFactoryClass = null;
        createSslSocketFromSocket = null;
        createSslSocketByAddress = null;
        preSeedMethod = null;
        sslUnavailable = true;
    }

    /**
     * Grants thread privileges when a PrivilegeManager is present and ConnectionSettings reports
     * them missing, then seeds the factory once; a failure inside preSeed becomes LibraryException
     * code 0 and an access failure code 2.
     */
    private synchronized void initSsl() throws IOException {
        try {
            if (ConnectionSettings.hasThreadGroup() == false && ClientFlags.hasPrivilegeManager()) {
                PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
            }

            if (ConnectionSettings.hasThread() == false && ClientFlags.hasPrivilegeManager()) {
                PrivilegeManager.enablePrivilege("UniversalThreadAccess");
            }

            if (!sslInitialized) {
                // Passes the key "SSL_INIT" to the listener's setUsername before seeding starts.
                notifyListenerClose("SSL_INIT");
                preSeedMethod.invoke(null, new Object[]{});
                sslInitialized = true;
            }
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();
            throw new LibraryException(0, "EXC_LIBRARY_INVALID", cause);
        } catch (IllegalAccessException iae) {
            throw new LibraryException(2, "EXC_LIBRARY_INVALID", iae);
        }
    }

    /**
     * When the profile is enabled the target host is stored in the profile settings before any
     * connect runs.
     */
    public TcpSocketImpl(String host, ProxyConfiguration settings, ProxyDialogs context, ProxyCredentialListener listener) {
        this.settings = settings;
        this.context = context;
        this.listener = listener;
        ProfileSettings profileSettings = settings.getProfileSettings();

        if (profileSettings.isEnabled()) {
            profileSettings.setHost(host);
        }
    }

    /**
     * Nothing to allocate here; the real socket is created during connect.
     */
    protected void create(boolean stream) throws IOException {
    }

    /**
     * Only records the local endpoint; it is used later when SOCKS or tunnel sockets are built.
     */
    protected void bind(InetAddress host, int port) throws IOException {
        this.bindAddress = host;
        this.bindPort = port;
    }

    /**
     * Opens an SSL connection straight from the factory: it connects to resolveHost's choice at
     * the profile's proxy port and passes the real host and port as the target. For example, with
     * useOriginalHost set, host "srv", port 443 and proxy port 8443, it connects to srv:8443 with
     * target srv:443. An IOException from the factory is rethrown as is; other causes become
     * LibraryException.
     */
    private Socket connectSslByAddress(String host, int port, ProfileSettings profileSettings) throws IOException {
        String tempHost = resolveHost(host, profileSettings);
        int tempPort = profileSettings.getProxyPort();

        Socket tempSocket;
        notifyListenerOpen(tempHost);
        //Holders for the args to the SocketFactory's full requirements constructor
        Object[] sslArgs = {tempHost, new Integer(tempPort), host, new Integer(port), profileSettings.getOptions()};

        try {
            tempSocket = (Socket)
                    createSslSocketByAddress.invoke(null, sslArgs);
            // Overhead is read right after creation, so it always matches the socket this method
            // returns.
            framingOverhead = ((Integer) framingOverheadMethod.invoke(null, new Object[]{tempSocket})).intValue();
            try {
                tempSocket.setTcpNoDelay(tcpNoDelay);
            } catch (SocketException se) {
            }
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getTargetException();

            if (cause instanceof IOException)
                throw(IOException)cause;
            else
                throw new LibraryException(0, "EXC_LIBRARY_INVALID", cause);
        } catch (IllegalAccessException iae) {
            throw new LibraryException(2, "EXC_LIBRARY_INVALID", iae);
        }
        return tempSocket;
    }

    /**
     * Chooses the target host itself when useOriginalHost is set, otherwise the profile's proxy
     * host.
     */
    private String resolveHost(String host, ProfileSettings profileSettings) {
        String temp;
        if (profileSettings.isUseOriginalHost()) {
            temp = host;
        } else {
            temp = profileSettings.getProxyHost();
        }
        return temp;
    }

    /**
     * Same choice as resolveHost, but for the port.
     */
    private int resolvePort(int port, ProfileSettings profileSettings) {
        int tempPort;

        if (profileSettings.isUseOriginalHost()) {
            tempPort = port;
        } else {
            tempPort = profileSettings.getProxyPort();
        }
        return tempPort;
    }

    /**
     * Overhead of the latest SSL socket; 0 if this instance never created one.
     */
    int getFramingOverhead() {
        return framingOverhead;
    }

    /**
     * Layers SSL over the connected socket field, naming host and port as the SSL target; the
     * field must already hold a connected socket. On success the plain socket moves to
     * previousSocket and the SSL socket takes its place.
     */
    private void reconnectSsl(String host, int port, ProfileSettings profileSettings) throws IOException {
        Socket tempSocket;
        try {
            Object[] args = {socket, host, new Integer(port), profileSettings.getOptions()};

            tempSocket = (Socket)
                    createSslSocketFromSocket.invoke(null, args);
            framingOverhead = ((Integer) framingOverheadMethod.invoke(null, new Object[]{tempSocket})).intValue();
            // Assigned only after the factory and the overhead lookup both succeed, so a failure
            // leaves both fields unchanged.
            previousSocket = socket;

            socket = tempSocket;
            try {
                socket.setTcpNoDelay(tcpNoDelay);
            } catch (SocketException se) {
            }
        } catch (InvocationTargetException ite) {

            Throwable cause = ite.getTargetException();

            // On an I/O failure during the SSL setup the plain socket is closed before the cause
            // is rethrown.
            if (cause instanceof IOException) {
                socket.close();
                throw(IOException)cause;
            }

            else
                throw new LibraryException(0, "EXC_LIBRARY_INVALID", cause);
        } catch (IllegalAccessException iae) {
            throw new LibraryException(2, "EXC_LIBRARY_INVALID", iae);
        }
    }

    /**
     * Tries each resolved address in order and keeps the first that connects. For example, if the
     * host resolves to two addresses and the first refuses, the socket to the second is returned;
     * if every attempt fails, the last IOException is thrown. An UnknownHostException from
     * resolution propagates unchanged.
     */
    private Socket connectPlain(String host, int port) throws IOException {
        IOException temp = null;
        Socket tempSocket = null;
        InetAddress[] addressArray = InetAddress.getAllByName(host);


        for (int index = 0; index < addressArray.length; index++) {
            // After a success the loop still runs to the end but makes no more attempts.
            if (tempSocket == null) {
                try {
                    tempSocket = new Socket(addressArray[index], port);
                } catch (IOException ioe) {
                    temp = ioe;
                }
            }
        }
        if (tempSocket == null) {
            throw temp;
        }
        try {
            tempSocket.setTcpNoDelay(tcpNoDelay);
        } catch (SocketException se) {
        }
        return tempSocket;
    }

    /**
     * A null value removes the key, because Properties is a Hashtable and rejects null values.
     */
    private void setSystemProperty(Properties properties, String propertyName, Object propertyValue) {
        if (propertyValue == null) {
            properties.remove(propertyName);
        } else {
            properties.put(propertyName, propertyValue);
        }
    }

    /*
     * This call sets the socksProxy*** system properties to null in case they're set
     * at the platform/api level. This causes us to bypass any SOCKS proxies by
     * communicating directly to the destination.
     *
     * This function performs no tunneling, but will perform SSL transparent proxy
     * if ssl is enabled.
     */
    private void connectDirect(String host, int port, ProfileSettings profileSettings) throws IOException {
        // Privileges are requested before the lock is taken; each is requested only when
        // ConnectionSettings reports it not yet held.
        if (ClientFlags.hasPrivilegeManager() && ConnectionSettings.hasPropertyWrite() == false) {
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (ClientFlags.hasPrivilegeManager() && ConnectionSettings.hasConnect() == false) {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }
        // The lock is taken on the class object because the SOCKS properties are shared by the
        // whole JVM, so a concurrent connect could see this method's temporary values.
        synchronized (this.getClass()) {
            Object socksProxyHost = null;
            Object socksProxyPort = null;
            Properties p = null;

            try {
                p = System.getProperties();
                socksProxyHost  = p.get("socksProxyHost");
                socksProxyPort  = p.get("socksProxyPort");
                setSystemProperty(p, "socksProxyHost", null);
                setSystemProperty(p, "socksProxyPort", null);
            } catch (SecurityException se) {
                if (profileSettings.isEnabled()) {
                    socket = connectSslByAddress(host, port, profileSettings);
                } else {
                    notifyListenerOpen(host);
                    socket = connectPlain(host, port);
                }
                return;
            }

            try {
                if (profileSettings.isEnabled()) {

                    // With SSL enabled, the plain connection goes to the resolved host at the
                    // proxy port, and SSL is layered on below once the properties are restored.
                    String proxyHost = profileSettings.isUseOriginalHost()
                            ? host
                            : profileSettings.getProxyHost();

                    notifyListenerOpen(proxyHost);
                    socket = connectPlain(proxyHost, profileSettings.getProxyPort());
                } else {
                    notifyListenerOpen(host);
                    socket = connectPlain(host, port);
                }
            } finally {
                // Restores the saved values even when the connect throws; a null saved value
                // removes the key.
                setSystemProperty(p, "socksProxyHost", socksProxyHost);
                setSystemProperty(p, "socksProxyPort", socksProxyPort);
            }

            if (profileSettings.isEnabled()) {
                // Runs after the properties are restored but still under the class lock.
                reconnectSsl(host, port, profileSettings);
            }
        }
    }

    /*
     * Connects with the socksProxyHost/socksProxyPort system properties set to the given
     * SOCKS proxy, so the platform's own SOCKS support carries the connection.
     *
     * If SSL is enabled, the functions are chained in an SSL redirect.
     */
    private void connectSocksProxy(String socksProxyHost, String socksProxyPort, String host, int port, ProfileSettings profileSettings) throws IOException {
        // Installs the given SOCKS host and port as system properties so the platform's own Socket
        // carries the connection, then restores them. With SSL enabled it connects to the host
        // chosen by useOriginalHost at the proxy port and then wraps the socket with reconnectSsl.
        if (ClientFlags.hasPrivilegeManager() && ConnectionSettings.hasPropertyWrite() == false) {
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (ClientFlags.hasPrivilegeManager() && ConnectionSettings.hasConnect() == false) {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }

        synchronized (this.getClass()) {
            Properties p;
            Object oldSocksProxyHost = null;
            Object oldSocksProxyPort = null;
            try {
                p = System.getProperties();
                oldSocksProxyHost = p.get("socksProxyHost");
                oldSocksProxyPort = p.get("socksProxyPort");
                setSystemProperty(p, "socksProxyHost", socksProxyHost);
                setSystemProperty(p, "socksProxyPort", socksProxyPort);
            } catch (SecurityException se) {
                // Same fallback as connectDirect, but no listener notification is sent on this
                // path.
                socket = (profileSettings.isEnabled())
                        ? connectSslByAddress(host, port, profileSettings)
                        : connectPlain(host, port);
                return;
            }

            try {
                // With SSL enabled and useOriginalHost set, this connects to the target host at
                // the proxy port, not at the requested port.
                socket = (profileSettings.isEnabled()) ?
                        (profileSettings.isUseOriginalHost()
                                ? connectPlain(host, profileSettings.getProxyPort())
                                : connectPlain(profileSettings.getProxyHost(), profileSettings.getProxyPort()))
                        : connectPlain(host, port);
            } finally {
                setSystemProperty(p, "socksProxyHost", oldSocksProxyHost);
                setSystemProperty(p, "socksProxyPort", oldSocksProxyPort);
            }

            if (profileSettings.isEnabled()) {
                reconnectSsl(host, port, profileSettings);
            }
        }  // synchronized class
    }

    /**
     * Uses the class's own SocksSocket instead of the platform, so platform SOCKS properties are
     * cleared to keep the link to the proxy from being routed through another SOCKS proxy. It
     * returns false when negotiation reports no connection, letting connectViaSocks fall back to
     * connectSocksProxy, and returns true once the target is connected and, if enabled, wrapped in
     * SSL.
     */
    private boolean tryConnectSocks(String socksProxyHost, int socksProxyPort, String host, int port, ProfileSettings profileSettings) throws IOException {
        if (ClientFlags.hasPrivilegeManager() && ConnectionSettings.hasPropertyWrite() == false) {
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (ClientFlags.hasPrivilegeManager() && ConnectionSettings.hasConnect() == false) {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }
        Properties p = null;
        SocksSocket tempSocket = null;
        synchronized (this.getClass()) {
            Object oldSocksProxyHost = null;
            Object oldSocksProxyPort = null;
            try {
                p = System.getProperties();
                oldSocksProxyHost  = p.get("socksProxyHost");
                oldSocksProxyPort  = p.get("socksProxyPort");
                setSystemProperty(p, "socksProxyHost", null);
                setSystemProperty(p, "socksProxyPort", null);


                IOException lastThrownException = null;
                InetAddress[] serverAddrArray;

                try {
                    serverAddrArray = InetAddress.getAllByName(socksProxyHost);
                } catch (UnknownHostException uhe) {
                    // An unresolvable proxy name is reported as an invalid address, together with
                    // the proxy host and port.
                    throw new LocalizedProxyException("PRXY_INVALID_ADDRESS", uhe, "PRXY_SOCKS_ERROR", new Object[]{socksProxyHost, String.valueOf(socksProxyPort)});
                }

                // Stops at the first proxy address that accepts; the last failure is kept for the
                // error thrown below.
                for (int index = 0; index < serverAddrArray.length && tempSocket == null; index++) {
                    try {
                        tempSocket = new SocksSocket(serverAddrArray[index], socksProxyPort, bindAddress, bindPort);
                    } catch (IOException ioe) {
                        lastThrownException = ioe;
                    }
                }

                if (tempSocket == null) {
                    throw new LocalizedProxyException("PRXY_INVALID_ADDRESS", lastThrownException, "PRXY_SOCKS_ERROR", new Object[]{socksProxyHost, String.valueOf(socksProxyPort)});
                }
                try {
                    // Negotiation uses the SOCKS settings and dialog context held by this
                    // instance, not values passed in by the caller.
                    boolean connected = tempSocket.negotiate(settings.getSocksSettings(), context);
                    if (connected) {
                        try {
                            tempSocket.setTcpNoDelay(tcpNoDelay);
                        } catch (SocketException se) {
                        }
                        if (profileSettings.isEnabled()) {
                            String targetHost = profileSettings.isUseOriginalHost()
                                    ? host : profileSettings.getProxyHost();

                            tempSocket.connectTarget(targetHost, profileSettings.getProxyPort());
                        } else {
                            tempSocket.connectTarget(host, port);
                        }
                        socket = tempSocket;
                    } else {
                        // Returning here still runs the finally block, so the properties are
                        // restored before the caller tries another path.
                        return false;
                    }
                } catch (IOException ioe) {
                    // Closes the half-set-up socket so a failed negotiation or target connect does
                    // not leave it open.
                    tempSocket.close();
                    throw ioe;
                }
            } finally {
                setSystemProperty(p, "socksProxyHost", oldSocksProxyHost);
                setSystemProperty(p, "socksProxyPort", oldSocksProxyPort);
            }
        }  // synchronized class
        // The SSL layer is added outside the class lock, after the properties are restored.
        if (profileSettings.isEnabled()) {
            reconnectSsl(host, port, profileSettings);
        }
        return true;
    }

    /**
     * Connects to the HTTP proxy with a TunnelSocket and asks it to reach the target, passing the
     * HTTP settings along. The target is the profile's host and proxy port when SSL is enabled,
     * otherwise the requested host and port. It returns true or throws.
     */
    private boolean tryConnectTunnel(String httpProxyHost,
                                     int httpProxyPort,
                                     String host, int port,
                                     ProfileSettings profileSettings,
                                     HttpSettings httpSettings) throws IOException {
        if (ClientFlags.hasPrivilegeManager() && ConnectionSettings.hasPropertyWrite() == false) {
            PrivilegeManager.enablePrivilege("UniversalPropertyWrite");
        }
        if (ClientFlags.hasPrivilegeManager() && ConnectionSettings.hasConnect() == false) {
            PrivilegeManager.enablePrivilege("UniversalConnect");
        }

        synchronized (this.getClass()) {
            Properties p = null;
            Object oldSocksProxyHost = null;
            Object oldSocksProxyPort = null;
            try {
                p = System.getProperties();
                oldSocksProxyHost = p.get("socksProxyHost");
                oldSocksProxyPort = p.get("socksProxyPort");

                setSystemProperty(p, "socksProxyHost", null);
                setSystemProperty(p, "socksProxyPort", null);
                TunnelSocket proxySocket = null;
                IOException lastThrownException = null;
                InetAddress[] serverAddrArray;
                try {
                    serverAddrArray = InetAddress.getAllByName(httpProxyHost);
                } catch (UnknownHostException uhe) {
                    // An empty proxy host is reported as a missing ProxyHost parameter rather than
                    // as an invalid address.
                    if (ProxyUtils.isEmpty(httpProxyHost)) {
                        throw new LocalizedProxyException("PRXY_MISSING_PARAMS", uhe, "PRXY_TUNNEL_ERROR", new Object[]{"ProxyHost"});
                    } else {
                        throw new LocalizedProxyException("PRXY_INVALID_ADDRESS", uhe, "PRXY_TUNNEL_ERROR", new Object[]{httpProxyHost, String.valueOf(httpProxyPort)});
                    }
                }

                for (int index = 0; index < serverAddrArray.length && proxySocket == null; index++) {
                    try {
                        // A fresh ProxyDialogs is used for each attempt when none was supplied.
                        ProxyDialogs tempContext = (context == null) ? new ProxyDialogs() : context;
                        proxySocket = new TunnelSocket(serverAddrArray[index], httpProxyPort, bindAddress, bindPort, tempContext);
                    } catch (IOException ioe) {
                        lastThrownException = ioe;
                        ioe.printStackTrace();
                    }
                }
                if (proxySocket == null) {
                    throw new LocalizedProxyException("PRXY_INVALID_ADDRESS", lastThrownException, "PRXY_TUNNEL_ERROR", new Object[]{httpProxyHost, String.valueOf(httpProxyPort)});
                }
                try {
                    try {
                        proxySocket.setTcpNoDelay(tcpNoDelay);
                    } catch (SocketException se) {
                    }

                    if (profileSettings.isEnabled()) {
                        String targetHost = profileSettings.isUseOriginalHost()
                                ? host : profileSettings.getProxyHost();

                        proxySocket.connectTarget(targetHost, profileSettings.getProxyPort(), httpSettings);
                    } else {
                        proxySocket.connectTarget(host, port, httpSettings);
                    }

                    // Stored only after connectTarget succeeds; on failure the tunnel socket is
                    // closed and the field keeps its old value.
                    socket = proxySocket;

                } catch (IOException ioe) {
                    proxySocket.close();
                    throw ioe;
                }
            } finally {
                setSystemProperty(p, "socksProxyHost", oldSocksProxyHost);
                setSystemProperty(p, "socksProxyPort", oldSocksProxyPort);
            }
        }
        if (profileSettings.isEnabled()) {
            reconnectSsl(host, port, profileSettings);
        }
        return true;
    }

    /**
     * Only the String overload below establishes connections.
     */
    protected void connect(InetAddress address, int port) throws IOException {
        throw new IOException("Unimplemented connect(InetAddress, int)");
    }

    /*
     * Chooses the connection path from the configured proxy type (or from the proxy
     * auto-config script) and connects, moving on to the next proxy in the list on failure.
     */
    protected void connect(String host, int port) throws IOException {
        // Reloads the auto-config if the settings report a config error, checks that SSL can be
        // used when the profile needs it, and maps the proxy type name to the list's numeric type.
        // For "Script" the PAC result chooses the first proxy; for SOCKS or Secure an exclude-rule
        // match can switch to direct. Then connectWithRetry walks the proxy list.
        ProxyConfiguration settings = this.settings;
        if (settings.hasConfigError()) {
            settings.loadAutoConfig();
        }
        ProfileSettings profileSettings = settings.getProfileSettings();
        if (profileSettings.isEnabled()) {
            // Both the class-wide lookup result and the profile's static availability flag are
            // checked before any socket is opened.
            if (sslUnavailable || ProfileSettings.isUnavailable()) {
                // True only when the SDK classes and factory methods were found but a
                // getLocalizedMessage lookup failed.
                if (sslChecking && !sslAvailable) {
                    throw new ClientException(2, "EXC_SSL_UNSUPPORTED_CONFIG", null);
                }

                throw new ClientException(1, "EXC_LIBRARY_NOT_AVAILABLE", null);
            } else {
                initSsl();
            }
        }
        HttpSettings httpSettings = settings.getHttpSettings();
        SocksSettings socksSettings = settings.getSocksSettings();
        PacProxyList proxyList = settings.getProxyList();
        ExcludeMatcher excludeRules;

        String proxyType = settings.getProxyType();
        excludeRules = proxyList.getExcludeRules();

        // Proxy types: 1 = SOCKS, 2 = secure (HTTP tunnel), 3 = direct
        if (proxyType.equalsIgnoreCase("None"))
            proxyList.setProxyType(3);
        else if (proxyType.equalsIgnoreCase("Secure"))
            proxyList.setProxyType(2);
        else if (proxyType.equalsIgnoreCase("Socks") ||
                proxyType.equalsIgnoreCase("SocksV4") ||
                proxyType.equalsIgnoreCase("SocksV5"))
            proxyList.setProxyType(1);

        // Only when this flag is set can an exclude-rule match below switch a SOCKS or Secure
        // setup to a direct connection.
        boolean direct = settings.isDirect();

        // With SSL enabled the PAC query and the exclude match use resolveHost's choice, while
        // connectWithRetry still receives the original host.
        String normalizedHost = profileSettings.isEnabled() ? resolveHost(host, profileSettings) : host;

        if (proxyType.equalsIgnoreCase("Script")) {
            String pacUrl = settings.getPacUrl();

            if (ProxyUtils.isEmpty(pacUrl)) {
                throw new LocalizedProxyException("PRXY_MISSING_PARAMS", "ENG_CONNECTION_ERROR",
                        new Object[]{"ProxyAutoConfigURL"});
            }

            String hostUrl = buildUrl(normalizedHost, profileSettings.isEnabled());

            applyScriptProxy(proxyList, hostUrl, normalizedHost, pacUrl, socksSettings, httpSettings);

        } else if (proxyType.equalsIgnoreCase("Socks") ||
                proxyType.equalsIgnoreCase("Secure") ||
                proxyType.equalsIgnoreCase("SocksV4") ||
                proxyType.equalsIgnoreCase("SocksV5")) {
            // As with the host, the SSL-enabled case matches on the proxy port instead of the
            // requested one.
            int proxyPort = profileSettings.isEnabled() ? resolvePort(port, profileSettings) : port;

            // Rules are matched against "host:port", for example "srv:443"; a match sets type 3,
            // so connectWithRetry goes direct.
            if (direct && excludeRules != null && excludeRules.matches(
                    new StringBuffer()
                            .append(normalizedHost)
                            .append(":")
                            .append(proxyPort)
                            .toString())) {
                proxyList.setProxyType(3);
            }
        }
        connectWithRetry(host, port, profileSettings, socksSettings, httpSettings, proxyList);
    }

    /**
     * Builds the scheme, host and trailing slash form passed to the auto-config query.
     */
    private String buildUrl(String host, boolean sslEnabled) {
        return new StringBuffer().append(sslEnabled ? httpsPrefix : httpPrefix).append(host).append("/").toString();
    }

    private void applyScriptProxy(PacProxyList proxyList, String hostUrl, String host,
                                  String pacUrl, SocksSettings socksSettings,
                                  HttpSettings httpSettings) throws IOException {
        // The trimmed proxy string from the auto-config query replaces the list's entries, and its
        // first entry is then applied through applyProxyType.
        String proxyString = ProxyProviderRegistry.queryProxy(
                hostUrl,
                host,
                pacUrl,
                proxyList.isBypassProxy(),
                proxyList.isFallback()).trim();

        proxyList.setProxyList(proxyString);

        applyProxyType(proxyList, socksSettings, httpSettings);
    }

    /**
     * Fetches the list's next proxy string and parses it into the settings for the current type.
     * For SOCKS the version is reset to 0, which makes connectViaSocks take its non-version-4
     * branch and try its own negotiation first. Type 3 fetches an entry without parsing it.
     */
    private void applyProxyType(PacProxyList proxyList, SocksSettings socksSettings, HttpSettings httpSettings) {
        String addrString = proxyList.nextProxy();
        switch (proxyList.getProxyType()) {
            case 1:
                socksSettings.parseSocksAddress(addrString.trim());
                socksSettings.setVersion(0);
                break;
            case 2:
                httpSettings.parseHttpAddress(addrString.trim());
                break;
            case 3:
                break;
            default:
                break;
        }
    }

    /**
     * Loops over proxy entries: each IOException cancels the listener, applies the next entry and
     * tries again, until remainingCount drops below zero, at which point the last IOException is
     * rethrown. Exceptions that are not IOExceptions leave the loop at once.
     */
    private void connectWithRetry(String host, int port, ProfileSettings profileSettings,
                                  SocksSettings socksSettings, HttpSettings httpSettings,
                                  PacProxyList proxyList) throws IOException {
        IOException lastException = null;
        while (true) {
            try {
                switch (proxyList.getProxyType()) {
                    case 1:
                        // Passes the SOCKS proxy host to the listener before the attempt starts;
                        // direct connections notify inside connectDirect instead.
                        notifyListenerOpen(socksSettings.getHost());
                        connectViaSocks(host, port, socksSettings, profileSettings);
                        return;
                    case 2:
                        notifyListenerOpen(httpSettings.getHost());
                        tryConnectTunnel(httpSettings.getHost(), httpSettings.getPort(),
                                host, port, profileSettings, httpSettings);
                        return;
                    case 3:
                        // connectDirect notifies the listener itself, using the proxy or target
                        // host it actually connects to.
                        connectDirect(host, port, profileSettings);
                        return;
                    default:
                        throw new LocalizedProxyException("PRXY_INVALID_PARAMS", "ENG_CONNECTION_ERROR", new Object[]{"ProxyType"});
                }
            } catch (IOException e) {
                if (listener != null) {
                    listener.cancel();
                }
                lastException = e;
                // Moves the settings to the next list entry before the count is checked, so the
                // next pass uses the new proxy.
                applyProxyType(proxyList, socksSettings, httpSettings);
                if (proxyList.remainingCount() < 0) {
                    if (lastException != null) {
                        throw lastException;
                    }
                    if (listener != null) {
                        listener.confirm();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Version 4 goes only through the platform's SOCKS support via system properties. Any other
     * version first tries this class's SocksSocket and falls back to the platform path only when
     * negotiation returns false. SocketExceptions become localized proxy errors, while other
     * IOExceptions pass through unchanged.
     */
    private void connectViaSocks(String host, int port, SocksSettings socksSettings, ProfileSettings profileSettings) throws IOException {
        int socksVersion = socksSettings.getVersion();
        int socksPort = socksSettings.getPort();
        String socksHost = socksSettings.getHost();
        String socksPortStr = String.valueOf(socksPort);

        // A missing SOCKS host fails before any system property is touched.
        if (ProxyUtils.isEmpty(socksHost)) {
            throw new LocalizedProxyException("PRXY_MISSING_PARAMS", "PRXY_SOCKS_ERROR", new Object[]{"ProxyHost"});
        }

        if (socksVersion == 4) {
            try {
                connectSocksProxy(socksHost, socksPortStr, host, port, profileSettings);
            } catch (SocketException se) {
                throw new LocalizedProxyException("PRXY_SOCKS_UNSUPPORTED_VERSION", se, "PRXY_SOCKS_ERROR", new Object[]{socksHost});
            }
        } else {
            try {
                if (host != null) {
                    if (!tryConnectSocks(socksHost, socksPort, host, port, profileSettings)) {
                        connectSocksProxy(socksHost, socksPortStr, host, port, profileSettings);
                    }
                }
            } catch (SocketException ioe) {
                throw new LocalizedProxyException("PRXY_SOCKS_GENERAL_ERROR", ioe, "PRXY_SOCKS_ERROR");
            }
        }
    }

    /**
     * Accepting connections is not supported.
     */
    protected void listen(int backlog) throws IOException {
        throw new IOException("Unimplemented listen method.");
    }

    protected void accept(SocketImpl acceptingSocket) throws IOException {
        throw new IOException("Unimplemented accept method.");
    }

    /**
     * Works only between a successful connect and close; otherwise it throws.
     */
    protected InputStream getInputStream() throws IOException {
        if (socket == null) {
            throw new IOException("No socket to get stream from.");
        } else {
            return socket.getInputStream();
        }
    }

    protected OutputStream getOutputStream() throws IOException {
        if (socket == null) {
            throw new IOException("No socket to get stream from.");
        } else {
            return socket.getOutputStream();
        }
    }

    /**
     * Not supported; callers should read from the stream returned by getInputStream.
     */
    protected int available() throws IOException {
        throw new IOException("Unimplemented available method.");
    }

    /**
     * Closes the SSL layer first and then the plain socket beneath it, ignoring close errors; both
     * fields are nulled, so a repeated close does nothing.
     */
    protected void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) {
            }
            socket = null;
        }
        if (previousSocket != null) {
            try {
                previousSocket.close();
            } catch (IOException ioe) {
            }
            previousSocket = null;
        }
    }


    /**
     * Only TCP_NODELAY is kept: the value is stored for sockets created later and applied to the
     * current socket right away. A non-Boolean value throws, and any other option is printed to
     * stderr and ignored without an exception.
     */
    public void setOption(int optID, Object value) throws SocketException {
        switch (optID) {
            case SocketOptions.TCP_NODELAY:
                if (!(value instanceof Boolean)) {
                    throw new SocketException(new StringBuffer().append("Invalid socket option parameter for TCP_NODELAY: ").append(value).toString());
                }
                tcpNoDelay = ((Boolean)value).booleanValue();
                if (socket != null) {
                    socket.setTcpNoDelay(tcpNoDelay);
                }
                break;
            default:
                System.err.println(new StringBuffer().append("Unknown Socket Option: ").append(optID).append(" with parameter ").append(value).toString());
                break;
        }
    }

    /**
     * Returns the stored TCP_NODELAY value without querying the socket; any other option prints a
     * message and yields null.
     */
    public Object getOption(int optID) throws SocketException {
        Object result = null;
        switch (optID) {
            case SocketOptions.TCP_NODELAY:
                result = new Boolean(tcpNoDelay);
                break;
            default:
                result = null;
                System.err.println(new StringBuffer().append("Unknown Socket Option request: ").append(optID).toString());
                break;
        }
        return result;
    }

    /**
     * Passes the host about to be contacted to the listener's setPassword; does nothing when no
     * listener was given.
     */
    private void notifyListenerOpen(String socksProxyHost) {
        if (listener != null) {
            listener.setPassword(socksProxyHost);
        }
    }

    /**
     * Passes the key to the listener's setUsername; called only from initSsl.
     */
    private void notifyListenerClose(String key) {
        if (listener != null) {
            listener.setUsername(key);
        }
    }

    /**
     * Throws an Error rather than an IOException, so it is not caught by the IOException handlers
     * used in this class.
     */
    protected void connect(SocketAddress serverAddr, int timeout) {
        throw new AbstractMethodError();
    }

    /**
     * Urgent data is not supported and fails the same way, with an Error.
     */
    protected void sendUrgentData(int buffer) {
        throw new AbstractMethodError();
    }
}
