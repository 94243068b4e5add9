/*
 * Reports a common name mismatch. It stores the expected and received names and is always coded
 * COMMON_NAME_UNVERIFIED with no cause.
 */
package com.pelvaro.sdk.security.exceptions;

/**
 * Class for SSL Exceptions related with the common name in a certificate.
 *
 */
public class SslCommonNameException extends SslException
{
	private String expectedCommonName;
	private String receivedCommonName;
	public SslCommonNameException(String expectedCommonName, String receivedCommonName)
	{
		super(COMMON_NAME_UNVERIFIED, null);
		this.expectedCommonName = expectedCommonName;
		this.receivedCommonName = receivedCommonName;
	}
	
	public String getExpectedCommonName()
	{
		return expectedCommonName;
	}

	public String getReceivedCommonName()
	{
		return receivedCommonName;
	}
	
	/**
	 * Both names are quoted, so expected a and received b give the label followed by Expected "a",
	 * received "b".
	 */
	public String toString()
	{
		return new StringBuffer()
		.append("SslCommonNameException.  ")
		.append("Expected \"")
		.append(getExpectedCommonName())
		.append("\", received \"")
		.append(getReceivedCommonName())
		.append("\"")
		.toString();	
	}
}
