/*
 * Lazily created single instance of the certificate callback. It builds a depth-0 validator for
 * the first certificate in the presented array and throws unless that certificate's subject
 * matches the name passed as obj.
 */
package com.pelvaro.sdk.security;

import com.zalmerix.a.a.e;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.sdk.security.exceptions.SslCertificateVerifyException;

class CitrixTrustManager
    implements e
{

    private CitrixTrustManager()
    {
    }

    public static CitrixTrustManager getTrustManager()
    {
        if(instance == null)
            instance = new CitrixTrustManager();
        return instance;
    }

    public void certificateCallback(Certificate acertificate[], int i, Object obj)
        throws SslCertificateVerifyException
    {
        CertificateValidator certificatevalidator = new CertificateValidator(acertificate[0], 0);
        certificatevalidator.checkCommonName((String)obj);
    }

    private static CitrixTrustManager instance = null;

}
