package com.pelvaro.zalmerix.net.ssl.impl;

import com.zalmerix.keystore.SSLContext;
import com.pelvaro.zalmerix.net.ssl.SslServerSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Server socket that hands out SslSocketImpl instances, all sharing this socket's context.
 */
public class SslServerSocketImpl extends SslServerSocket {

    /**
     * Shared with the factory and every accepted socket.
     */
    SSLContext context = null;
    boolean needClientAuth = false;
    /**
     * Defaults to true, unlike needClientAuth and enableSessionCreation.
     */
    boolean wantClientAuth = true;
    boolean enableSessionCreation = false;

    SslServerSocketImpl(SSLContext context, int port) 
        throws IOException {

        super(port);
        this.context = context;
    }
    
    SslServerSocketImpl(SSLContext context, int port, int backlog) 
        throws IOException {

        super(port, backlog);
        this.context = context;
    }

    SslServerSocketImpl(SSLContext context, int port, 
                        int backlog, InetAddress address) 
        throws IOException {

        super(port, backlog, address);
        this.context = context;
    }
    
    /**
     * Returns the list of all available cipher suites, some but not all of
     * which will be enabled.
     * @return the list of all available cipher suites.
     */
    public String[] getSupportedCipherSuites() {
        return SSLContext.getAllSuiteNames();
    }
    
    /** Returns the current set of enabled cipher suites
     */
    public String[] getEnabledCipherSuites() {
        // Reads the shared context, so the result reflects changes made through any socket using
        // it.
        return context.getEnabledSuiteNames();
    }
    
    /** Sets the currently enabled cipher suites
     */
    public void setEnabledCipherSuites(String[] suites) {
        // Changes the shared context, affecting every socket that uses it.
        context.setSuites(suites);
    }
    
    /**
     * Set the flag for controlling whether a socket accepted with this
     * SslServerSocket requires client authentication.
     * <P>
     * @param flag the boolean value to set the flag to
     */
    public void setNeedClientAuth(boolean flag) {
        needClientAuth = flag;
    }
    
    /**
     * Returns specified flag, controlling whether a socket accepted with this
     * SslServerSocket requires client authentication.
     * <P>
     * @return the boolean value of the specified flag.
     */
    public boolean getNeedClientAuth() {
        return needClientAuth;
    }
    
    /**
     * Set the flag for controlling whether a socket accepted with this
     * SslServerSocket may build a new session or not.
     * <P>
     * @param flag the boolean value to set the flag to
     */
    public void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }
    
    /**
     * Returns specified flag, controlling whether a socket accepted with this
     * SslServerSocket may build a new session or not.
     * <P>
     * @return the boolean value of the specified flag.
     */
    public boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
    
    /**
     * Set the flag for controlling whether a socket accepted with this
     * SslServerSocket might optionally client authentication.
     * <P>
     * @param flag the boolean value to set the flag to
     */
    public void setWantClientAuth(boolean flag) {
        wantClientAuth = flag;
    }
    
    /**
     * Returns specified flag, controlling whether a socket accepted with this
     * SslServerSocket might optionally client authentication.
     * <P>
     * @return the boolean value of the specified flag.
     */
    public boolean getWantClientAuth() {
        return wantClientAuth;
    }
    
    /**
     * Order matters: the socket must be connected by implAccept before its engine can be built
     * from its streams.
     */
    public Socket accept() throws IOException {
      
      SslSocketImpl socket = new SslSocketImpl(context);
      // Fills in the unconnected socket with the accepted connection.
      implAccept(socket);
      // Builds the engine now that the socket is connected.
      socket.reinitialize(needClientAuth);
      // These setters go to the new engine, so they must follow the initialisation above.
      socket.setNeedClientAuth(wantClientAuth);
      socket.setEnableSessionCreation(enableSessionCreation);
      return socket;
    }
}
