/*
 * Holds an issuer common name, with the error code fixed to REMOTE_CERTIFICATE_ERROR and no cause.
 * toString quotes the issuer, so issuer CA1 yields the class label followed by Issuer "CA1".
 */
package com.pelvaro.sdk.security.exceptions;

/**
 * Class for SSL Exceptions related with Certificates that are not trusted
 */
public class SslCertificateNotTrustedException extends SslCertificateVerifyException
{
	private String issuerCommonName;

	public SslCertificateNotTrustedException(String issuerCommonName)
	{
		super(REMOTE_CERTIFICATE_ERROR, null);
		this.issuerCommonName = issuerCommonName;
	}

	public String getIssuerCommonName() {
		return issuerCommonName;
	}

	public String toString()
	{
		return new StringBuffer()
		.append("SslCertificateNotTrustedException.  ")
		.append("Issuer \"")
		.append(getIssuerCommonName())
		.append("\"")
		.toString();	
	}
}
