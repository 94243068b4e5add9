package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.sdk.security.CertificateValidator;

/**
 * This class encapsulates exceptions due to verification errors concerning
 * certificates. It is thrown to indicate that a certificate validation error
 * has taken place.
 * @see SslException
 * @see SslCertificateExpiredException
 * @see SslCertificateNotTrustedException
 * @see SslCommonNameException
 */
public class SslCertificateVerifyException extends SslException {
    /**
     * Constructor for this exception class
     * @param error the error code that identifies the nature of the error
     * received
     * @see SslException for a list of valid error codes.
     */
    public SslCertificateVerifyException(int error) {
        super(error);
    }

    /**
     * Set the name of the certificate that failed verification. The <b>name</b>
     * string passed in as a parameter of this call is assumed to be the string
     * returned by X.509 certificate <b>getSubjectDN</b> method
     * @param certificateName is the name of the certificate that failed
     * verification.
     */
    public void setCertificateName(String certificateName) {
        // Only the CN is stored when one can be found. Otherwise the whole DN string is kept.
        this.certificateName = CertificateValidator.getCommonName(certificateName);
        if (this.certificateName == null) {
            this.certificateName = certificateName;
        }
    }

    /**
     * Set the name of the certificate by obtaining a name from the passed in
     * certificate object.
     * @param certificate the certificate that failed verification.
     */
    public void setCertificate(com.pelvaro.zalmerix.certificate.Certificate certificate) {
        setCertificateName(certificate.getSubjectDN().getName());
    }

    /**
     * Get the name of the certificate that failed verification
     * @return the name of the certificate that failed verification
     */
    public String getCertificateName() {
        return certificateName;
    }

    public String getErrorMessageCode() {
        return  "sslCertificateVerifyException.unknownError";
    }

    public Object[] getErrorMessageInserts() {
        return new Object[] { new Integer(getError()) };
    }

    private String certificateName;
}
