/*
 * Carries an integer error code in an IOException, with optional details that depend on the
 * constructor: a pair of names, a certificate with its validity window, or an issuer. Fields that
 * a constructor does not set stay null, and no constructor passes a message to IOException, so the
 * details are reached only through the getters or toString.
 */
package com.zalmerix.certificate;

import java.io.IOException;
import java.util.Date;

public class CertificateValidationException extends IOException {
    int errorCode;
    Date validFrom;
    Date validUntil;
    String expectedCN;
    String receivedCN;
    String certificate;
    String issuer;
    
    /**
     * Only the code is set, so every detail getter returns null.
     */
    public CertificateValidationException(int errorCode) {
        this.errorCode = errorCode;
    }
    
    public CertificateValidationException(int errorCode,String expectedCN,String receivedCN) {
        this.errorCode = errorCode;
        this.expectedCN = expectedCN;
        this.receivedCN = receivedCN;
    }
    
    public CertificateValidationException(int errorCode,String certificate,Date validFrom,Date validUntil) {
        this.errorCode = errorCode;
        this.certificate = certificate;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
    }

    public CertificateValidationException(int errorCode,String issuer) {
        this.errorCode = errorCode;
        this.issuer = issuer;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
    
    public String getExpectedCN() {
        return expectedCN;
    }
    
    public String getReceivedCN() {
        return receivedCN;
    }
    
    public String getIssuer() {
        return issuer;
    }
    
    public String getCertificate() {
        return certificate;
    }
    
    public Date getValidFrom() {
        return validFrom;
    }
    
    public Date getValidUntil() {
        return validUntil;
    }
    
    /**
     * Lists every field on its own line; unset fields print as null, since string concatenation
     * renders a null reference that way.
     */
    public String toString() {
        return (new StringBuffer()).append("Certificate Validation Exception "+errorCode).append("\n").
            append("ExpectedCN:  "+expectedCN).append("\n").append("ReceivedCN:  "+receivedCN).append("\n").
            append("Certificate: "+certificate).append("\n").append("Valid From:  "+validFrom).append("\n").
            append("Valid Until: "+validUntil).append("\n").append("Issuer:      "+issuer).toString();
    }
    
}
