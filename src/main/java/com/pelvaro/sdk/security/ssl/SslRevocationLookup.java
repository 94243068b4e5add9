/*
 * Interface stored on a ConnectionModel with a revocation policy; getCRL takes a certificate with
 * the cdpUrls strings and may throw loader or I/O exceptions.
 */
package com.pelvaro.sdk.security.ssl;

import com.pelvaro.sdk.security.certificate.X509CRL;
import com.pelvaro.sdk.security.certificate.X509Certificate;
import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;

import java.io.IOException;

public interface SslRevocationLookup {
    
    public X509CRL getCRL(X509Certificate cert, String[] cdpUrls)
            throws SslCertificateLoaderException, IOException;
    
    public void removeCRL(X509Certificate cert);
    
}
