package com.pelvaro.sdk.security.exceptions;

/**
 * This exception is thrown when the socket connection was unexpectedly lost.
 */
public class SslConnectionLostException extends SslNetworkException {
    /**
     * The constructor for this exception.
     *
     */
    public SslConnectionLostException() {
        super(SslException.NETWORK_ERROR);
    }

    public String getErrorMessageCode() {
        return  "sslNetworkException.connectionLost";
    }

    public Object[] getErrorMessageInserts() {
        // Connection loss has a fixed message with no placeholders.
        return new Object[0];
    }
}
