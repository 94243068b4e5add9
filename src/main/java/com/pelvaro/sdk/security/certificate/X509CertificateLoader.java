package com.pelvaro.sdk.security.certificate;

import com.zalmerix.crl.der.PemReader;
import com.pelvaro.sdk.security.exceptions.SslCertificateException;
import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;
import com.pelvaro.sdk.security.exceptions.SslCryptographyKeyLengthException;
import com.pelvaro.sdk.security.exceptions.SslException;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;

/**
 * PEM file loader.
 */
public class X509CertificateLoader
{
  /**
   * Parses a PEM format input stream into an array of X509Certificate objects.
   * 
   * @param inputStream InputStream from which PEM format data will be read.
   * 
   * @return Array of loaded X509Certificate objects.
   * 
   * @throws SslCertificateLoaderException  If any certificates fail to load.
   * @throws SslCertificateException        If any certificates are not in the valid format.
   * @throws IOException                    If any I/O errors occur reading the input stream.
   * 
   * @see com.pelvaro.sdk.security.certificate.X509Certificate
   */
  public static X509Certificate[] loadCertificates (InputStream inputStream)
    throws SslCertificateLoaderException, SslCertificateException, IOException {
    X509Certificate trustedCerts[] = null;

    try {
      // Load the certificates from the PEM format input stream.
      trustedCerts = PemReader.readCertificates(inputStream);

    } catch (KeyManagementException e) {
      SslCertificateLoaderException ex = new SslCertificateLoaderException();
      ex.setWrappedException(e);
      throw ex;
    } 
    catch (IllegalStateException e) {
    	SslException ex = new SslCryptographyKeyLengthException(e.getMessage());
    	ex.setWrappedException(e);
    	throw ex;
    }

    return trustedCerts;

  } // loadCertificates().

  /**
   * Parses a PEM format input stream into an array of X509CRL objects.
   * 
   * @param inputStream InputStream from which PEM format data will be read.
   * 
   * @return Array of loaded X509CRL objects.
   * 
   * @throws SslCertificateLoaderException  If any crls fail to load.
   * @throws SslCertificateException        If any crls are not in the valid format.
   * @throws IOException                    If any I/O errors occur reading the input stream.
   * 
   * @see com.pelvaro.sdk.security.certificate.X509CRL
   */
  public static X509CRL[] loadCRLs (InputStream inputStream) 
    throws SslCertificateLoaderException, SslCertificateException, IOException {
    X509CRL trustedCRLs[] = null;

    try {
      // Load the CRLs from the PEM format input stream.
      trustedCRLs = PemReader.readCrls(inputStream);

    } catch (KeyManagementException e) {
      SslCertificateLoaderException ex = new SslCertificateLoaderException();
      ex.setWrappedException(e);
      throw ex;
    } 

    return trustedCRLs;

  } // loadCRLs().

} //  X509CertificateLoader class.
