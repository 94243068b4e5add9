package com.pelvaro.sdk.security.exceptions;

import com.pelvaro.sdk.security.CertificateValidator;

/**
 * Represents an SSL network error when the CRL for a given issuer
 * cannot be loaded.
 */
public class SslNoCRLException extends SslNetworkException
{
  /**
   * The name of the CA whose CRL could not be loaded.
   */
  private String issuerName = null;
  
  /**
   * The CDP location(s) which were checked in an attempt to load the CRL, if access
   * to the CDP was specified as one of the means of retrieving CRLs
   * (null when access to CDPs has not been attempted).
   */
  private String[] attemptedUrls = null;
  
  
  /**
   * Constructor
   * 
   * @param issuerNameRFC_2253   the issuer's name in RFC 2253 text form, for which a CRL could not be loaded
   * @param attemptedUrls   the URLs attempted in an effort to load a CRL, if applicable
   */
  public SslNoCRLException(String issuerNameRFC_2253, String[] attemptedUrls)
  {
    // Network error reason 2 marks a CRL that could not be loaded.
    super(2);
    this.issuerName = CertificateValidator.getCommonName(issuerNameRFC_2253);
    // Fall back to the full RFC 2253 name when no common name can be extracted.
    if (this.issuerName == null)
    {
      this.issuerName = issuerNameRFC_2253;
    }
    this.attemptedUrls = attemptedUrls;
  }

  /**
   * Returns the name of the CA whose CRL could not be loaded.
   * 
   * @return   the issuer's name
   */
  public String getIssuerName()
  {
    return issuerName;
  }

  /**
   * Returns the CDP location(s) which were checked in an attempt to load the CRL,
   * if access to the CDP was specified as one of the means of retrieving CRLs.
   * Returns null when access to CDPs has not been attempted.
   * 
   * @return   an array of attempted CDP locations as URLs
   */
  public String[] getAttemptedUrl()
  {
    return attemptedUrls;
  }
  
  /**
   * Joins with ", " and no trailing separator, e.g. {"a","b"} gives "a, b"; an empty array gives
   * "".
   */
  private String formatUrls(String[] urls)
  {
    String formatted = "";
    for (int i = 0; i < urls.length; i++)
    {
      formatted = formatted + urls[i] + (i == urls.length - 1 ? "" : ", ");
    }
    return formatted;
  }
  
  /**
   * Get the message code corresponding to the exception (as defined in the resource bundles).
   * 
   * @return   the message code corresponding to the exception
   */
  public String getErrorMessageCode()
  {
    // The "Url" key variant takes a second insert listing the attempted URLs, so key and inserts
    // must both test attemptedUrls the same way.
    return "sslNetworkException.crlNotLoaded" + (attemptedUrls == null ? "" : "Url");
  }

  /**
   * Get any strings which should be substituted into variable parts of the error
   * message at the given message code.
   * 
   * @return   the issuer name which owned the missing CRL
   */
  public Object[] getErrorMessageInserts()
  {
    return attemptedUrls == null ? new Object[] { issuerName } : new Object[] { issuerName, formatUrls(attemptedUrls) };
  }
}
