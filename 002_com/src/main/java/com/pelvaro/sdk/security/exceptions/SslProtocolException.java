package com.pelvaro.sdk.security.exceptions;

/**
 * Class for SSL Exceptions related with Protocol
 *
 */
public class SslProtocolException extends SslException
{
	/**
	 * Error and cause are stored as given.
	 */
	public SslProtocolException(int error, Exception cause)
	{
		super(error, cause);
	}
}
