package com.pelvaro.client.module.transport.SOCKS;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An authentication method for a SOCKS proxy. negotiate runs over the raw streams and reports the
 * outcome as a boolean.
 */
public interface SocksAuthMethod {
    /** initialize method configuration */
    void configure( SocksConfig config ) throws SocksException;

    /** method type id */
    int getMethodId();
    
    /** negotiate AuthMethod according to specification */
    boolean negotiate( InputStream in, OutputStream out );

    /** wrap I/O streams for given authentication mechanism */
    TransformInputStream  wrapInput(  InputStream  in  );
    /**
     * The wrapped streams carry all traffic after negotiation.
     */
    TransformOutputStream wrapOutput( OutputStream out );

}
