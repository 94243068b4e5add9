package com.pelvaro.zalmerix.certificate;

public class CertificateExpiredException
    extends CertificateParseException
{
    /**
     * Create a new exception
     */
    public CertificateExpiredException() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public CertificateExpiredException(String msg) {
        super(msg);
    }
}
