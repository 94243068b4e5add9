package com.pelvaro.sdk.security.exceptions;

/**
 * This exception indicates that the cipher suite that your client/server in
 * offering does not match that of the server/client that you are trying to
 * connect to.
 *
 * The list of acceptable cipher suites is provided by the
 * {@link #getAcceptableCipherSuites()} method.
 */
public class SslCipherSuiteException extends SslProtocolException {
    private String[] acceptableCipherSuites;

    /**
     * Constructor for this exception.
     * @param acceptableCipherSuites specifies the cipher suites that the server
     * in question is prepared to accept.
     */
    public SslCipherSuiteException(String[] acceptableCipherSuites) {
        super(SslException.PROTOCOL_ERROR);
        this.acceptableCipherSuites = acceptableCipherSuites;
    }

    /**
     * Get a list of cipher suites are acceptable to the server that you
     * are trying to connect to.
     * @return the cipher suites that are acceptable to the server that the
     * client/server is trying to connect to
     */
    public String[] getAcceptableCipherSuites() {
        return acceptableCipherSuites;
    }

    public String getErrorMessageCode() {
        return "sslProtocolException.cipherSuites";
    }

    public Object[] getErrorMessageInserts() {
        String supportedCipherSuites = "";
        // This joins the names with " | ". For example, {"A","B","C"} gives "A | B | C", and an
        // empty array gives "". A null array throws a NullPointerException.
        for (int i = 0; i < acceptableCipherSuites.length; i++) {
            supportedCipherSuites += acceptableCipherSuites[i] + (i<acceptableCipherSuites.length-1?" | ":"");
        }
        return new Object[] {supportedCipherSuites};
    }

}
