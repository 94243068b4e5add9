package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.keystore.SSLContext;
import com.zalmerix.tls.TlsConnection;
import com.zalmerix.keystore.tls.TlsSession;
import com.pelvaro.zalmerix.net.ssl.HandshakeListener;
import com.pelvaro.zalmerix.net.ssl.SslSocket2;
import com.pelvaro.zalmerix.net.ssl.SslSession;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Layers a TLS engine over an already connected socket and forwards socket queries to it.
 */
public class SslWrappedSocket extends SslSocket2 {

    private SSLContext context;
    /**
     * Public and mutable; set once in the constructor.
     */
    public TlsConnection engine = null;
    private Socket socket;
    private boolean autoClose;
    private String peerHost;
    private int peerPort;
    /**
     * Buffers writes to the underlying socket; the engine writes through it.
     */
    private BufferedOutputStream output = null;

    SslWrappedSocket(Socket socket, SSLContext context, String peerHost, int peerPort, boolean autoClose)
    throws IOException {
        this.socket = socket;
        this.autoClose = autoClose;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        // Reading the streams fails if the wrapped socket is closed or not connected.
        InputStream input = socket.getInputStream();
        output = new BufferedOutputStream(socket.getOutputStream());
        String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        // Assumes the context returns a TlsConnection; any other type throws ClassCastException.
        engine = (TlsConnection)context.createConnection(input, output, new PeerKey(peer));
    }

    /**
    * Returns the address to which the socket is connected.
    * @return the address to which the socket is connected.
    */
    public InetAddress	getInetAddress() {
        // Forwarded so that callers see the wrapped socket's endpoint, not this unconnected shell.
        return socket.getInetAddress();
    }
    
    /**
     * Gets the local address to which the socket is bound.
     * @return the local address to which the socket is bound.
     */
    public InetAddress	getLocalAddress() {
        return socket.getLocalAddress();
    }

    /**
     * Returns the remote port to which this socket is connected.
     * @return the remote port to which this socket is connected.
     */
    public int getPort() {
        return socket.getPort();
    }

    /**
     * Returns the local port to which this socket is bound.
     * @return the local port to which this socket is bound.
     */
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    /**
     * Enable/disable TCP_NODELAY (disable/enable Nagle's algorithm).
     * @param on  True to enable TCP_NODELAY, False to disable TCP_NODELAY
     */
    public void setTcpNoDelay(boolean on)
        throws SocketException {
        socket.setTcpNoDelay(on);
    }

    /**
     * Get setting for TCP_NODELAY.
     * @return Whether nagle's algorithm is being used for this socket
     * @throws SocketException
     */
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    /**
     * Enable/disable SO_LINGER with the specified linger time.
     * @param on    True to enable SO_LINGER, False to disable SO_LINGER
     * @param linger The length of time to linger for, if SO_LINGER is enabled
     * @throws SocketException
     */
    public void	setSoLinger(boolean on, int linger)
        throws SocketException {
        socket.setSoLinger(on, linger);
    }

    /**
     * Returns setting for SO_LINGER.
     * @return  The setting for SO_LINGER for this socket.
     * @throws SocketException
     */
    public int	getSoLinger()
        throws SocketException {
        return socket.getSoLinger();
    }

    /**
     * Enable/disable SO_TIMEOUT with the specified timeout, in milliseconds.
     * @param timeout The amount of time to go before interrupting reads.
     * @throws SocketException
     */
    public synchronized void setSoTimeout(int timeout)
        throws SocketException {
        // Applies to the wrapped socket, which the engine reads through.
        socket.setSoTimeout(timeout);
    }

    /**
     * Returns setting for SO_TIMEOUT. 0 returns implies that the option is
     * disabled (i.e., timeout of infinity).
     * @return the timeout in milliseconds
     * @throws SocketException
     */
    public synchronized int	getSoTimeout()
        throws SocketException {
        return socket.getSoTimeout();
    }

    /**
     * Closes the socket.
     */
    public void close() throws IOException {
        // The engine is finished first; the wrapped socket is closed only when autoClose was
        // requested.
        engine.close();
        if (autoClose)
            socket.close();
    }

    public String[] getEnabledCipherSuites() {
        return engine.getSuiteNames();
    }

    public String[] getSupportedCipherSuites() {
        return SSLContext.getAllSuiteNames();
    }

    public void setEnabledCipherSuites(String suites[]) {
        engine.setCipherSuites(suites);
    }

    /**
     * A new wrapper on each call over the engine's current session info.
     */
    public SslSession getSession() {
        return new SslSessionImpl((TlsSession)engine.getSession());
    }

    public void addHandshakeListener(HandshakeListener listener) {
        // A fresh adapter is built; removal relies on the adapter's equals delegating to the
        // listener.
        HandshakeListenerAdapter hla = new HandshakeListenerAdapter(listener, this);
        engine.addListener(hla);
    }

    public void removeHandshakeListener(HandshakeListener listener) {
        HandshakeListenerAdapter hla = new HandshakeListenerAdapter(listener, this);
        engine.removeListener(hla);
    }

    public void startHandshake() throws IOException {
        engine.startHandshake();
    }

    public boolean getEnableSessionCreation() {
        return true;
    }

    public void setEnableSessionCreation(boolean flag) {
        engine.setRenegotiating(flag);
    }

    public boolean getNeedClientAuth() {
        return engine.isSessionFlag();
    }

    public void setNeedClientAuth(boolean flag) {
        engine.setSessionFlag(flag);
    }

    public boolean getWantClientAuth() {
        return engine.isSessionFlag();
    }

    /**
     * Application data is read through the engine, never from the raw socket.
     */
    public InputStream getInputStream() throws IOException {
        return engine.getInputStream();
    }

    /**
     * Application data is written through the engine, never to the raw socket.
     */
    public OutputStream getOutputStream() throws IOException {
        return engine.getOutputStream();
    }
}
