package com.zalmerix.certificate.impl;

import com.zalmerix.certificate.CertValidator;
import com.zalmerix.certificate.CertificateValidationException;
import com.pelvaro.zalmerix.certificate.Certificate;

/**
 * A callback validator that rejects all certificates.
 */
public class RejectAllCallback
    implements CertValidator {  
    /**
     * Reject any comparison with exception
     */
    public void certificateCallback(Certificate[] certs,int location,
                                    Object data) throws CertificateValidationException {
        // Every chain is refused with error code 32, whatever certificates or data are passed.
        throw new CertificateValidationException(32);
    }
}
