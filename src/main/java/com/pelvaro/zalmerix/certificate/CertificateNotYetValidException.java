package com.pelvaro.zalmerix.certificate;

public class CertificateNotYetValidException
    extends CertificateParseException
{
    /**
     * Create a new exception
     */
    public CertificateNotYetValidException() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public CertificateNotYetValidException(String msg) {
        super(msg);
    }
}
