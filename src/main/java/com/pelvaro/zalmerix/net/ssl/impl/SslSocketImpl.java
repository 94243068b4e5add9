package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.keystore.SSLContext;
import com.zalmerix.tls.TlsConnection;
import com.zalmerix.keystore.tls.TlsSession;
import com.pelvaro.zalmerix.net.ssl.HandshakeListener;
import com.pelvaro.zalmerix.net.ssl.SslSession;
import com.pelvaro.zalmerix.net.ssl.SslSocket2;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Socket whose streams are replaced by a TLS engine built over the raw socket streams.
 */
public class SslSocketImpl
    extends SslSocket2 {

    private SSLContext context;
    /**
     * Stays null for the accept constructor until reinitialize runs; engine calls before then
     * throw NullPointerException.
     */
    private TlsConnection engine = null;
    /**
     * Kept so the previous buffered stream can be flushed when the engine is rebuilt.
     */
    private BufferedOutputStream output = null;

    /**
     * Unconnected constructor used by the server's accept; the engine is built later by
     * reinitialize.
     */
    SslSocketImpl(SSLContext context) {

        super();
        this.context = context;
    }

    SslSocketImpl(SSLContext context, String host, int port)
        throws IOException, UnknownHostException {

        // The parent connects first; initEngine needs the connected socket's streams.
        super(host, port);
        this.context = context;
        this.initEngine();
    }

    SslSocketImpl(SSLContext context, InetAddress addr, int port)
    throws IOException, UnknownHostException {

        super(addr, port);
        this.context = context;
        this.initEngine();
    }

    SslSocketImpl(SSLContext context, String host, int port,
            InetAddress localAddr, int localPort)
        throws IOException, UnknownHostException {

        super(host, port, localAddr, localPort);
        this.context = context;
        this.initEngine();
    }

    SslSocketImpl(SSLContext context, InetAddress addr, int port,
            InetAddress localAddr, int localPort)
    throws IOException, UnknownHostException {

        super(addr, port, localAddr, localPort);
        this.context = context;
        this.initEngine();
    }

    /**
     * Returns the list of all suites which are currently enabled
     * for this protocol implementation.
     */
    public String[] getEnabledCipherSuites() {
        return engine.getSuiteNames();
    }

    /**
     * Returns the list of all available cipher suites, some but not all of
     * which will be enabled.
     * @return the list of all available cipher suites.
     */
    public String[] getSupportedCipherSuites() {
        return SSLContext.getAllSuiteNames();
    }

    /**
     * Set the list of cipher suites.
     * <P>
     * @param suites the array of cipher suites.
     */
    public void setEnabledCipherSuites(String suites[]) {
        engine.setCipherSuites(suites);
    }

    /**
     * Returns the SSL session in use by this connection.
     * @return the current SslSession for this socket.
     */
    public SslSession getSession() {
        // A new wrapper on each call over the engine's current session info.
        return new SslSessionImpl((TlsSession)engine.getSession());
    }

    /**
     * Add a handshake listener.
     * @param listener the listener to be added.
     */
    public void addHandshakeListener(HandshakeListener listener) {
        // A fresh adapter is built; removal relies on the adapter's equals delegating to the
        // listener.
        HandshakeListenerAdapter hla = new HandshakeListenerAdapter(listener, this);
        engine.addListener(hla);
    }

    /**
     * Remove a handshake listener.
     * @param listener the listener to be removed;
     */
    public void removeHandshakeListener(HandshakeListener listener) {
        HandshakeListenerAdapter hla = new HandshakeListenerAdapter(listener, this);
        engine.removeListener(hla);
    }

    /**
     * Set the flag for controlling whether a socket accepted with this
     * Socket may build a new session or not.
     * <P>
     * @param flag the boolean value to set the flag to
     */
    public void setEnableSessionCreation(boolean flag) {
        engine.setRenegotiating(flag);
    }

    /**
     * Returns specified flag, controlling whether a socket accepted with this
     * SslSocket requires client authentication.
     * <P>
     * @return the boolean value of the specified flag.
     */
    public boolean getNeedClientAuth() {
        return engine.isSessionFlag();
    }

    /**
     * Set the flag for controlling whether a socket accepted with this
     * SslSocket requires client authentication.
     * <P>
     * @param flag the boolean value to set the flag to
     */
    public void setNeedClientAuth(boolean flag) {
        engine.setSessionFlag(flag);
    }

    /**
     * Returns specified flag, controlling whether a socket accepted with this
     * SslSocket might optionally client authentication.
     * <P>
     * @return the boolean value of the specified flag.
     */
    public boolean getWantClientAuth() {
        return engine.isSessionFlag();
    }

    /**
     * Starts an SSL handshake on this connection.
     */
    public void startHandshake()
        throws IOException {
        engine.startHandshake();
    }

    /**
     * Returns whether a socket accepted with this
     * Socket may build a new session or not.
     * <P>
     * @return the boolean value of the flag for sessions.
     */
    public boolean getEnableSessionCreation() {
        return true;
    }

    void reinitialize(boolean clientAuth)
        throws IOException {
        // Rebuilds the engine from the current connection; the argument is not used.
        this.initEngine();
    }

    void initEngine()
        throws IOException {

        // Flushes pending bytes from any earlier engine before a new buffered stream replaces it.
        if (output != null)
            output.flush();
        // Uses the superclass streams, because this class's own getters return the engine streams.
        InputStream input = super.getInputStream();
        output = new BufferedOutputStream(super.getOutputStream());
        String peer = this.getInetAddress().getHostAddress() + ":" + this.getPort();
        // Each call creates a new engine; the earlier one is simply dropped.
        this.engine = (TlsConnection)context.createConnection(input, output, new PeerKey(peer));
    }

    public InputStream getInputStream() throws IOException {
        return engine.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return engine.getOutputStream();
    }

    /**
     * Closes the socket.
     */
    public void close() throws IOException {
        // The engine is finished before the socket closes, so its final bytes can still be sent.
        engine.close();
        super.close();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        // Throws NullPointerException if the engine has not yet been built.
        sb.append(engine.toString());
        return sb.toString();
    }
}
