/*
 * Abstract key-wrapping contract: init takes a key and a random source, transform maps one key to
 * another under a boolean flag, and getParameters returns bytes. getInstance throws
 * NoSuchAlgorithmException for every name.
 */
package com.zalmerix.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public abstract class KeyWrapper {

    public static final KeyWrapper getInstance(String algorithm)
	throws NoSuchAlgorithmException {
	throw new NoSuchAlgorithmException();
    }
    
    public abstract void init(Key k, SecureRandom r)
	throws InvalidKeyException;

    public abstract Key transform(Key inputKey, boolean encryptFlag)
	throws Exception, IllegalStateException;
    
    public abstract byte[] getParameters()
	throws IllegalStateException;

    public abstract String getAlgorithm();
}
