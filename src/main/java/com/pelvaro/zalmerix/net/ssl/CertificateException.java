package com.pelvaro.zalmerix.net.ssl;

/** Thrown when there is a problem with a certificate being checked against 
 *  certain policies (such as authenticating the certificate, checking expire 
 *  dates, identity matching, etc...).
 */
public class CertificateException extends SslException2 {

  /** Constructs an exception with the specified message
     * @param str  the detail message for the exception
     */
    public CertificateException(String str) {
        // Certificate policy failures share the SslException2 base, so one catch covers them with
        // other SSL errors.
        super(str);
    }
}
