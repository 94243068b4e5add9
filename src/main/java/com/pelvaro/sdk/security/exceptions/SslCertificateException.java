package com.pelvaro.sdk.security.exceptions;

/**
 * This class encapsulates exceptions due to errors concerning certificates. It
 * is thrown to indicate that a certificate encoding/decoding error has taken
 * place.
 * @see SslException
 */
public class SslCertificateException extends SslException {
    /**
     * Constructor for this exception class
     * @param error the error code that identifies the nature of the error
     * received
     * @see SslException for a list of valid error codes.
     */
    public SslCertificateException(int error) {
        super(error);
    }

    public String getErrorMessageCode() {
        // Whatever the error code, one generic key is used, and the code itself becomes insert
        // {0}.
        return "sslCertificateException.unknownError";
    }

    public Object[] getErrorMessageInserts() {
        return new Object[] { new Integer(getError()) };
    }
}
