package com.zalmerix.crl.der;

import com.pelvaro.zalmerix.certificate.CertificateDecodeException;

/**
 * CrlExtension class for certain CRL extensions. Makes some assumptions:
 * 1. The extension begins with a OID, OID is then extracted
 * 2. If the next element is a boolean, it candidate for critical:true
 * 3. The rest is the OCTET string that forms the value
 *
 * Value will be an unparsed OCTETSTRING with boolean 'criticality' stripped
 * off
 */
public class CrlExtension {
  int oid;
  byte[] value;
  boolean critical;

  public CrlExtension(byte[] encoded) throws CertificateDecodeException {
    DerParser dp = new DerParser();

    // First element is the OID
    dp.setData(encoded, encoded.length, 0);

    // setData starts at offset 0, so the encoded bytes must begin with the OID itself, not an
    // enclosing SEQUENCE.
    DerHeader dh = DerParser.readHeader(encoded, dp.getOffset());

    // OBJECT IDENTIFIER
    if(dh.getTag() != 6)
      throw new CertificateDecodeException("Not OID " + dh.getTag());

    byte[] theOID = new byte[dh.getLength()];
    System.arraycopy(encoded, dh.getOffset(), theOID, 0, theOID.length);

    // A result of 0 counts as unrecognised. It is rejected only when the extension is marked
    // critical.
    oid = ObjectIdentifier.lookup(theOID);

    dp.skipElement();

    // Stays false when no BOOLEAN is present.
    critical = false;

    // Next element _might_ be boolean, check if it is place hereafter
    if(dp.getOffset() < encoded.length) {
      dh = DerParser.readHeader(encoded, dp.getOffset());

      // BOOLEAN
      if(dh.getTag() == 1) {
        // Any nonzero first content byte is taken as true.
        if(encoded[dh.getOffset()] != 0) {
          critical = true;
          // unknown extension id
          if(oid == 0)
            throw new CertificateDecodeException("Unrecognised Critical Extension");
        }

        // Skipped only for a BOOLEAN, so otherwise the offset stays on the value element.
        dp.skipElement();
      }
    }

    // And the last element is our value

    if(dp.getOffset() < encoded.length) {
      // The value element's tag is not checked. If no element follows, value stays null.
      dh = DerParser.readHeader(encoded, dp.getOffset());

      value = new byte[dh.getLength()];
      System.arraycopy(encoded, dh.getOffset(), value, 0, value.length);
    }
  }

  public int getOid() {
    return oid;
  }

  public byte[] getValue() {
    return value;
  }

  /**
   * Return criticality of the extension
   */

  public boolean isCritical() {
    return critical;
  }

}
