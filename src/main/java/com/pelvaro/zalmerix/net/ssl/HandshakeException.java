package com.pelvaro.zalmerix.net.ssl;

/** Thrown when the handshake protocol was not successfully completed.
 */
public class HandshakeException extends SslException2 {

  /** Constructs an exception with the specified message.
     * @param str  the detail message
     */
    public HandshakeException(String str) {
        // Passes the message up unchanged; callers can catch SslException2 for all SSL failures.
        super(str);
    }
}
