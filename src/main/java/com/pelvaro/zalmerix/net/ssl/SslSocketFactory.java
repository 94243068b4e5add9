package com.pelvaro.zalmerix.net.ssl;

import com.pelvaro.zalmerix.net.SocketFactory;
import com.pelvaro.zalmerix.net.ssl.impl.ZalmerixSocketFactory;

import java.io.IOException;
import java.net.Socket;

/** SslSocketFactory is the factory used to create Sockets for establishing 
 * outbound SSL connections.  
 */
public abstract class SslSocketFactory extends SocketFactory {
    /**
     * Cached once created; every later call returns the same SSL factory.
     */
    private static SslSocketFactory instance;

    /** Returns the default instance of SslSocketFactory
     * @return SocketFactory the default instance of SslSocketFactory
     */
    public static synchronized SocketFactory getSslDefault() {
        if (instance == null) {
            // Building the factory also builds its own context, so the first call carries that
            // cost.
            instance = new ZalmerixSocketFactory();
        }
        return instance;
    }
   
    /** Returns the list of SSL cipher suites which can be enabled for the
     * newly created Sockets.
     * @return String[] the list of enabled cipher suites
     */
    public abstract String[] getEnabledCipherSuites();
    
    /** Returns the list of SSL cipher suites which can be generated for the
     * newly created Sockets, and can subsequently be enabled.
     * @return String[] the list of supported cipher suites
     */
    public abstract String[] getSupportedCipherSuites();
    
    /**
     * Creates a socket connected to the targeted host by the existing socket.
     * @param s The socket
     * @param host     The name of the host being connected
     * @param port     The port 
     * @param autoclose Whether the socket should be automatically closed when
     *                  the returned socket is closed.
     */
    public abstract Socket createSocket(Socket s, String host, int port,
                                        boolean autoclose)
         throws IOException;
}
