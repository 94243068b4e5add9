package com.pelvaro.zalmerix.net.ssl;

/** Thrown when the alert protocol indicates that an SSL/TLS alert has 
 *  occurred which is not otherwise fatal to the connection.  If the alert 
 *  is fatal to the connection then a more specific exception should be used.
 */
public class AlertException extends SslException2 {

  /** Constructs an exception with the specified message.
     */
    public AlertException(String str) {
        // Reserved for non-fatal alerts; the session's certificate chain accessor declares this
        // type.
        super(str);
    }
}
