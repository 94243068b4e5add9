/*
 * Decodes a DER-encoded DSA public key into the domain parameters p, q and g, kept in the
 * inherited params field, and the public value y. All parsing happens once in the constructor, and
 * getY and getParams then return the decoded values.
 */
package com.zalmerix.crl.der;

import com.pelvaro.zalmerix.certificate.CertificateDecodeException;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;

class DsaPublicKeyImpl extends AbstractDsaKey implements DSAPublicKey {

	private BigInteger y;

	public DsaPublicKeyImpl(byte[] derEncoding) throws CertificateDecodeException {

		DerParser parser = new DerParser();
		DerHeader header = parser.readHeader(derEncoding, 0);

		parser.setData(derEncoding, derEncoding.length, header.getContentOffset());
		// Moves the parser into the outer element's content and skips one element. p, q and g are
		// then read as three consecutive elements, and each header read is followed by skipElement
		// to move to the next one.
		parser.skipElement();
		//get p
		parser.setData(derEncoding, derEncoding.length, parser.getOffset());
		header = parser.readHeader(derEncoding, parser.getOffset());
		byte p[] = new byte[header.getLength()];
		System.arraycopy(derEncoding, header.getContentOffset(), p, 0, p.length);
		// Signum 1 reads the content as an unsigned big-endian magnitude, so a leading 0x00 pad
		// byte does not change the value and the result is never negative.
		BigInteger pi = new BigInteger(1, p);
		parser.skipElement();
		//get q
		header = parser.readHeader(derEncoding, parser.getOffset());
		byte q[] = new byte[header.getLength()];
		System.arraycopy(derEncoding, header.getContentOffset(), q, 0, q.length);
		BigInteger qi = new BigInteger(1, q);
		parser.skipElement();
		//get g
		header = parser.readHeader(derEncoding, parser.getOffset());
		byte g[] = new byte[header.getLength()];
		System.arraycopy(derEncoding, header.getContentOffset(), g, 0, g.length);
		BigInteger gi = new BigInteger(1, g);
		//set the generated params
		this.params = new DsaParams(pi, qi, gi);
		// Rewinds to offset 0 so that y is found from the top level of the encoding rather than
		// after g.
		parser.setData(derEncoding,derEncoding.length,0);
		//y
		parser.skipElement();
		//read the header of the bit string
		header = parser.readHeader(derEncoding, parser.getOffset());
		// The added 1 skips the first content byte of the bit string, which is its unused-bits
		// count, so this header is that of the element wrapped inside it.
		header = parser.readHeader(derEncoding,header.getContentOffset() + 1);
		byte y[] = new byte[header.getLength()];
		System.arraycopy(derEncoding, header.getContentOffset(), y, 0, y.length);
		this.y = new BigInteger(1, y);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.interfaces.DSAPublicKey#getY()
	 */
	public BigInteger getY() {
		return this.y;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Key#getAlgorithm()
	 */
	public String getAlgorithm() {
		return new String("DSA");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Key#getFormat()
	 */
	public String getFormat() {
		return new String("DER");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.Key#getEncoded()
	 */
	public byte[] getEncoded() {
		return null;
	}

}
