package com.pelvaro.sdk.security.socks.authentication;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.socks.client.Socks5ProxySocket;

import java.io.IOException;

/**
 * Interface that must be supported by an Authenticator.
 * An Authenticator is called in order to establish
 * a Socks 5 connection with a host.
 */

public interface Authenticator {

   /** Method beginSocks5Handshake.
    * Completes the SOCKS5 handshake.
    *
    * @param s connection to be shook.
    * @throws java.io.IOException failure.Error message in exception text.
    * @throws com.pelvaro.sdk.security.exceptions.Socks5Exception SOCKS5 error.
    */
   void beginSocks5Handshake(Socks5ProxySocket s)
           throws IOException, Socks5Exception;
}
