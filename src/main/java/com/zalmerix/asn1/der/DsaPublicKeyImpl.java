package com.zalmerix.asn1.der;

import java.math.BigInteger;
import java.security.interfaces.DSAPublicKey;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.zalmerix.crl.der.DerHeader;
import com.zalmerix.crl.der.DerParser;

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
     * @throws CertificateDecodeException
     *             if encoding errors took place
     */
    public DsaPublicKeyImpl(final byte[] encodedKey) throws CertificateDecodeException {

        DerHeader currentHeader;
        DerParser decoder = new DerParser();
        currentHeader = DerParser.readHeader(encodedKey, 0);
        decoder.setData(encodedKey, encodedKey.length, currentHeader.getOffset());

        // move to params sequence.
        decoder.skipElement();

        decoder.setData(encodedKey, encodedKey.length, decoder.getOffset());

        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get p.
        byte[] buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger prime = new BigInteger(1, buffer);

        decoder.skipElement();
        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get q.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger subprime = new BigInteger(1, buffer);

        decoder.skipElement();
        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get g.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger generator = new BigInteger(1, buffer);

        this.params = new DsaParamsImpl(prime, subprime, generator);

        decoder.setData(encodedKey, encodedKey.length, 0);
        decoder.skipElement();
        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());

        // skip the leading byte of the bit string content
        currentHeader = DerParser.readHeader(encodedKey, currentHeader.getOffset() + 1);
        // get Y
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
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
