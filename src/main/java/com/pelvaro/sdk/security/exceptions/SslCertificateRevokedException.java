package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.sdk.security.CertificateValidator;

import java.math.BigInteger;
import java.security.Principal;
import java.util.Date;

public class SslCertificateRevokedException extends SslCertificateNotTrustedException {
    private Principal issuer;
    private BigInteger serialNumber;
    private Principal revokedBy;
    private Date revocationDate;
    private int revocationReason;

    /**
     * The array is indexed by X.509 CRL reasonCode. Slots 0 and 7 are null, so those codes are
     * shown as plain numbers.
     */
    private String revocationReasonNames[] = {
        null,   // Unspecified
        "KEY_COMPROMISE",
        "CA_COMPROMISE",
        "AFFILIATION_CHANGED",
        "SUPERSEEDED",
        "CESSATION_OF_OPERATION",
        "CERTIFICATE_HOLD",
        null,   // Invalid
        "REMOVE_FROM_CRL" };

    /**
     * Constructor
     * The revocation reason is an integer that follows the same format as the
     * 'reasonCode' field in the X.509 CRL entry. Allowed values are:
     * <UL>
     * <LI> 0 - unspecified </LI>
     * <LI> 1 - key compromize </LI>
     * <LI> 2 - certifying authority compromized </LI>
     * <LI> 3 - affiliation changed </LI>
     * <LI> 4 - superseeded </LI>
     * <LI> 5 - cessation of operation </LI>
     * <LI> 6 - certificate suspended </LI>
     * <LI> 8 - certificate has been taken off hold </LI>
     * </UL>
     * @param issuer is the name of the certifying authority that signed the
     * revoked certificate
     * @param serialNumber is the serial number of the revoked certificate
     * @param revokedBy is the entity that revoked the certificate
     * @param revocationDate is the date that the certificate was revoked
     * @param revocationReason specifies the reason why the certificate has been
     * revoked
     */
    public SslCertificateRevokedException(
            Principal issuer,
            BigInteger serialNumber,
            Principal revokedBy,
            Date revocationDate,
            int revocationReason)
    {
        // Only the issuer is passed on, as the not-trusted issuer name. The issuer field declared
        // above is never assigned and stays null.
        super(issuer);
        this.serialNumber = serialNumber;
        this.revokedBy = revokedBy;
        this.revocationDate = revocationDate;
        this.revocationReason = revocationReason;
    }

    /**
     * Get the serial number of the certificate revoked by the certifying
     * authority
     * @return the serial number of the revoked certificate
     */
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    /**
     * Get the name of the entity (certifying authority) that issued the
     * 'revoke certificate' request
     * @return the name of the entity that issued the revoke certificate
     * request
     */
    public String getRevokedByName() {
        // The whole name is returned if the common name cannot be found.
        String cn = CertificateValidator.getCommonName(revokedBy.getName());
        // Falls back to the full name when there is no CN. A null revokedBy throws a
        // NullPointerException while the message is being formatted.
        if (cn == null) cn = revokedBy.getName();
        return cn;
    }

    /**
     * Returns the date when the certificate was revoked
     * @return the date when the certificate was revoked, or null if the date
     * revocation date was not supplied by the certifying authority.
     */
    public Date getRevocationDate() {
        return revocationDate;
    }

    /**
     * Get the reason why the certificate has been revoked by the certifying
     * authority. The reasons are not localized.
     * @return the reason for revocation. These reasons are defined in X.509,
     * and are listed in the constructor for this class.
     */
    public int getRevocationReason() {
        return revocationReason;
    }

    public String getErrorMessageCode() {
                    return  "sslCertificateVerifyException.revoked";
    }

    public Object[] getErrorMessageInserts() {
        // Insert {4} is the reason name when the code is 0 to 8 and has a name. Otherwise it is
        // the number as a string, so a code of 7 or 12 shows as "7" or "12".
        return new Object[] {
            getCertificateName(),
            getSerialNumber(),
            getRevokedByName(),
            getRevocationDate(),
            getRevocationReason() >= 0 &&
                getRevocationReason() < revocationReasonNames.length &&
                revocationReasonNames[getRevocationReason()]!=null ?
                                revocationReasonNames[getRevocationReason()] :
                                    String.valueOf(getRevocationReason())
        };
    }

}
