package com.zalmerix.crl.der;

import com.pelvaro.zalmerix.certificate.CertificateDecodeException;

/**
 * This is a parser class for DER encoded elements.
 */

public class DerParser {

   private byte[] data;
   private int remaining;
   private int offset;

   // Array used for fields in the DER
   private int[] positions = new int[32];

   private static String ERROR_MESSAGE = "DER Encoding error";

   /**
    * readHeader - returns a new Header Class for byte data passed in
    * does some basic checks on tagnumber and length, plus its validity
    *
    * @param rawDerData DER encoded Header
    * @param offset Location of header
    * @return DerHeader class for the header
    * @exception CertificateDecodeException if header could not be decoded
    */
   public static DerHeader readHeader(byte[] rawDerData,
                                      int offset) throws CertificateDecodeException {

      // Make sure there is at least enough to continue
      if(rawDerData.length <= offset)
          throw new CertificateDecodeException(ERROR_MESSAGE);

      // high tag number not handled
      if((rawDerData[offset] & 0x1F) == 0x1F)
          throw new CertificateDecodeException(ERROR_MESSAGE);

      int tagNumber = 0xFF & rawDerData[offset++];
      int length;

      int b = 0xFF & rawDerData[offset++];

     // Indefinite length and lengths of more than four bytes are not supported
     if(b == 0x80 || b > 0x84)
         throw new CertificateDecodeException(ERROR_MESSAGE);

     if((b & 0x80) != 0) {
       b = b & 0x7F;
       length = 0;

       while(b-- > 0)
       {
           if(rawDerData.length <= offset)
               throw new CertificateDecodeException(ERROR_MESSAGE);
           length = (length << 8) | (0xFF & rawDerData[offset++]);
       }
       if(length < 0)
           throw new CertificateDecodeException(ERROR_MESSAGE);
     }
     else
         length = b;

      return new DerHeader(tagNumber, offset, length);
  }

  /**
   * setData - assumes array of bytes, with an index which is valid into
   * the header that describes the structure remaining length for this
   * data
   *
   * @param data byte[] holding the DER encoded header
   * @param remaining lenght of data after offset
   * @param offset location for header in data
   * @exception CertificateDecodeException if the data could not be set correctly
   */
  public void setData(byte[] data, int remaining, int offset) throws CertificateDecodeException {
    DerHeader dh;

    this.data = data;

    dh = DerParser.readHeader(data, offset);

    this.offset = dh.getOffset();
    this.remaining = dh.getLength();

    if(this.offset + this.remaining > remaining)
      throw new CertificateDecodeException(ERROR_MESSAGE);
  }

   /**
    * parseFields - takes pattern array and wades it's way through the
    * DER to pick out interesting fields. After a leading unused byte the
    * pattern holds pairs of tag and flags; flag 0x02 marks a required
    * field, flag 0x01 records the field position.
    *
    * @param pattern DER pattern
    * @param data byte[] held in DER format
    * @param remaining length of data after offset
    * @param offset beginning offset for data
    * @exception CertificateDecodeException if decoding failed
    */
  public void parseFields(byte[] pattern, byte[] data, int remaining, int offset)
    throws CertificateDecodeException {
    int pos = 0;
    int fieldI = 0;
    DerHeader dh;

    dh = DerParser.readHeader(data, offset);

    if(dh.getOffset() + dh.getLength() > remaining)
      throw new CertificateDecodeException(ERROR_MESSAGE);

    setData(data, remaining, offset);

    dh = DerParser.readHeader(data, this.offset);

    for(pos = 1 ; pos < pattern.length ; pos++) {
      int tagValue = pattern[pos++];

      if((tagValue & 0x80) != 0)
        tagValue = tagValue + 0x100;

      // Required fields _must_ match the pattern
      if(((pattern[pos] & 0x02) != 0) && (tagValue != dh.getTag()))
         throw new CertificateDecodeException("Could not parse Certificate");

      if((pattern[pos] & 0x01) != 0)
        positions[fieldI++] = (tagValue == dh.getTag()) ? this.offset : 0;

      // Move to next tag - but only if it is there
      if(tagValue == dh.getTag()) {
        skipElement();

        if(this.remaining > 0)
          dh = DerParser.readHeader(data, this.offset);
        else
          dh = new DerHeader(-1, dh.getOffset(), dh.getLength());
      }
    }
  }

  /**
   * getField()
   *
   * This assumes parseFields was called previously and returns the field
   * offset to the requested parsed field (count starts at 0)
   *
   * @param fieldNumber the field number to get base value for
   * @return the position of the field requested
   */
  public int getField(int fieldNumber) {
    return positions[fieldNumber];
  }

  /**
   * skipElement()
   *
   * Public method to step through the data
   *
   * @exception CertificateDecodeException if move failed
   */
  public void skipElement() throws CertificateDecodeException {
    DerHeader dh = readHeader(data, offset);

    if(dh.getOffset() + dh.getLength() > offset + remaining)
        throw new CertificateDecodeException(ERROR_MESSAGE);

    this.remaining -= (dh.getOffset() + dh.getLength()) - offset;
    this.offset = dh.getOffset() + dh.getLength();
  }

  /**
   * getOffset()
   *
   * Returns the current offset for the data it is parsing
   *
   * @return the offset in the data being parsed
   */
  public int getOffset() {
    return offset;
  }
}
