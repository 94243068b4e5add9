package com.pelvaro.zalmerix.certificate;

public class CertificateDecodeException
    extends CertificateParseException
{
    /**
     * Create a new exception
     */
    public CertificateDecodeException() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public CertificateDecodeException(String msg) {
        super(msg);
    }
}
