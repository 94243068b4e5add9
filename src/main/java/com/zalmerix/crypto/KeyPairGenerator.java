/*
 * Abstract key-pair generator. getInstance accepts "RSA" or "RSA_EXPORT", ignoring case. Callers
 * pass RSA key-generation parameters and a random source to initialize, then call generateKeyPair.
 */
package com.zalmerix.crypto;

import com.zalmerix.c.d.keys.RsaKeyGenParams;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class KeyPairGenerator {

    protected KeyPairGenerator() {
	}
    
    public static KeyPairGenerator getInstance(String kpgAlgorithm)
	throws NoSuchAlgorithmException {
		try {
			if (kpgAlgorithm.equalsIgnoreCase("RSA") ||
				kpgAlgorithm.equalsIgnoreCase("RSA_EXPORT") ) {
				try {
					return new com.zalmerix.c.d.keygen.RsaKeyPairGenerator();
				} catch(Throwable e) {
					com.pelvaro.zalmerix.debug.DebugLog.logException(e);
				}
			}
		} catch(NoClassDefFoundError e) { } 
		
	    // Reached for unrecognised names, after a logged construction failure, and after a
	    // swallowed NoClassDefFoundError. This exception carries no message.
	    throw new NoSuchAlgorithmException();
    }

    public abstract void initialize(RsaKeyGenParams k, SecureRandom s)
	throws InvalidParameterException;

    public abstract KeyPair generateKeyPair();
}
