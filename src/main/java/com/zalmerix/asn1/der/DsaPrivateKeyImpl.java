package com.zalmerix.asn1.der;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAPrivateKey;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.zalmerix.crl.der.DerHeader;
import com.zalmerix.crl.der.DerParser;

/**
 * A der private key
 */
public class DsaPrivateKeyImpl extends DsaKeyBase implements DSAPrivateKey {

    /**
     * private value of the DSA key
     */
    private BigInteger privateValue;

    /**
     * Constructs the DSA key with encoded parameters
     * @param encodedKey der encoded form of the private key
     * @throws CertificateDecodeException
     *             if adverse occurences took place
     */
    public DsaPrivateKeyImpl(final byte[] encodedKey) throws CertificateDecodeException {
        DerHeader currentHeader = null;
        DerParser decoder = new DerParser();

        currentHeader = DerParser.readHeader(encodedKey, 0);

        decoder.setData(encodedKey, encodedKey.length, currentHeader.getOffset());

        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get p value.
        byte[] buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger prime = new BigInteger(1, buffer);

        decoder.skipElement();
        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get q value.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger subprime = new BigInteger(1, buffer);

        decoder.skipElement();
        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get g value.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger generator = new BigInteger(1, buffer);

        this.params = new DsaParamsImpl(prime, subprime, generator);

        decoder.setData(encodedKey, encodedKey.length, 0);
        decoder.skipElement();
        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get x value.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        this.privateValue = new BigInteger(1, buffer);
    }


    /**
     * Constructs the DSA key from the encoded p, q, g values followed by the
     * private value
     * @param encodedKey der encoded form of the private key
     * @param makePrivate
     *            not used
     * @throws CertificateDecodeException
     *             if adverse occurences took place
     */
   public  DsaPrivateKeyImpl(final byte[] encodedKey,boolean makePrivate) throws CertificateDecodeException {
        DerHeader currentHeader = null;
        DerParser decoder = new DerParser();

        decoder.setData(encodedKey, encodedKey.length, 0);

        decoder.skipElement();

        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get p value.
        byte[] buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger prime = new BigInteger(1, buffer);

        decoder.skipElement();
        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get q value.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger subprime = new BigInteger(1, buffer);

        decoder.skipElement();
        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get g value.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        BigInteger generator = new BigInteger(1, buffer);

        decoder.skipElement();        
        this.params = new DsaParamsImpl(prime, subprime, generator);

        currentHeader = DerParser.readHeader(encodedKey, decoder.getOffset());
        // get x value.
        buffer = new byte[currentHeader.getLength()];
        System.arraycopy(encodedKey, currentHeader.getOffset(), buffer, 0, buffer.length);
        this.privateValue = new BigInteger(1, buffer);
    }

    /**
     * Get the algorithm name, which is always DSA one
     * 
     * @return the algorithm name
     */
    public String getAlgorithm() {

        return new String("DSA");
    }

    /**
     * Get the format that the key is in
     * 
     * @return the format name
     */
    public String getFormat() {
        return new String("DER");
    }

    /**
     * Encode the DSA Key
     * 
     * @return the encoded key, or null if encoding fails
     */
    public byte[] getEncoded() {

        DerOutputStream encodedKey = new DerOutputStream();
        DerOutputStream seq = new DerOutputStream();
        
        try {
            seq.writeInteger(new UnsignedBigInteger(this.params.getP()));
            seq.writeInteger(new UnsignedBigInteger(this.params.getQ()));
            seq.writeInteger(new UnsignedBigInteger(this.params.getG()));

            // write the sequence of P,Q,G.
            encodedKey.writeTagged((byte) DerValue.SEQUENCE_TAG, seq.toByteArray());

            // write the value X.
            encodedKey.writeInteger(new UnsignedBigInteger(this.privateValue));
            
        } catch (IOException e) {
            return null;
        }
        return encodedKey.toByteArray();
    }

    public BigInteger getX() {

        return this.privateValue;
    }

}
