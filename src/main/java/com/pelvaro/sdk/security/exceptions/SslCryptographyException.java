package com.pelvaro.sdk.security.exceptions;

/**
 * This class encapsulates exceptions due to errors in the unerlying
 * cryptographic functions.
 * @see SslException
 */
public class SslCryptographyException extends SslException {
    /**
     * Constructor for this exception class
     * @param error the error code that identifies the nature of the error
     * received
     * @see SslException for a list of valid error codes.
     */
    public SslCryptographyException(int error) {
        super(error);
    }

    public String getErrorMessageCode() {
        return  "sslCryptographyException.unknownError";
    }

    public Object[] getErrorMessageInserts() {
        // The generic cryptography message shows only the numeric error code.
        return new Object[] { new Integer(getError())};
    }
}
