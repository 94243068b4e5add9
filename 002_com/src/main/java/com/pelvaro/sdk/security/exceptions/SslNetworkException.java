package com.pelvaro.sdk.security.exceptions;

/**
 * Class for SSL Exceptions related with Networks
 *
 */
public class SslNetworkException extends SslException
{
	public SslNetworkException(int error, Exception cause)
	{
		super(error, cause);
	}

	/**
	 * Uses the protected constructor, leaving the cause null.
	 */
	public SslNetworkException(int error)
	{
		super(error);
	}
}
