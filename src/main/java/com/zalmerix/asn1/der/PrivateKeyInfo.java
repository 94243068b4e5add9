package com.zalmerix.asn1.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import com.zalmerix.crypto.AsymmetricKeyFactory;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;
import com.zalmerix.crl.der.DerHeader;
import com.zalmerix.crl.der.DerParser;
import com.zalmerix.crl.der.ObjectIdentifier;

/**
 * A der encodable private key
 */
public class PrivateKeyInfo {

    /**
     * RSA key type
     */
    public static final int KEY_TYPE_RSA = 1;

    /**
     * DSA key type
     */
    public static final int KEY_TYPE_DSA = 2;

    /**
     * ECC key type
     */
    public static final int KEY_TYPE_EC = 3;

    /**
     * type of the key that the wrapper object is keeping
     */
    private int keyType;

    /**
     * the bytes of that private key
     */
    private byte[] privateKeyBytes;

    /**
     * the full PKCS8 encoding
     */
    private byte[] encoded;

    /**
     * Create and fill the private key
     * 
     * @param encoded
     *            the der encoded content
     * @throws CertificateDecodeException
     *             if an encoding error is encountered
     */
    public PrivateKeyInfo(final byte[] encoded) throws CertificateDecodeException {

        DerParser seqDecoder;
        DerParser innerDecoder;
        DerHeader tempHeader;

        tempHeader = DerParser.readHeader(encoded, 0);

        seqDecoder = new DerParser();
        innerDecoder = new DerParser();
        this.encoded = encoded.clone();

        seqDecoder.setData(encoded, encoded.length, 0);
        if (tempHeader.getTag() != 0x30) {

            throw new CertificateDecodeException("Invalid PKCS8 encoding");
        }
        tempHeader = DerParser.readHeader(encoded, seqDecoder.getOffset());
        if (tempHeader.getTag() != 0x02) {

            throw new CertificateDecodeException("Invalid PKCS8 encoding");
        }
        else if ((tempHeader.getLength() != 1) && (encoded[tempHeader.getOffset()] != 0x00)) {

            throw new CertificateDecodeException("Incompatible PKCS8 version");
        }

        seqDecoder.skipElement();
        tempHeader = DerParser.readHeader(encoded, seqDecoder.getOffset());
        if (tempHeader.getTag() != 0x30) {

            throw new CertificateDecodeException("Invalid PKCS8 encoding");
        }

        innerDecoder.setData(encoded, encoded.length, seqDecoder.getOffset());

        tempHeader = DerParser.readHeader(encoded, innerDecoder.getOffset());
        if (tempHeader.getTag() != 0x06) {

            throw new CertificateDecodeException("Invalid PKCS8 encoding");
        }

        byte[] content = new byte[tempHeader.getLength()];
        System.arraycopy(encoded, tempHeader.getOffset(), content, 0, content.length);

        int algType = ObjectIdentifier.lookup(content);
        switch (algType) {
        case 10:

            this.keyType = PrivateKeyInfo.KEY_TYPE_RSA;
            break;
        case 8:

            this.keyType = PrivateKeyInfo.KEY_TYPE_DSA;
            break;
		case 30:

		    this.keyType = PrivateKeyInfo.KEY_TYPE_EC;
		    break;
		    
		default:
        }

        seqDecoder.skipElement();
        tempHeader = DerParser.readHeader(encoded, seqDecoder.getOffset());

        if (tempHeader.getTag() != 0x04) {

            throw new CertificateDecodeException("Invalid PKCS8 encoding");
        }

        this.privateKeyBytes = new byte[tempHeader.getLength()];
        System.arraycopy(encoded, tempHeader.getOffset(), this.privateKeyBytes, 0, this.privateKeyBytes.length);

        // A DSA key holds x alone; DsaPrivateKeyImpl reads it in one sequence after the
        // parameters (p, q, g) that follow the algorithm's identifier
        if (this.keyType == PrivateKeyInfo.KEY_TYPE_DSA) {
            innerDecoder.skipElement();
            DerHeader parameters = DerParser.readHeader(encoded, innerDecoder.getOffset());
            if (parameters.getTag() == 0x30) {
                int start = innerDecoder.getOffset();
                int length = parameters.getOffset() + parameters.getLength() - start;
                ByteArrayOutputStream sequence = new ByteArrayOutputStream();
                this.writeTagAndLength(sequence, (byte) 0x30, length + this.privateKeyBytes.length);
                sequence.write(encoded, start, length);
                sequence.write(this.privateKeyBytes, 0, this.privateKeyBytes.length);
                this.privateKeyBytes = sequence.toByteArray();
            }
        }
    }

