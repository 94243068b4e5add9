package com.pelvaro.zalmerix.certificate;

public class CertificateParseException extends java.lang.Exception {
    /**
     * Create a new exception
     */
    public CertificateParseException() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public CertificateParseException(String msg) {
        super(msg);
    }
}
