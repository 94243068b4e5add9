package com.zalmerix.crl.der;

import com.zalmerix.crypto.AsymmetricKeyFactory;
import com.pelvaro.zalmerix.certificate.CertificateDecodeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * PKCS#8 PrivateKeyInfo: a version, the algorithm identifier, and the key as an OCTET STRING.
 */
public class Pkcs8PrivateKey {
	
	public final static int RSA_KEY = 1;
	public final static int DSA_KEY = 2;
	public final static int EC_KEY = 3;
	
	private int keyType;
	private byte[] keyMaterial;
	private byte[] encoded;
	
	/**
	 * Constructs this PKCS#8 key from an ASN.1 DER PrivateKeyInfo object.
	 * @param derKey the encoded key material.
	 * @throws CertificateDecodeException if there is a problem decoding the key.
	 */
	public Pkcs8PrivateKey(byte[] derKey) throws CertificateDecodeException {
		DerHeader header, oidHeader, keyMaterialHeader;
		DerParser privateKeyParser, typeParser;
		byte[] keyOid;
		
		header = DerParser.readHeader(derKey, 0);
		privateKeyParser = new DerParser();
		typeParser = new DerParser();
		// The caller's array is cloned, so later changes to it do not reach getEncoded.
		encoded = (byte[])derKey.clone();
		privateKeyParser.setData(derKey, derKey.length, 0);
		
		//Must be a SEQUENCE.
		if(header.getTag() != 48) {
			throw new CertificateDecodeException("Invalid PKCS8 encoding");
		}
		//Check the version.
		header = DerParser.readHeader(derKey, privateKeyParser.getOffset());
		if(header.getTag() != 2){
			throw new CertificateDecodeException("Invalid PKCS8 encoding");
		} else if(header.getLength() != 1 && derKey[header.getContentOffset()] != 0x00) {
			//Make sure the version is zero.
			throw new CertificateDecodeException("Incompatible PKCS8 version");
		}
		privateKeyParser.skipElement();
		//Get the Algorithm ID
		header = DerParser.readHeader(derKey, privateKeyParser.getOffset());
		if(header.getTag() != 48) {
			throw new CertificateDecodeException("Invalid PKCS8 encoding");
		}
		
		typeParser.setData(derKey, derKey.length, privateKeyParser.getOffset());
		oidHeader = DerParser.readHeader(derKey, typeParser.getOffset());
		if(oidHeader.getTag() != 6) {
			throw new CertificateDecodeException("Invalid PKCS8 encoding");
		}
		keyOid = new byte[oidHeader.getLength()];
		System.arraycopy(derKey, oidHeader.getContentOffset(), keyOid, 0, keyOid.length);
		//Find out what algorithm this key used, to set the type.
		switch(ObjectIdentifier.identify(keyOid)) {
			// ObjectIdentifier codes 10, 30 and 8 are the ones this class treats as RSA, EC and
			// DSA; other algorithms leave keyType at 0.
			case 10:
				keyType = RSA_KEY;
				break;
			case 30:
				keyType = EC_KEY;
				break;
			case 8:
				keyType = DSA_KEY;
				break;
			default:
				//Don't know.
		}	
		privateKeyParser.skipElement();
		//Now process the key material.
		keyMaterialHeader = DerParser.readHeader(derKey, privateKeyParser.getOffset());
		if(keyMaterialHeader.getTag() != 4) {
			throw new CertificateDecodeException("Invalid PKCS8 encoding");
		}
		keyMaterial = new byte[keyMaterialHeader.getLength()];
		System.arraycopy(derKey, keyMaterialHeader.getContentOffset(), keyMaterial, 0, keyMaterial.length);
	}

