package com.zalmerix.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * An object that encrypts or decrypts data.
 */

public abstract class Cipher {

    protected Cipher() {
	}
    
    /**
     * Does an encrypt operation.
     */
    public static final int encryptMode = 1;

    /**
     * Does a decrypt operation.
     */
    public static final int decryptMode = 2;
    
    /**
     * Creates a Cipher of the specified algorithm.
     */
    public static final Cipher getInstance(String algorithm) throws NoSuchAlgorithmException {
	try {
		if (algorithm.equalsIgnoreCase("NullCipher")) {
			return new com.zalmerix.crypto.cipher.NullCipher();
		} else if (algorithm.equalsIgnoreCase("RC4")) {
			return new com.zalmerix.crypto.cipher.SymmetricCipher("RC4");
		} else if (algorithm.equalsIgnoreCase("DESede")) {
			return new com.zalmerix.crypto.cipher.SymmetricCipher("3DES_EDE/CBC/NoPadding");
		} else if (algorithm.equalsIgnoreCase("DES")) {
			return new com.zalmerix.crypto.cipher.SymmetricCipher("DES/CBC/NoPadding");
		} else if (algorithm.equalsIgnoreCase("RSA")) {
			try {
				return new com.zalmerix.crypto.cipher.RsaCipher();
		    } catch(Throwable e) {
			    com.pelvaro.zalmerix.debug.DebugLog.logException(e);
			}
		}		
		} catch(Throwable e) {
		  com.pelvaro.zalmerix.debug.DebugLog.logException(e);
		}
		throw new NoSuchAlgorithmException(algorithm + " not found."); 
	}

    /**
     * Returns the block size (in bytes) if this cipher
     * algorithm is block-based; otherwise returns 0 if
     * this cipher algorithm is not a block cipher algorithm.
     *
     */
    public abstract int getBlockSize();

    /**
     * Initializes this cipher with a key and an initialization
     * vector, for encryption or decryption depending on the
     * argument opmode.
     */
    public void init(int opmode, Key key, byte[] iv) throws InvalidKeyException {
	};

	/**
     * Continues a multiple-part encryption or
     * decryption operation.
     */
    public abstract byte[] update(byte[] input) throws IllegalStateException;

    /**
     * Continues a multiple-part encryption or
     * decryption operation, processing another data
     * part.
     */
    public abstract byte[] updateRange(byte[] input, int inputOffset, int inputLength) throws IllegalStateException;
	
    /**
     * Initializes this cipher with a key and a source
     * of randomness, for encryption or decryption
     * depending on the argument opmode.
     */
    public void init(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
	};

    /**
     * Encrypts or decrypts data encoded in the specified byte
     * array, depending on how this cipher was initialized (see init).
     */
    public byte[] doFinal(byte[] input, int inputOffset, int inputLength) throws IllegalStateException {
		throw new IllegalStateException();
    };
}
