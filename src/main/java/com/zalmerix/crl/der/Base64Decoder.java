/*
 * Turns a Base64 string into bytes. It counts the trailing '=' padding and sizes the output from
 * the string length. Each four-character group then becomes a 24-bit value that yields up to three
 * bytes. decodeChar maps one character to its 6-bit value and throws CertificateDecodeException
 * for any character outside the alphabet.
 */
package com.zalmerix.crl.der;

import com.pelvaro.zalmerix.certificate.CertificateDecodeException;

/**
 * Decodes Base64 strings into byte arrays. 
 */
class Base64Decoder {

    
  public static byte[] decode(String data) throws CertificateDecodeException {


    // count padding characters  
    int nrPaddingChars = 0;
    // Counts '=' from the end backward. For "TWE=" the count is 1, so the size is 4*6/8 - 1 = 2
    // bytes.
    for (int i = data.length() - 1; data.charAt(i) == '='; i--) {
        nrPaddingChars++; 
    }

    // compute result length (without padding character)  
    int decodedLength = (data.length() * 6 / 8) - nrPaddingChars;

    // allocate array for result  
    byte[] decodedData = new byte[decodedLength];

    // decode each 4-char block  
    int resultPos = 0;
    for (int i = 0; i + 3 < data.length(); i += 4) {
        int b0 = decodeChar(data.charAt(i));
        int b1 = decodeChar(data.charAt(i + 1));
        int b2 = decodeChar(data.charAt(i + 2));
        int b3 = decodeChar(data.charAt(i + 3));

        // combine bytes
        int combined = (b0 << 3 * 6)
            + (b1 << 2 * 6)
            + (b2 << 1 * 6) + b3;

        // write 3 bytes
        for (int j = 0; j < 3; j++) {
            // Bytes that come only from padding fall past the array end and are dropped. For
            // "TWE=" the third byte of the last group is not written.
            if (resultPos + j < decodedData.length) {
                decodedData[resultPos + j] = (byte) ((combined >> 8 * (2 - j)) & 0xff);
            }
        }

        resultPos += 3;
    }

    return decodedData;
  }

  
    protected static int decodeChar(char c) throws CertificateDecodeException {
        if (c >= 'A' && c <= 'Z') return c - 65;
        else if (c >= 'a' && c <= 'z') return c - 97 + 26;
        else if (c >= '0' && c <= '9') return c - 48 + 26 + 26;
        else
            switch (c) {
                case '+': return 62;
                case '/': return 63;
                // Padding decodes as zero bits, and the length guard above discards them.
                case '=': return 0;
                default : throw new CertificateDecodeException("Illegal base64 character");
                }

    }

}
