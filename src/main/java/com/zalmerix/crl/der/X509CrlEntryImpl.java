package com.zalmerix.crl.der;

import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.pelvaro.sdk.security.certificate.X509CRLEntry;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A revoked certificate entry of an X509 CRL.
 */

public class X509CrlEntryImpl implements X509CRLEntry {

   private BigInteger serialNumber;
   private Date revocationDate;
   private Vector extensions;

   /**
    * Public constructor, assumes the entry starts at the beginning of the
    * array.
    *
    * @param encoded Byte array holding Entry
    * @exception CertificateDecodeException if decoding is faulty
    */
   public X509CrlEntryImpl(byte[] encoded) throws CertificateDecodeException {
     this(encoded, 0);
   }

   /**
    * Public constructor, parses the entry SEQUENCE found at the given
    * position and extracts its fields directly via indexes.
    *
    * @param encoded Byte array holding Entry
    * @param position position for parsing to start
    * @exception CertificateDecodeException if decoding is faulty
    */
   public X509CrlEntryImpl(byte[] encoded, int position) throws CertificateDecodeException {

     extensions = new Vector();

     // First the SEQUENCE tag

     DerHeader dh = DerParser.readHeader(encoded, position);

     if(dh.getTag() != 0x30) {
        throw new CertificateDecodeException("Bad CRL encoding");
     }

     // next up serial number

     DerParser dp = new DerParser();

     dp.setData(encoded,encoded.length,position);

     if(dp.getOffset() >= dh.getLength() + dh.getOffset())
       throw new CertificateDecodeException("Bad CRL encoding");

     DerHeader intHeader = DerParser.readHeader(encoded, dp.getOffset());

     // INTEGER
     if(intHeader.getTag() != 2)
         throw new CertificateDecodeException("Bad CRL encoding");

     byte[] intBits = new byte[intHeader.getLength()];

     System.arraycopy(encoded,intHeader.getOffset(),intBits,0,intBits.length);

     serialNumber = new BigInteger(1, intBits);

     dp.skipElement();

     // The revocation date must still be inside the entry

     if(dp.getOffset() >= dh.getLength() + dh.getOffset())
       throw new CertificateDecodeException("Bad CRL encoding");

     // Revocation date is next

     try {
       revocationDate = (new DerValue(encoded, dp.getOffset(), encoded.length)).readDate();
     }
     catch(IOException ioe) {
       throw new CertificateDecodeException(ioe.getMessage());
     }

     dp.skipElement();

     // Now the rest is the extensions

     while(dp.getOffset() < dh.getLength() + dh.getOffset()) {
       DerHeader extensionsHeader = DerParser.readHeader(encoded, dp.getOffset());

       int extPos = extensionsHeader.getOffset();
       while(extPos < extensionsHeader.getOffset() + extensionsHeader.getLength()) {
         DerHeader extensionHeader = DerParser.readHeader(encoded, extPos);
         int extEnd = extensionHeader.getOffset() + extensionHeader.getLength();

         byte[] extArray = new byte[extEnd - extPos];
         System.arraycopy(encoded, extPos, extArray, 0, extArray.length);

         extensions.addElement(new CrlExtension(extArray));

         extPos = extEnd;
       }

       dp.skipElement();
     }

   }

   /*
    * getSerialNumber()
    *
    * Returns the Serial number for the X509CRLEntry class
    */
   public BigInteger getSerialNumber() {
      return serialNumber;
   }

   /*
    * getRevocationDate()
    *
    * Returns a Date representing the revocation date
    */
   public Date getRevocationDate() {
      return revocationDate;
   }

   /*
    * getExtensions()
    *
    * Returns a vector of extensions for the CRL entry
    */
   public Vector getExtensions() {
      return extensions;
   }

   /*
    * getReasonCode()
    *
    * Returns an int signifying the reason code, or 0 if not supported
    * or absent.
    */
   public int getReasonCode() {
     byte reasonCode = 0;
     Enumeration e = getExtensions().elements();

     while(e.hasMoreElements()) {
       CrlExtension extension = (CrlExtension) e.nextElement();

       // reason code extension
       if(extension.getOid() == 35) {
         byte[] value = extension.getValue();
         if((value != null) && (value.length >= 3))
           reasonCode = value[2];
       }
     }

     return reasonCode;
   }

  /**
   * Compare for equality.
   *
   * @param other the Object to compare for equality
   * @return TRUE if they are equal.
   */
  public boolean equals(Object other)
  {
    return (other.getClass() == this.getClass() &&
            ((X509CrlEntryImpl)other).serialNumber.equals(this.serialNumber) &&
            ((X509CrlEntryImpl)other).revocationDate.equals(this.revocationDate));
  }

  public int hashCode()
  {
    return (serialNumber.hashCode() + revocationDate.hashCode());
  }

}
