/*
 * Declares the read operations on a certificate revocation list: its encoded bytes, issuer, update
 * window and revoked entries.
 */
package com.pelvaro.sdk.security.certificate;

import java.math.BigInteger;
import java.security.Principal;
import java.util.Date;
import java.util.Vector;

/**
 * An X.509 certificate revocation list.
 * 
 * @see com.pelvaro.sdk.security.certificate.X509CRLEntry
 * @see com.pelvaro.sdk.security.certificate.X509Certificate
 */
public interface X509CRL {
	byte[] getEncoded();

	Principal getIssuerDN();

	Date getNextUpdate();

	Date getThisUpdate();

	Vector getRevokedCertificates();

	boolean isRevoked(X509Certificate certificate);

	X509CRLEntry getRevokedCertificate(BigInteger serialNumber);

	/**
	 * The in-memory cache uses this to find which cached list covers a certificate.
	 */
	boolean isCrlForCertificate(X509Certificate cert);
}
