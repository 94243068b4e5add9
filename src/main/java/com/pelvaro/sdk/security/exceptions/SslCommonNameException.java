package com.pelvaro.sdk.security.exceptions;

/**
 * This exception is thrown to indicate that the service you are connecting to
 * has a certificate that was issued to someone else. The
 * <b>getReceivedCommonName</b> returns the common name received from the
 * server, while the <b>getExpectedCommonName</b> returns what you were
 * expecting,
 */
public class SslCommonNameException extends SslCertificateVerifyException {
    private String expectedCommonName;
    private String receivedCommonName;

    /**
     * Constructor for this class.
     * @param receivedCommonName the common name found in the certificate
     * received from the server
     * @param expectedCommonName the common name expected by the method that
     * created this exception
     */
    public SslCommonNameException(String receivedCommonName, String expectedCommonName) {
        super(SslException.COMMON_NAME_UNVERIFIED);
        // Null becomes an empty string and whitespace is trimmed, so both getters never return
        // null.
        this.expectedCommonName = expectedCommonName==null? "": expectedCommonName.trim();
        this.receivedCommonName = receivedCommonName==null? "": receivedCommonName.trim();
    }

    /**
     * Get the common name expected by the method that created this exception
     * @return the common name expected
     */
    public String getExpectedCommonName() {
        return expectedCommonName;
    }

    /**
     * Get the common name found on the certificate that was received
     * @return the common name certificate received
     */
    public String getReceivedCommonName() {
        return receivedCommonName;
    }

    public String getErrorMessageCode() {
        return  "sslCertificateVerifyException.incorrectCommonname";
    }

    public Object[] getErrorMessageInserts() {
        return new Object[] { getReceivedCommonName(), getExpectedCommonName() };
    }

}
