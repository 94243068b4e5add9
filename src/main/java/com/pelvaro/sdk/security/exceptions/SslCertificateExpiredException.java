package com.pelvaro.sdk.security.exceptions;

import java.util.Date;

/**
 * This exception is thrown to indicate that a certificate associated with one
 * of the hosts in the certificate chain has expired, or is not yet valid (has
 * a date that lies in the future).
 */
public class SslCertificateExpiredException extends SslCertificateVerifyException {
    /**
     * The constructor used by this exception.
     * @param validFrom the date when the certificate becomes valid
     * @param validTo the date when the certificate expires
     */
    public SslCertificateExpiredException(Date validFrom, Date validTo) {
        super(SslException.CERTIFICATE_DATE_ERROR);
        this.validFrom = validFrom;
        this.validTo = validTo;
        if (validTo != null) {
            // If validTo is null, expired stays false and the message reports "not yet valid". The
            // check uses the clock at construction time, not at the time the message is shown.
            expired = (new Date()).after(validTo);
        }
    }

    /**
     * Returns the date and time when this certificate first became valid
     * @return a {@link Date} object representing the date when this
     * certificate became valid
     */
    public Date getValidFrom() {
        return validFrom;
    }

    /**
     * Returns the date and time when this certificate becomes invalid
     * @return a {@link Date} object representing the date when this
     * certificate expires
     */
    public Date getValidTo() {
        return validTo;
    }

    /**
     * Find out whether this certificate has expired
     * @return <b>true</b> if this certificate has expired
     */
    public boolean hasExpired() {
        return expired;
    }

    public String getErrorMessageCode() {
            return "sslCertificateVerifyException." +
             (expired ? "expired" : "notYetValid");
    }

    public Object[] getErrorMessageInserts() {
        // Insert {0} is null unless setCertificateName or setCertificate was called before the
        // message was formatted.
        return new Object[] { getCertificateName(), getValidFrom(), getValidTo() };
    }

    private Date validFrom;
    private Date validTo;
    private boolean expired;
}