    /**
     * Create a PrivateKeyInfo from a java.security.PrivateKey
     * 
     * @param key
     *            the key to be turned into PrivateKeyInfo
     * @throws CertificateDecodeException
     *             if an error is encountered
     */
    public PrivateKeyInfo(final PrivateKey key) throws CertificateDecodeException {

        ByteArrayOutputStream algoStream = new ByteArrayOutputStream();
        ByteArrayOutputStream octetStream = new ByteArrayOutputStream();

        //if the concrete type of the key parse accordingly
        if (key.getAlgorithm().indexOf("ECDSA") >= 0 || key.getAlgorithm().equals("EC")) {
            this.keyType = PrivateKeyInfo.KEY_TYPE_EC;
        } else if (key.getAlgorithm().indexOf("DSA") >= 0) {
            this.keyType = PrivateKeyInfo.KEY_TYPE_DSA;
        } 
        else if (key.getAlgorithm().indexOf("RSA") >= 0) {
            this.keyType = PrivateKeyInfo.KEY_TYPE_RSA;
        }

        try {
            byte[] algo = {};

            //build the bytes according to the percularities of a type
            switch (this.keyType) {
            case PrivateKeyInfo.KEY_TYPE_DSA:
                algo = this.buildAlgorithmId(8);

                this.privateKeyBytes = this.encodeDsaKey(key);
                break;

            case PrivateKeyInfo.KEY_TYPE_RSA:
                algo = this.buildAlgorithmId(10);
                this.privateKeyBytes = key.getEncoded();
                break;
                
            case PrivateKeyInfo.KEY_TYPE_EC:
                algo = this.buildAlgorithmId(30);
                
                this.privateKeyBytes = this.encodeEcKey(key);
                break;

            default:
                throw new CertificateDecodeException("Unknown private key type");
            }

            this.writeTagAndLength(octetStream, (byte) 0x04, this.privateKeyBytes.length);
            octetStream.write(this.privateKeyBytes);

            this.writeTagAndLength(algoStream, (byte) 0x30, algo.length + octetStream.size() + 3);
            algoStream.write(0x02);
            algoStream.write(0x01);
            algoStream.write(0x00);
            algoStream.write(algo);
            algoStream.write(octetStream.toByteArray());

            this.encoded = algoStream.toByteArray();
        }
        catch (IOException e) {

            throw new CertificateDecodeException("Could not format private key");
        }

    }

    /**
     * Get the key type of that private key
     * 
     * @return the type of that private key
     */
    public int getKeyType() {

        return this.keyType;
    }

    /**
     * Get the encoded bytes
     * 
     * @return the ASN1 DER encoded key
     */
    public byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * Return the java.security.PrivateKey kept by this PrivateKeyInfo
     * 
     * @return the java.security.PrivateKey, or null if it can not be built
     */
    public PrivateKey toPrivateKey() {

        try {
            switch (this.keyType) {
            case KEY_TYPE_RSA:

                return AsymmetricKeyFactory.getInstance("RSA").generatePrivate(this.encoded,
                        null);
            case KEY_TYPE_DSA:
                return new DsaPrivateKeyImpl(this.privateKeyBytes);
            case KEY_TYPE_EC:
                return AsymmetricKeyFactory.getInstance("EC").generatePrivate(this.privateKeyBytes,
            null);
            }
        }
        catch (CertificateDecodeException e) {

            return null;
        } catch (NoSuchAlgorithmException e) {
        	return null;
        
        }
		return null;
    }

    /**
     * build an algorithm id
     * 
     * @param oid
     *            the algorithm id number
     * @return the encoded algorithm identifier sequence
     * @throws IOException
     *             if writing fails
     */
    private byte[] buildAlgorithmId(final int oid) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] algIdBytes = ObjectIdentifier.encode(oid);

        outStream.write(0x30);
        outStream.write(algIdBytes.length + 4);
        outStream.write(0x06);
        outStream.write(algIdBytes.length);
        outStream.write(algIdBytes);
        outStream.write(0x05);
        outStream.write(0x00);

        return outStream.toByteArray();
    }

    /**
     * Encode the particular details of the DSS key
     * @param key
     *            key to be encoded
     * @return the key's own encoding
     */
    private byte[] encodeDsaKey(final PrivateKey key) {
        return key.getEncoded();
    }

    /**
     * Encode the particular details of the EC key
     * @param key
     *            key to be encoded
     * @return the key's own encoding
     */
    private byte[] encodeEcKey(final PrivateKey key) {
    	return key.getEncoded();
    }

    /**
     * Compose the tag and the length to the output stream
     * 
     * @param outputStream
     *            to write on
     * @param tag
     *            tag to be written before the length
     * @param keyLength
     *            the length to be encoded
     */
    private void writeTagAndLength(final ByteArrayOutputStream outputStream, final byte tag, final int keyLength)
    {
        outputStream.write(tag);

        if (keyLength >= 0x100) {
            outputStream.write(0x82);
            outputStream.write((byte) (keyLength >> 8));
            outputStream.write((byte) (keyLength));
        }
        else if ((keyLength & 0x80) != 0) {
            outputStream.write(0x81);
            outputStream.write((byte) (keyLength));
        }
        else {
            outputStream.write((byte) (keyLength));
        }
    }

}