	/**
	 * Constructs this key from a PrivateKey object
	 * @param key the key
	 * @throws CertificateDecodeException if the key could not be decoded.
	 */
	public Pkcs8PrivateKey(PrivateKey key) throws CertificateDecodeException {
		byte[] algId;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ByteArrayOutputStream encKey = new ByteArrayOutputStream();
		
		/* Will have to use the algorithm names to match types */
		if(key.getAlgorithm().indexOf("ECDSA") >= 0 || key.getAlgorithm().equals("EC")) {
			keyType = EC_KEY;
		} else if(key.getAlgorithm().indexOf("DSA") >= 0) {
			keyType = DSA_KEY;
		} else if (key.getAlgorithm().indexOf("RSA") >= 0) {
			keyType = RSA_KEY;
		}
		try {
			switch(keyType) {
			case RSA_KEY:
				algId = buildAlgorithmIdentifier(10);
				keyMaterial = key.getEncoded();
				break;
			case EC_KEY:
				algId = buildAlgorithmIdentifier(30);
				keyMaterial = encodeEcKey(key);
				break;
			case DSA_KEY:
				algId = buildAlgorithmIdentifier(8);
				keyMaterial = encodeDsaKey(key);
				break;
			default:
				throw new CertificateDecodeException("Unknown private key type");
			}
			writeTagAndLength(encKey, (byte) 4, keyMaterial.length);
			encKey.write(keyMaterial);
			//Assemble the PrivateKeyInfo structure
			writeTagAndLength(byteOut, (byte) 48, encKey.size() + algId.length + 3);
			/* Write the version */
			byteOut.write(2);
			byteOut.write(1);
			byteOut.write(0); /* Version 0 */
			byteOut.write(algId);
			byteOut.write(encKey.toByteArray()); /* Write the private key data */
			encoded = byteOut.toByteArray();
		} catch(IOException e) {
			throw new CertificateDecodeException("Could not format private key");
		}
	}

	/* 
	 * Get the resulting key type
	 * @return one of RSA_KEY, EC_KEY, DSA_KEY
	 */
	public int getKeyType() {
		return keyType;
	}
	
	public byte[] getEncoded() {
		return encoded;
	}
	/**
	 * Converts the stored material into a PrivateKey object that the provider accepts.
	 * @return the PrivateKey object, or null if the key could not be decoded. 
	 */
	public PrivateKey toPrivateKey() {
		AsymmetricKeyFactory factory;
		try {
			switch(keyType) {
			case RSA_KEY:
				 factory = AsymmetricKeyFactory.getInstance("RSA");
				 // RSA is decoded from the whole PrivateKeyInfo, but EC only from the inner key
				 // material.
				 return factory.generatePrivate(encoded, null);
			case EC_KEY:
				factory = AsymmetricKeyFactory.getInstance("EC");
				return factory.generatePrivate(keyMaterial, null);
			case DSA_KEY:
				return null;
			default:
				return null;
			}
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	private byte[] buildAlgorithmIdentifier(int type) throws IOException {
		byte[] keyOid;
		ByteArrayOutputStream algId = new ByteArrayOutputStream();
		keyOid = ObjectIdentifier.toBytes(type);
		
		algId.write(48);
		// The 4 extra bytes are the OID tag and length plus the NULL parameter bytes 05 00. One
		// length byte is only valid while the total stays below 128.
		algId.write(keyOid.length + 4);
		algId.write(6);
		algId.write(keyOid.length);
		algId.write(keyOid);
		algId.write(5);
		algId.write(0);
		
		return algId.toByteArray();
	}
	
	private byte[] encodeDsaKey(PrivateKey key) {
		return key.getEncoded();
	}
	private byte[] encodeEcKey(PrivateKey key) {
		return key.getEncoded();
    }
	
	/**
	 * Short-form length below 0x80, 81 xx up to 0xFF, and 82 xx xx up to 0xFFFF. For example, 300
	 * is written as 82 01 2C.
	 */
	private void writeTagAndLength(ByteArrayOutputStream os, byte tag, int length) {
		os.write(tag);
		if(length >= 0x100) {
			os.write(0x82); /* Two-byte length */
			os.write((byte)(length >> 8));
		} else if ((length & 0x80) != 0) {
			os.write(0x81); /* One-byte length */
		}
		os.write((byte)length);
	}
	
}
