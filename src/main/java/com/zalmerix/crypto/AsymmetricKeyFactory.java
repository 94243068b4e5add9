/*
 * Abstract factory that turns encoded bytes into private and public keys. getInstance returns an
 * RSA-backed implementation for "RSA" in any letter case and throws NoSuchAlgorithmException for
 * every other name.
 */
package com.zalmerix.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class AsymmetricKeyFactory {

    protected AsymmetricKeyFactory() {
	}

    public static final AsymmetricKeyFactory getInstance(String algorithm)
	throws NoSuchAlgorithmException {
	if (algorithm.equalsIgnoreCase("RSA")) {
		// If constructing the RSA factory throws anything, it is logged and reported the same way
		// as an unknown name.
		try {
			return new com.zalmerix.c.d.provider.RsaKeyFactory();
		} catch(Throwable e) {
			com.pelvaro.zalmerix.debug.DebugLog.logException(e);
		}
	}
	throw new NoSuchAlgorithmException(algorithm + " not found.");	
    } 
    
    public abstract PrivateKey generatePrivate(byte[] encoded,
					       String algorithm);

    public abstract PublicKey generatePublic(byte[] encoded,
					     String algorithm);	
};
