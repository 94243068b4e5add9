package com.pelvaro.sdk.security.certificate;

import java.math.BigInteger;
import java.util.Date;

/**
 * One revoked certificate listed in an X.509 CRL.
 *
 * @see com.pelvaro.sdk.security.certificate.X509CRL
 */
public interface X509CRLEntry
{
	BigInteger getSerialNumber();

	Date getRevocationDate();

	int getReasonCode();
}
