package com.zalmerix.asn1.der;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;
import com.pelvaro.zalmerix.b.b.a.CertificateEncodingException;

/**
 * A public DSA public key implementation
 */
public class DsaPublicKeyImpl extends DsaKeyBase implements DSAPublicKey {

    /**
     * y value of the DSA key
     */
    private BigInteger publicValue;

    /**
     * Constructs a DSA public Key
     * 
     * @param encodedKey
     *            der encoded bytes of public key
     * @throws CertificateEncodingException
     *             if encoding errors took place
     */
    public DsaPublicKeyImpl(final byte[] encodedKey) throws CertificateEncodingException {

        DerHeader currentHeader;
        BerDecoder decoder = new BerDecoder();
        currentHeader = BerDecoder.readHeader(encodedKey, 0);
        decoder.setData(encodedKey, encodedKey.length, currentHeader.getContentOffset());

        // move to params sequence.
        decoder.advance();

        decoder.setData(encodedKey, encodedKey.length, decoder.getOffset());

        currentHeader = BerDecoder.readHeader(encodedKey, decoder.getOffset());
        // get p.
        byte[] buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getContentOffset(), buffer, 0, buffer.length);
        BigInteger prime = new BigInteger(1, buffer);

        decoder.advance();
        currentHeader = BerDecoder.readHeader(encodedKey, decoder.getOffset());
        // get q.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getContentOffset(), buffer, 0, buffer.length);
        BigInteger subprime = new BigInteger(1, buffer);

        decoder.advance();
        currentHeader = BerDecoder.readHeader(encodedKey, decoder.getOffset());
        // get g.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getContentOffset(), buffer, 0, buffer.length);
        BigInteger generator = new BigInteger(1, buffer);

        this.params = new DsaParamsImpl(prime, subprime, generator);

        decoder.setData(encodedKey, encodedKey.length, 0);
        decoder.advance();
        currentHeader = BerDecoder.readHeader(encodedKey, decoder.getOffset());

        // skip the leading byte of the bit string content
        currentHeader = BerDecoder.readHeader(encodedKey, currentHeader.getContentOffset() + 1);
        // get Y
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getContentOffset(), buffer, 0, buffer.length);
        this.publicValue = new BigInteger(1, buffer);
    }

    /**
     * Get the y value of the public key
     * 
     * @return the y value
     */
    public BigInteger getY() {
        return this.publicValue;
    }

    /**
     * Get the Algorithm name, which should be DSA
     * 
     * @return the algorithm name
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

    /**
     * Encoding of the public key is not supported
     * 
     * @return always null
     */
    public byte[] getEncoded() {
        return null;
    }

}
