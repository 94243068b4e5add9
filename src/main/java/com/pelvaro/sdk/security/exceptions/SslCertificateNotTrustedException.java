package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.sdk.security.CertificateValidator;

import java.security.Principal;

/**
 * This exception is thrown to indicate that an X.509 certificate issued by an
 * unknown certifying authority was received during the SSL handshake.
 */
public class SslCertificateNotTrustedException extends SslCertificateVerifyException {
    private String issuerCommonName;

    /**
     * Constructor with an explicit certifying authority issuer name.
     * @param issuerCommonName is the common name in the issuer DN field of the
     * X.509 certificate
     */
    public SslCertificateNotTrustedException(String issuerCommonName) {
        super(REMOTE_CERTIFICATE_ERROR);
        this.issuerCommonName = issuerCommonName;
    }

    /**
     * Constructor with the issuer DN field of the X.509 certificate.
     * @param dn is the issuer DN of the X.509 certificate.
     */
    public SslCertificateNotTrustedException(Principal dn) {
        super(REMOTE_CERTIFICATE_ERROR);
        // If the DN has no common name, the full DN string is used. A null dn throws a
        // NullPointerException.
        issuerCommonName = CertificateValidator.getCommonName(dn.toString());
        if (issuerCommonName == null) {
            issuerCommonName = dn.toString();
        }
    }

    /**
     * Get the name of the certifying authority that issued the certificate
     * @return a string containing the name of the certifying authority.
     */
    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public String getErrorMessageCode() {
        return "sslCertificateVerifyException.notTrusted";
    }

    public Object[] getErrorMessageInserts() {
        return new Object[] { getIssuerCommonName() };
    }

}
