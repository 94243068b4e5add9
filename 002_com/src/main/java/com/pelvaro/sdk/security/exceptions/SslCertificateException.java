package com.pelvaro.sdk.security.exceptions;

/**
 * Class for SSL Exceptions related to Certificates
 */
public class SslCertificateException extends SslException
{
	public SslCertificateException(int error, Exception cause)
	{
		super(error, cause);
	}
	/**
	 * Uses the protected single-argument constructor, so the cause stays null.
	 */
	public SslCertificateException(int error)
	{
		super(error);
	}
}
