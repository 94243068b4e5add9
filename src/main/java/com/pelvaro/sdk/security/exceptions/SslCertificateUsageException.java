package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.sdk.security.CertificateValidator;

/**
 * This exception is thrown to indicate that the usage of an X.509 certificate
 * is invalid or illegal
 */
public class SslCertificateUsageException extends SslCertificateVerifyException {
    /**
     * Create an exception to indicate an Enhanced Usage error.
     * @param cert the certificate
     * @return the created exception
     */
    static public SslCertificateUsageException createEnhancedKey(
                                        com.pelvaro.zalmerix.certificate.Certificate cert)
    {
        return new SslCertificateUsageException(cert, "EnhancedKey");
    }

    /**
     * Create an exception to indicate a KeyUsage error.
     * @param cert the certificate
     * @return the created exception
     */
        static public SslCertificateUsageException createKeyUsage(com.pelvaro.zalmerix.certificate.Certificate cert) {
        return new SslCertificateUsageException(cert, "KeyUsage");
    }

    /**
     * Create an exception to indicate a BasicConstraints error.
     * @param cert the certificate
     * @return the created exception
     */
        static public SslCertificateUsageException createBasicConstraints(com.pelvaro.zalmerix.certificate.Certificate cert) {
        return new SslCertificateUsageException(cert, "BasicConstraints");
    }

    /**
     * Create an exception to indicate an invalid certificate path length error.
     * @param cert the certificate
     * @param pathLength the invalid path length
     * @return the created exception
     */
        static public SslCertificateUsageException createPathLength(
                                            com.pelvaro.zalmerix.certificate.Certificate cert,
                                            int pathLength)
    {
        return new SslCertificateUsageException(cert, "PathLength",
                new Object[] { new Integer(pathLength) });
    }

    /**
     * Create an exception to indicate that the certificate path length has been
     * exceeded.
     * @param cert the certificate
     * @param pathLength the path length not accepted
     * @return the created exception
     */
        static public SslCertificateUsageException createMaxPathLengthExceeded(
                                            com.pelvaro.zalmerix.certificate.Certificate cert,
                                            int pathLength)
    {
        return new SslCertificateUsageException(cert, "MaxPathLengthExceeded",
                new Object[] { new Integer(pathLength) });
    }

    /**
     * Create an exception to indicate an invalid public key length.
     * @param cert the certificate
     * @param keyLength the invalid key length
     * @return the created exception
     */
        static public SslCertificateUsageException createKeyLength(
                                            com.pelvaro.zalmerix.certificate.Certificate cert,
                                            int keyLength)
    {
        // The insert is the key length passed in by the caller.
        return new SslCertificateUsageException(cert, "KeyLength", new Object[] {
            new Integer(keyLength)
            });
    }

    /**
     * Create an exception to indicate that the public key length is too short.
     * @param cert the certificate
     * @return the created exception
     */
        static public SslCertificateUsageException createKeyLengthTooShort(
                                            com.pelvaro.zalmerix.certificate.Certificate cert)
    {
        return new SslCertificateUsageException(cert, "KeyLengthTooShort", new Object[] {
            new Integer(((com.zalmerix.c.d.publickey.RsaPublicKey)cert.getPublicKey()).getModulus().bitLength())
            });
    }

    /**
     * Create an exception to indicate a date nesting error.
     * @param subordinate the subordinate certificate that fails to validate
     * @param superior the superior certificate that fails to validate
     * @return the created exception
     */
        static public SslCertificateUsageException createDateNesting(
                                            com.pelvaro.zalmerix.certificate.Certificate subordinate,
                                            com.pelvaro.zalmerix.certificate.Certificate superior)
    {
        String superiorName = CertificateValidator.getCommonName(superior.getSubjectDN().toString());
        if (superiorName == null) {
            superiorName = superior.getSubjectDN().toString();
        }
        // The inserts are ordered NotAfter before NotBefore for each certificate. The message
        // placeholders {1} to {5} depend on this order.
        return new SslCertificateUsageException(subordinate, "DateNesting",
                new Object[] { subordinate.getNotAfter(), subordinate.getNotBefore(),
            superiorName, superior.getNotAfter(), superior.getNotBefore() });
    }

    /**
     * Create an exception to indicate that the certificate extension uses a
     * Netscape certificate OID.
     * @param cert the certificate
     * @return the created exception
     */
        static public SslCertificateUsageException createNestscapeExtension(
                                            com.pelvaro.zalmerix.certificate.Certificate cert)
    {
        return new SslCertificateUsageException(cert, "NetscapeExtension");
    }

    /**
     * Create an exception to indicate that the certificate 'extension name'
     * extension marking is incorrect.
     * @param cert the certificate
     * @param entryName the certificate extension name
     * @return the created exception
     */
        static public SslCertificateUsageException createCriticalExtension(
                                            com.pelvaro.zalmerix.certificate.Certificate cert,
                                            String entryName)
    {
        return new SslCertificateUsageException(cert, "CriticalExtension",
                new Object[] { entryName });
    }

    private SslCertificateUsageException(
        com.pelvaro.zalmerix.certificate.Certificate cert,
        String usage,
        Object[] insert)
    {
        super(REMOTE_CERTIFICATE_ERROR);

        // A null certificate leaves the certificate name null, so insert {0} is null.
        if (cert != null) {
            setCertificate(cert);
        }
        this.usage = usage;
        // There may be no inserts, in which case an empty array is used.
        this.inserts = (insert != null) ? insert : new Object[0];
    }

    private SslCertificateUsageException(
                            com.pelvaro.zalmerix.certificate.Certificate cert,
                            String usage)
    {
        this(cert, usage, null);
    }

    public String getErrorMessageCode() {
        // The usage suffix picks the bundle key. For example, "PathLength" gives
        // "sslCertificateVerifyException.usage.PathLength".
        return "sslCertificateVerifyException.usage." + usage;
    }

    public Object[] getErrorMessageInserts() {
        // The certificate name is always {0}, and the factory inserts are shifted up by one. So
        // the path length becomes {1}.
        Object params[] = new Object[inserts.length+1];
        System.arraycopy(inserts, 0, params, 1, inserts.length);
        params[0] = getCertificateName();
        return params;
    }

    private String usage;
    private Object[] inserts;
}
