package com.zalmerix.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

/**
 * <p>
 * This class define the functionality of a Signature/Verification algorithm.
 * 
 */

public abstract class SignatureAlgorithm {

	private Signature signature;

	private SignatureAlgorithm(Signature engine) {
		signature = engine;
	}

    protected SignatureAlgorithm() {
    }
    
    /**
     * Returns a Signature object that implements the specified
     * signature algorithm.
     */
    public static final SignatureAlgorithm getInstance(String algorithm) throws NoSuchAlgorithmException {
		try {
            if(algorithm.indexOf("RSA") >= 0)
			try {
				return new com.zalmerix.c.d.signature.RsaSignature(algorithm);
	    	} catch(Throwable e) {
				com.pelvaro.zalmerix.debug.DebugLog.logException(e);
			}
			// DSA over a SHA-1 digest is the platform's
			if(algorithm.equals("RawDSA")) {
				final Signature jce = Signature.getInstance(algorithm);
				return new SignatureAlgorithm(jce) {
					public void initVerify(PublicKey publicKey) throws InvalidKeyException { jce.initVerify(publicKey); }
					public void initSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException { jce.initSign(privateKey, random); }
					public byte[] sign() throws SignatureException { return jce.sign(); }
					public boolean verify(byte[] signature) throws SignatureException { return jce.verify(signature); }
					public void update(byte b) throws SignatureException { jce.update(b); }
					public void update(byte[] data) throws SignatureException { jce.update(data); }
					public void update(byte[] data, int offset, int length) throws SignatureException { jce.update(data, offset, length); }
					public String getAlgorithm() { return jce.getAlgorithm(); }
				};
			}
		} catch(Throwable e) {
			com.pelvaro.zalmerix.debug.DebugLog.logException(e);
		}

		throw new NoSuchAlgorithmException(algorithm + " not found.");    
	}		    

	/**
	 * Initializes this object for verification.
	 */
	public abstract void initVerify(PublicKey publicKey)
	throws InvalidKeyException;

    /**
     * Initializes this object for signing.
     */
    public abstract void initSign(PrivateKey privateKey, SecureRandom random)
			throws InvalidKeyException;

	/**
	 * Returns the signature value of all data updated so far.
	 */
	public abstract byte[] sign() throws SignatureException;
    
    /**
     * Verifies the specified signature value.
     */
    public abstract boolean verify(byte signature[])
		throws SignatureException;
    
    /**
     * Updates the data to be signed or verified by a byte.
     */
    public abstract void update(byte b) throws SignatureException;
	
	/**
	 * Updates the data to be signed or verified using
	 * the specified array of bytes.
	 */
	public abstract void update(byte data[]) throws SignatureException;

	/**
	 * Updates the data to be signed or verified, using the specified
	 * array of bytes, starting at the specified offset.
	 */
	public abstract void update(byte data[], int offset, int length)
		throws SignatureException;

    /**
     * Returns the name of the algorithm for this signature object.
     */
    public abstract String getAlgorithm();

	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
