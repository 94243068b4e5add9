/*
 * Parses a DER-encoded X.509 CRL at construction. A copy of the input is matched with DerParser
 * against a tag/flag template, which records the offsets of the tbsCertList fields. The issuer,
 * update dates and revoked entries are decoded right away from those offsets. Extensions, the
 * signature, the algorithm id and the tbsCertList bytes are re-read from the encoding on each
 * call. verify turns the algorithm id into a name, and verifyWith checks the signature over the
 * tbsCertList bytes. Equality and hashing depend only on the encoded bytes.
 */
package com.zalmerix.crl.der;

import com.zalmerix.crypto.Digest;
import com.zalmerix.crypto.SignatureAlgorithm;
import com.pelvaro.zalmerix.certificate.Certificate;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.pelvaro.zalmerix.certificate.CertificateParseException;
import com.pelvaro.sdk.security.certificate.X509CRL;
import com.pelvaro.sdk.security.certificate.X509CRLEntry;
import com.pelvaro.sdk.security.certificate.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Supports X509 CRLs
 * 
 */
public class X509CrlImpl implements X509CRL {

  /**
   * Copy of the input; every index field below is an offset into it.
   */
  private byte[] encoded;

  /**
   * Offsets of each field's header inside the tbsCertList. An optional field that is missing stays
   * 0, which can never be a real field offset because offset 0 holds the outer SEQUENCE tag.
   */
  private int versionIndex, signatureIndex, issuerIndex, thisUpdateIndex,
          nextUpdateIndex, revokedIndex, extensionsIndex;

  private Principal issuerPrincipal;
  private Date thisUpdateDate, nextUpdateDate;
  private Vector revokedCertificates;

  /**
   * Sum of the encoded bytes, filled on first use. A value of 0 counts as not yet computed, so an
   * encoding whose bytes sum to 0 is summed again on every call.
   */
  private int hashCache = 0;


  public X509CrlImpl(byte[] encoded) throws CertificateDecodeException {
    this.encoded = encoded.clone();

    // a leading unused byte, then pairs of tag and flags
    // (0x01: record the field position, 0x02: the field is required)
    byte[] crlTemplate = {
      0,
      (byte)0xa0, 0,     // context tag [0], not recorded
      0x02,       1,     // version
      0x30,       3,     // signature algorithm
      0x30,       3,     // issuer
      0x17,       3,     // thisUpdate
      0x17,       1,     // nextUpdate
      0x30,       1,     // revokedCertificates
      (byte)0xa0, 1      // extensions (CRL v2)
    };

    // Get Index values

    DerParser dp = new DerParser();
    // Header of the outer SEQUENCE; its content begins with the tbsCertList.
    DerHeader dh = DerParser.readHeader(this.encoded, 0);

    // outer SEQUENCE must span the whole encoding
    if(dh.getTag() != 0x30 || dh.getLength() + dh.getOffset() != this.encoded.length)
      throw new CertificateDecodeException("Bad certificate beginning");

    dp.setData(this.encoded, this.encoded.length, 0);

    // The offset passed is that of the tbsCertList header, so the template is matched against the
    // children of the tbsCertList.
    dp.parseFields(crlTemplate, this.encoded, this.encoded.length, dh.getOffset());

    // Field numbers follow the order of the template entries that have flag 0x01: version is 0,
    // signature 1, issuer 2, thisUpdate 3, nextUpdate 4, revoked list 5 and extensions 6.
    versionIndex = dp.getField(0);
    signatureIndex = dp.getField(1);
    issuerIndex = dp.getField(2);
    thisUpdateIndex = dp.getField(3);
    nextUpdateIndex = dp.getField(4);
    revokedIndex = dp.getField(5);
    extensionsIndex = dp.getField(6);

    // get issuerDN using Issuer Principal Object
    dh = DerParser.readHeader(this.encoded, issuerIndex);
    // Copies the Name together with its header. For example, a Name at offset 20 with a two-byte
    // header and content length 50 gives (22 - 20) + 50 = 52 bytes.
    byte[] nameDer = new byte[(dh.getOffset() - issuerIndex) + dh.getLength()];

    System.arraycopy(this.encoded, issuerIndex, nameDer, 0, nameDer.length);
    issuerPrincipal = new DistinguishedName(nameDer);

    // this and next update dates
    try {
      thisUpdateDate = (new DerValue(this.encoded, thisUpdateIndex, this.encoded.length)).readDate();

      // nextUpdate is optional and stays null when the template did not find it.
      nextUpdateDate = (nextUpdateIndex == 0) ? null :
        (new DerValue(this.encoded, nextUpdateIndex, this.encoded.length)).readDate();
    }
    catch (IOException ioe) {
      // Date decoding failures are rethrown as CertificateDecodeException with the same message.
      throw new CertificateDecodeException(ioe.getMessage());
    }

    // revoked certificates, empty when the list is absent
    revokedCertificates = (revokedIndex == 0) ? new Vector() :
      parseRevokedCertificates();
  }

