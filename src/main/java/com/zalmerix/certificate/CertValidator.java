package com.zalmerix.certificate;

import com.pelvaro.zalmerix.certificate.Certificate;

/**
 * Decides whether a certificate chain the peer sent is accepted.
 */
public interface CertValidator {
    /**
     * @param chain the chain, the peer's certificate first, completed with trusted certificates
     * @param errors the checks the chain failed: 0x10 not trusted, 8 a signature, 2 a date, 4 the
     *        last certificate is not self-signed, 1 the chain is broken
     * @param data the data set for the validator
     * @throws CertificateValidationException if the chain is refused
     */
    void certificateCallback(Certificate[] chain, int errors, Object data) throws CertificateValidationException;
}
