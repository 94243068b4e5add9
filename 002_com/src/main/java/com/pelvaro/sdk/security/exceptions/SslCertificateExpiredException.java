/*
 * Records a certificate name and its validity bounds for a date failure. The error code is always
 * CERTIFICATE_DATE_ERROR with no cause, so toString builds the text from these fields instead.
 */
package com.pelvaro.sdk.security.exceptions;

import java.util.Date;

/**
 * Class for SSL Exceptions related with Certificates that are expired
 */
public class SslCertificateExpiredException extends SslCertificateVerifyException
{
	private String certificateName;
	private Date validFrom;
	private Date validTo;
	public SslCertificateExpiredException(String certificateName, Date validFrom, Date validTo)
	{
		super(CERTIFICATE_DATE_ERROR, null);
		this.certificateName = certificateName;
		this.validFrom = validFrom;
		this.validTo = validTo;
	}

	public String getCertificateName() {
		return certificateName;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}
	
	 /**
	  * A null name or null date is appended as the text null rather than failing.
	  */
	 public String toString()
	  {
		  return new StringBuffer()
			  .append("SslCertificateExpiredException.  The certificate \"")
			  .append(certificateName)
			  .append("\" is only valid from ")
			  .append(getValidFrom())
			  .append(" until ")
			  .append(getValidTo())
			  .toString();
	  }
}
