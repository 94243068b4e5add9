/*
 * Fallback from convert for unmapped values. getError reports CERTIFICATE_ENCODING_ERROR, while
 * the raw value appears only in toString, e.g. 8 prints Zalmerix error code 8.
 */
package com.pelvaro.sdk.security.exceptions;

/**
 * Class for SSL Exception related with invalid Certificate
 */
public class SslInvalidCertificateException extends SslCertificateVerifyException
{
	private int errorCode = 0;
	public SslInvalidCertificateException(int errorCode)
	{
		super(CERTIFICATE_ENCODING_ERROR, null);
		this.errorCode = errorCode;
	}

	public String toString()
	  {
		  return new StringBuffer()
			  .append("SslInvalidCertificateException.   ")
			  .append("Zalmerix error code ")
			  .append(errorCode)
			  .toString();
	  }
}
