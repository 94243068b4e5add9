package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.sdk.security.CertificateValidator;

/**
 * This exception is thrown to indicate a key length error for the
 * certificate of an entity.
 */
public class SslCryptographyKeyLengthException extends SslCryptographyException {
    /**
     * Constructor for this exception.
     * @param commonName is the name of the entity whose key length is rejected
     */
    public SslCryptographyKeyLengthException(String commonName) {
        super(SslException.KEY_ERROR);
        // The stored insert is the CN extracted from the argument. It may be null when the string
        // has no CN, because no fallback is applied here.
        inserts = new Object[] { CertificateValidator.getCommonName(commonName) };
    }

    public String getErrorMessageCode() {
        return  "sslCryptographyException.keyLength";
    }

    public Object[] getErrorMessageInserts() {
        return inserts;
    }

    private Object[] inserts;

}
