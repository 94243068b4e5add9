/*
 * Declares the read-only parts of an X.509 certificate: serial number, issuer and subject names,
 * and validity dates.
 */
package com.pelvaro.sdk.security.certificate;

import java.math.BigInteger;
import java.security.Principal;
import java.util.Date;

/**
 * An X.509 certificate.
 */
public interface X509Certificate
{
  BigInteger getSerialNumber();

  Principal getIssuerDN();

  Principal getSubjectDN();

  Date getNotBefore();

  Date getNotAfter();
}
