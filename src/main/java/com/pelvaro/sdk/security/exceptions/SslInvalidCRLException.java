package com.pelvaro.sdk.security.exceptions;

import java.util.Date;

/**
 * Represents an SSL error of class 7 'Invalid certificate' when the CRL referenced 
 * by the local certificate validation records is in some way invalid.
 */
public class SslInvalidCRLException extends SslInvalidCertificateException
{
 /**
  * The reason why the referenced certificate revocation list is invalid.
  */
  private int reasonCode = 0;
  
  /**
   * The date from which the referenced certificate revocation list is effective (may be
   * null if the error was not specifically related to the validity dates of the list).
   */
  private Date effectiveDate = null;
  
  /**
   * The date by which the next update of the certificate revocation list is due (may be
   * null if the error was not specifically related to the validity dates of the list).
   */
  private Date nextUpdate = null;
  
  /**
   * If the certificate revocation list contained extensions not recognised by this library
   * then this holds the OID of the unrecognised extension; otherwise it is null.
   */
  private String unrecognisedExtension = null;
  
  
  // CRL reason codes
  
  /**
   * Error code which indicates that the certificate revocation list is invalid because
   * it is not within its validity period.
   */
  public final static int INVALID_DATE_RANGE = 1;
  /**
   * Error code which indicates that the certificate revocation list is invalid because
   * it contains an extension that this library cannot process.
   */
  public final static int UNRECOGNISED_EXTENSION = 2;
  /**
   * Error code which indicates that the certificate revocation list is invalid because
   * the digital signature of its issuer cannot be verified.
   */
  public final static int INVALID_SIGNATURE = 3;
  /**
   * Error code which indicates that the certificate revocation list is invalid because
   * it is DER bad encoded.
   */
  public final static int BAD_ENCODING = 4;
  
  
  /**
   * Constructor
   * 
   * @param reasonCode   the reason why the CRL is invalid
   */
  public SslInvalidCRLException(int reasonCode)
  {
    // The reason code is passed where the superclass expects a certificate index, so the base
    // message inserts carry the reason code rather than a real index.
    super(reasonCode);
    this.reasonCode = reasonCode;
  }

  /**
   * Constructor
   * 
   * @param reasonCode   the reason why the CRL is invalid
   * @param effectiveDate   the effective date of the CRL
   * @param nextUpdate   the next update date of the CRL
   */
  public SslInvalidCRLException(int reasonCode, Date effectiveDate, Date nextUpdate)
  {
    // Chaining to the one-argument constructor sets the reason code first; the dates are left null
    // by the other constructors.
    this(reasonCode);
    this.effectiveDate = effectiveDate;
    this.nextUpdate = nextUpdate;
  }

  /**
   * Constructor
   * 
   * @param reasonCode   the reason why the CRL is invalid
   * @param unrecognisedExtension   the OID of the extension that this library cannot process
   */
  public SslInvalidCRLException(int reasonCode, String unrecognisedExtension)
  {
    // The extension OID stays null unless this constructor is used, so getErrorMessageInserts may
    // insert null for other paths.
    this(reasonCode);
    this.unrecognisedExtension = unrecognisedExtension;
  }

  /**
   * Returns the reason why the CRL is invalid, as defined above.
   * 
   * @return   the reason for being invalid
   */
  public int getReasonCode()
  {
    return reasonCode;
  }

  /**
   * If known, returns the effective date of the invalid CRL; otherwise returns null.
   * 
   * @return   the effective date of the CRL
   */
  public Date getEffectiveDate()
  {
    return effectiveDate;
  }

  /**
   * If known, returns the next update date of the invalid CRL; otherwise returns null.
   * 
   * @return   the next update date of the CRL
   */
  public Date getNextUpdate()
  {
    return nextUpdate;
  }

  /**
   * If the certificate revocation list contained extensions not recognised by this library
   * then this method returns the OID of the unrecognised extension; otherwise this method
   * returns null.
   * 
   * @return   the OID of the unrecognised extension
   */
  public String getUnrecognisedExtension()
  {
    return unrecognisedExtension;
  }
  
  
  /**
   * Get the message code corresponding to the exception (as defined in the resource bundles).
   * 
   * @return   the message code corresponding to the exception
   */
  public String getErrorMessageCode()
  {
    // Every key shares this prefix; only the suffix varies with the reason code.
    String commonCode = "sslCertificateVerifyException.invalidCertificate.crl.";
    switch ( getReasonCode() )
    {
    case INVALID_DATE_RANGE:
      return commonCode + "invalidDateRange";
    case UNRECOGNISED_EXTENSION:
      return commonCode + "unrecognisedExtension";
    case INVALID_SIGNATURE:
      return commonCode + "invalidSignature";
    case BAD_ENCODING:
      return commonCode + "badEncoding";
    // Unlisted reason codes still map to a key, so a new constant without a case here falls back
    // to the generic message.
    default:
      return commonCode + "unknown";
    }
  }

  /**
   * Get any strings which should be substituted into variable parts of the error
   * message at the given message code.
   * 
   * @return   any strings which should be substituted into the message
   */
  public Object[] getErrorMessageInserts()
  {
    // The insert order must match the placeholders of the message key chosen in
    // getErrorMessageCode for the same reason code.
    switch ( getReasonCode() )
    {
    case INVALID_DATE_RANGE:
      // Either date may be null here when the exception was built without dates.
      return new Object[] { getCertificateName(), getEffectiveDate(), getNextUpdate() };
    case UNRECOGNISED_EXTENSION:
      return new Object[] { getCertificateName(), getUnrecognisedExtension() };
    case INVALID_SIGNATURE:
    case BAD_ENCODING:
      return new Object[] { getCertificateName() };
    default:
      // The unknown reason is passed as text so the generic message can show the raw code.
      return new Object[] { getCertificateName(), String.valueOf(getReasonCode()) };
    }
  }
}
