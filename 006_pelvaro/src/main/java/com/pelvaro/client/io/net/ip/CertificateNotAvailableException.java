/*
 * Runtime exception that keeps the name of a certificate and builds its user-facing message by
 * formatting the EXC_CERTIFICATE_NOT_AVAILABLE resource string with that name.
 */
package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.EngineResources;
import com.pelvaro.client.util.AuthenticationException;
import com.pelvaro.client.util.LocalizedException;

import java.text.MessageFormat;

public class CertificateNotAvailableException extends RuntimeException implements LocalizedException, AuthenticationException  {
    
    private String certificateName = null;

    public CertificateNotAvailableException(String certificate)     {
        certificateName = certificate;
    }             

    public String getErrorMessage() {
        // A null certificateName is formatted by MessageFormat as the text null.
        return MessageFormat.format(EngineResources.engineStrings.getString("EXC_CERTIFICATE_NOT_AVAILABLE"), certificateName);
    }        
}
