package com.pelvaro.zalmerix.net.ssl;

import com.pelvaro.zalmerix.net.ServerSocketFactory;
import com.pelvaro.zalmerix.net.ssl.impl.ZalmerixServerSocketFactory;

/** SslServerSocketFactory is the factory used to create ServerSockets 
 * for establishing inbound SSL connections.
 */
public abstract class SslServerSocketFactory 
    extends ServerSocketFactory {
    /**
     * No code shown here assigns this field, so each call builds a fresh factory.
     */
    private static SslServerSocketFactory instance;

    /** Returns the stored instance of SslServerSocketFactory, or a new
     * factory if none is stored.
     */
    public static synchronized ServerSocketFactory getSslDefault() {
        if (instance == null) {
            // The new factory is returned without being stored, so repeated calls give distinct
            // instances.
            return new ZalmerixServerSocketFactory();
        } else {
            return instance;
        }
    }
    
    /** Returns the list of SSL cipher suites which are enabled for the
     * newly created ServerSockets created by this factory.
     */
    public abstract String[] getEnabledCipherSuites();
    
    /** Returns the list of currently supported SSL cipher suites which can be 
     * generated for the ServerSockets created by this factory, and can 
     * subsequently be enabled.
     */    
    public abstract String[] getSupportedCipherSuites();
    
}
