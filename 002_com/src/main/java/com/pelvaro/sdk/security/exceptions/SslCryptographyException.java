package com.pelvaro.sdk.security.exceptions;

/**
 * Class for SSL Exceptions related with Cryptography
 */
public class SslCryptographyException extends SslException
{
	/**
	 * Error and cause are stored as given; a non-null cause supplies the message and trace.
	 */
	public SslCryptographyException(int error, Exception cause)
	{
		super(error, cause);
	}
}
