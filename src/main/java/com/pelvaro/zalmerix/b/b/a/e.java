package com.pelvaro.zalmerix.b.b.a;

public class e
    extends com.pelvaro.zalmerix.certificate.CertificateParseException
{
    /**
     * Create a new exception
     */
    public e() {
        super();
    }

    /**
     * Create a new exception with a specified message.
     * @param msg The exception's detailed message.
     */
    public e(String msg) {
        super(msg);
    }
}
