package com.pelvaro.sdk.security.exceptions;

/**
 * Class for SSL Exceptions related with Certificates.
 */
public class SslCertificateVerifyException extends SslException
{
	/**
	 * There is no cause-free constructor here; the subclasses shown pass null explicitly.
	 */
	public SslCertificateVerifyException(int error, Exception cause)
	{
		super(error, cause);
	}
}