  public byte[] getEncoded() {
    return encoded;
  }

  /**
   * Matches on serial number alone; the certificate's issuer is not compared here.
   */
  public boolean isRevoked(X509Certificate cert) {
    return getRevokedCertificate(cert.getSerialNumber()) != null;
  }

  /**
   * Linear scan in list order. Returns the first entry with an equal serial, or null when none
   * matches.
   */
  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    Enumeration e = getRevokedCertificates().elements();

    while(e.hasMoreElements()) {
      X509CrlEntryImpl entry = (X509CrlEntryImpl)e.nextElement();

      if(entry.getSerialNumber().equals(serialNumber))
        return entry;
    }

    return null;
  }

  public Principal getIssuerDN() {
    return issuerPrincipal;
  }

  public Date getThisUpdate() {
    return thisUpdateDate;
  }

  public Date getNextUpdate() {
    return nextUpdateDate;
  }

  public Vector getRevokedCertificates() {
    return revokedCertificates;
  }

  /**
   * Parses again on each call and returns a new Vector, which is empty when there is no extensions
   * field.
   */
  public Vector getExtensions() throws CertificateDecodeException {
    Vector result = new Vector();

    if(extensionsIndex != 0) {
      DerParser dp = new DerParser();

      // bounds of the tbsCertList
      dp.setData(encoded, encoded.length, 0);
      // dh is the tbsCertList header; its end bounds the loop below, because extensions are its
      // last field.
      DerHeader dh = DerParser.readHeader(encoded, dp.getOffset());

      // each extension
      dp = new DerParser();
      // Enters the [0] wrapper. The next setData enters the Extensions SEQUENCE, which leaves the
      // offset on the first Extension.
      dp.setData(encoded, encoded.length, extensionsIndex);

      // extension sequence
      dp.setData(encoded, encoded.length, dp.getOffset());

      while(dp.getOffset() < (dh.getLength() + dh.getOffset())) {
        DerHeader extHeader = DerParser.readHeader(encoded, dp.getOffset());
        // SEQUENCE
        if (extHeader.getTag() == 0x30) {
          // Copies one Extension SEQUENCE with its header, which is the form CrlExtension parses.
          // Elements with any other tag are skipped.
          byte[] extBytes = new byte[(extHeader.getOffset() - dp.getOffset()) + extHeader.getLength()];
          System.arraycopy(encoded, dp.getOffset(), extBytes, 0, extBytes.length);

          result.addElement(new CrlExtension(extBytes));
        }

        // next extension
        dp.skipElement();
      }
    }

    return result;
  }

    /**
     * Path taken: enter the outer SEQUENCE, skip the tbsCertList, skip the AlgorithmIdentifier,
     * then read the BIT STRING.
     */
    public byte[] getSignature() throws CertificateDecodeException  {
        DerParser dp = new DerParser();

        // outer sequence
        dp.setData(encoded, encoded.length, 0);

        // skip tbsCertList
        dp.skipElement();

        // skip signature algorithm
        dp.skipElement();

        // signature
        DerHeader dh = DerParser.readHeader(encoded, dp.getOffset());

        // BIT STRING
        if(dh.getTag() != 3)
            throw new CertificateDecodeException(
                    "Could not find signature bit string");

        // skip the unused-bits byte
        byte[] signature = new byte[dh.getLength() - 1];
        // The first content byte of a BIT STRING counts its unused bits, so it is left out. A BIT
        // STRING with 129 content bytes yields a 128-byte signature.
        System.arraycopy(encoded, dh.getOffset() + 1, signature, 0, signature.length);

        return signature;
    }

  public int getSignatureAlgorithmId() throws CertificateDecodeException {
    DerParser dp = new DerParser();

    // outer sequence
    dp.setData(encoded, encoded.length, 0);

    // skip tbsCertList
    dp.skipElement();

    // enter signature algorithm sequence
    dp.setData(encoded, encoded.length, dp.getOffset());
    // The first child of the outer AlgorithmIdentifier is its OID. ObjectIdentifier.lookup maps it
    // to the int that verify switches on.
    DerHeader dh = DerParser.readHeader(encoded, dp.getOffset());

    // OBJECT IDENTIFIER
    if(dh.getTag() != 6)
      throw new CertificateDecodeException(
        "Could not find signature algorithm identifier");

    byte[] oidEncoding = new byte[dh.getLength()];
    System.arraycopy(encoded, dh.getOffset(), oidEncoding, 0, dh.getLength());

    return ObjectIdentifier.lookup(oidEncoding);
  }

  public byte[] getTbsCertList() throws CertificateDecodeException {
    // SEQUENCE TAG
    DerHeader dh = DerParser.readHeader(encoded, 0);
    int offset = dh.getOffset();

    // tbsCertList tag
    dh = DerParser.readHeader(encoded, dh.getOffset());

    // Header size (dh.getOffset() - offset) plus content length, so the copy is the complete DER
    // tbsCertList that the signature covers.
    byte[] returnValue = new byte[(dh.getOffset() - offset) + dh.getLength()];
    System.arraycopy(encoded, offset, returnValue, 0, returnValue.length);

    return returnValue;
  }

  /**
   * True only when the CRL issuer equals the certificate subject and the signature verifies with
   * the certificate's key. Any exception from verify, including an unknown algorithm, gives false.
   */
  public boolean isCrlForCertificate(X509Certificate cert) {
    // check that the CA DN in the cert is the same as in the CRL
    // then verify the signature
    if(!getIssuerDN().equals(((Certificate)cert).getSubjectDN()))
      return false;

    try {
      verify(((Certificate)cert).getPublicKey());
    }
    catch(Exception e) {
        return false;
    }

    return true;
  }

  public void verify(PublicKey key)
    throws CertificateParseException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
      SignatureException {

    // Only these lookup ids are handled; every other id raises NoSuchAlgorithmException.
    switch(getSignatureAlgorithmId()) {
        case 13:
            verifyWith(key, "SHA/RSA");
            break;

        case 9:
            verifyWith(key, "SHA/DSA");
            break;

        case 12:
            verifyWith(key, "MD5/RSA");
            break;

        case 11:
            verifyWith(key, "MD2/RSA");
            break;

        case 28:
            verifyWith(key, "ECDSA");
            break;

        default:
          throw new NoSuchAlgorithmException("Could not understand signature algorithm");
    }
  }

  public void verifyWith(PublicKey key, String algorithmStr)
    throws CertificateParseException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
      SignatureException {

      // The digest is used only on the DSA path below. The RSA and ECDSA names pass the raw
      // tbsCertList to the signature algorithm.
      Digest digest =
              algorithmStr.indexOf("MD5") != -1 ?
              Digest.getInstance("MD5") :
              Digest.getInstance("SHA");

      byte[] signatureVal = getSignature();

      SignatureAlgorithm alg;
      alg = null;

      // "SHA/DSA" takes this branch, where RawDSA receives the SHA hash of the tbsCertList.
      // "ECDSA" is excluded here because its name also contains "DSA".
      if(algorithmStr.indexOf("DSA") >= 0 && algorithmStr.indexOf("ECDSA") < 0) {
          alg = SignatureAlgorithm.getInstance("RawDSA");
          alg.initVerify(key);
          digest.update(getTbsCertList());
          alg.update(digest.digest());
      }

      // "SHA/RSA", "MD5/RSA", "MD2/RSA" and "ECDSA" take this branch.
      if(algorithmStr.indexOf("RSA") >= 0 || algorithmStr.indexOf("ECDSA") >= 0) {
          alg = SignatureAlgorithm.getInstance(algorithmStr);
          alg.initVerify(key);
          alg.update(getTbsCertList());
      }

      // alg is still null only when the name matched neither branch.
      if(alg == null || signatureVal == null)
          throw new NoSuchProviderException(
                  "Could not find provider for " + algorithmStr);

      // A failed check throws instead of returning false.
      if(!alg.verify(signatureVal))
          throw new SignatureException("Invalid certificate signature");

  }

  /**
   * Called only when revokedIndex is nonzero. setData enters the revoked SEQUENCE. Each pass
   * builds an entry from the element at the current offset, and skipElement moves past it until
   * the SEQUENCE end.
   */
  private Vector parseRevokedCertificates() throws CertificateDecodeException {
    Vector revoked = new Vector();

    // first parse our top level crl sequence
    DerHeader dh = DerParser.readHeader(encoded, revokedIndex);

    if(dh.getTag() != 0x30)
      throw new CertificateDecodeException("Could not find CRL list");

    // now parse each crlentry
    DerParser dp = new DerParser();
    dp.setData(encoded, encoded.length, revokedIndex);

    while(dp.getOffset() < (dh.getLength() + dh.getOffset())) {
      revoked.addElement(new X509CrlEntryImpl(encoded, dp.getOffset()));
      dp.skipElement();
    }

    return revoked;
  }

  public boolean equals(Object o) {
    boolean result = true;

    if(o.getClass() != this.getClass())
      return false;

    // Lengths are compared first, so the loop never reads past the end of the other array.
    result = (((X509CrlImpl) o).encoded.length == encoded.length);

    for(int i = 0 ; result && i < this.encoded.length ; i++)
      result &= (encoded[i] == ((X509CrlImpl)o).encoded[i]);

    return result;
  }

  /**
   * Sums the signed byte values. Equal encodings give equal sums, which keeps this consistent with
   * equals.
   */
  public int hashCode() {
    if(hashCache == 0)
      for(int i = 0 ; i < encoded.length ; i++)
        hashCache += encoded[i];

    return hashCache;
  }
}
