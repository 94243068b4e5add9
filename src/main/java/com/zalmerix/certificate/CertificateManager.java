package com.zalmerix.certificate;

import com.zalmerix.keystore.SSLContext;
import com.zalmerix.certificate.impl.SessionCacheAdapter;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.zalmerix.net.ssl.SslSocketFactory;
import com.pelvaro.zalmerix.net.ssl.impl.ZalmerixSocketFactory;
import com.pelvaro.sdk.security.ssl.SslRevocationLookup;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * The acting trust manager, this class is the entry point for the developer
 * to use the SSL API.
 */

public final class CertificateManager  {
  /**
   * Every setting made on this manager goes to this one engine, which each socket factory from
   * createDecoder shares.
   */
  SSLContext engine = new SSLContext();

  /**
   * Sets the protocol versions offered to the peer, by name: "TLS1" (TLS 1.0, falling back to
   * SSL 3.0), "TLS1-ONLY", "SSL3-ONLY" and the other names of ProtocolVersion. Set it prior to
   * making the actual connection.
   *
   * @param name the name of the protocol versions.
   */
  public void setPeerName(String name) throws IllegalArgumentException {
      engine.setVersion(name);
  }
  
  /**
   * @return the name of the protocol versions offered.
   */
  public String getPeerName() {
      return engine.getVersionName();
  }

  /**
   * Adds a certificate validator of type
   * <code>com.zalmerix.certificate.CertValidator</code>.
   */
  public void addCallback(CertValidator cb) {
      engine.getConfig().setValidator(cb);
  }

  /**
   * Adds a certificate validator of type
   * <code>com.zalmerix.certificate.CertValidator</code> together with data
   * tied to it.
   * @param cb A CertValidator object
   * @param data a tied data
   */
  public void addCallbackWithData(CertValidator cb, Object data) {
    // The data is set separately from the callback, so a later call replaces the data held for all
    // callbacks.
    engine.getConfig().setValidator(cb);
    engine.getConfig().setCallbackData(data);
  }

  /**
   * Sets where the revocation lists of the server certificate's issuers are found, and the
   * policy (ConnectionModel's REVOCATION_POLICY_*).
   */
  public void setRevocationLookup(SslRevocationLookup lookup, int policy) {
      engine.getConfig().setRevocationLookup(lookup, policy);
  }

  /**
   * Associates a public-private key pair with the manager.
   * @param pair the key pair to use
   */
  public void setKeyPair(KeyPair pair) throws InvalidKeyException, NoSuchAlgorithmException {
      engine.getConfig().setExportKeyPair(pair);
      // The context is rebuilt after key and certificate changes so that later connections use
      // them; addTrustedCertificate, loadStream and setCertificateChain do not rebuild it.
      engine.refreshSuites();
  }

  /**
   * Generates a public-private key pair.
   * @param bits the bit length of the generated keys
   * @param random the random number generator
   * @return the generated key pair
   * @exception NoSuchAlgorithmException if the system does not support the specified
     algorithm
   */
  public KeyPair generateKeyPair(int bits, SecureRandom random)throws java.security.NoSuchAlgorithmException {
      return engine.getConfig().generateExportKeyPair(bits,random);
  }

  /**
   * Loads a certificate chain together with the matching private key
   * given as bytes.
   */
  public void setCertificateChain(Certificate certs[], byte[] key) {
      engine.getConfig().addKeyEntry(certs,key);
  }
    
  /**
   * Loads a certificate chain together with the corresponding private key.
   * @param chain the certificate chain
   * @param privateKey A private key corresponding to the certificate
   */
  public void setCertificateChainWithKey(Certificate chain[], PrivateKey privateKey) {
    engine.getConfig().addKeyEntry(chain,privateKey);
    engine.refreshSuites();
  }

  /**
   * Adds a certificate to the array of certificates.
   * @param certificate certificate to add to the certificate list
   */
  public void addCertificate(Certificate certificate) throws CertificateParseException {
      engine.getConfig().addCertificate(certificate);
      engine.refreshSuites();
  }
 /**
   * Adds a trusted certificate that is used to validate certificate chains.
   * @param certificate certificate to add to the list of trusted certificates
   */
  public void addTrustedCertificate(Certificate certificate) throws CertificateParseException {
      engine.getConfig().addCertificate(certificate);
  }


  /**
   * Returns the certificates found at the given location.
   * @param location the location in the certificate chain to return
   *        as expressed as a String.
   * @param keyUsage key usage of certificate
   * @return an array of certificates from the location specified
   */
  public Certificate[] findCertificates(String location,int keyUsage) {
    return engine.getConfig().getCertificateChain(location,keyUsage);
  }



  /**
   * Load a keystore.
   * @param i the input stream to load the keys from
   * @param password our access password
   * @exception KeyManagementException
   *            Thrown if the keystore cannot be loaded.
   */
  public final void loadKeyStore(InputStream i, char[] password)
        throws KeyManagementException {
      engine.getConfig().load(i,password);
      engine.refreshSuites();
  }

  /** Load a native stream of certificates and private keys.
   * The resulting certificates can then be retrieved using the
   * findCertificates() method call.
   */
  public final void loadStream(InputStream strm) throws KeyManagementException
  {
     engine.getConfig().load(strm);
  }


  /**
   * Assigns a secure random device for use in the SDK.
   * @param sr a secure random source for the SDK
   */
  public void setRandom(SecureRandom sr) {
      // This is static, so the random source is shared by every manager, not just this one.
      SSLContext.setRandom(sr);
  }

  /**
   *  Set SessionCache
   */
  public void setSessionCache(SessionCache cache) {
      // The cache is wrapped so the engine can use it as its own session store.
      engine.setSessionStore(new SessionCacheAdapter(cache));
  }


  /** Create a socket factory for use with the SSL/TLS and related
   * inter-operable protocols.
   * @return A socket factory to use with the selected transport
   */
  public SslSocketFactory createDecoder() {
    // Call this after the keys, certificates and cache are set, since the factory works from the
    // current engine state.
    return new ZalmerixSocketFactory(engine);
  }
    
    /**
     * This methods sets the strictness level of the stack.
     * @param code True if strict certificate validation is desired,
     * false otherwise.
     */
    public void setStrictMode(boolean code) {
        engine.setExportOnly(code);
    }
}
