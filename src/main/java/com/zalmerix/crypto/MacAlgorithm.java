/*
 * Message authentication codes chosen by name, ignoring case. The name selects a null MAC, an
 * SSL3-style MAC built on a Digest, or an HMAC with a fixed output length. Instances take init,
 * any number of update calls, then doFinal. computeMac combines one update and doFinal.
 */
package com.zalmerix.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
*      This class defines the functionality of a message authentication code
*      (MAC) algorithm.
*/

public abstract class MacAlgorithm implements Cloneable {

    protected MacAlgorithm() {
	}
    
    /**
     * Subclasses that don't override this report "NullMac" whatever they compute.
     */
    public String getAlgorithm() {
        return "NullMac";
    }

    public static final MacAlgorithm getInstance(String algorithm) throws NoSuchAlgorithmException {
		try {       
		if (algorithm.equalsIgnoreCase("NullMac")) 
	    	return new com.zalmerix.c.d.mac.NullMac();

		if (algorithm.equalsIgnoreCase("SSL3MAC_SHA")) {
	    	Digest d = Digest.getInstance("SHA");
	    	return new com.zalmerix.c.d.mac.HashMac(d);
		}

		if (algorithm.equalsIgnoreCase("SSL3MAC_MD5")) {
	    	Digest d = Digest.getInstance("MD5");
	    	return new com.zalmerix.c.d.mac.HashMac(d);
		}

		// The bare name "MD5" also yields HMAC over MD5 with a 16-byte length. Likewise "SHA"
		// below gives the 20-byte HMAC over SHA-1.
		if (algorithm.equalsIgnoreCase("HmacMD5") || algorithm.equalsIgnoreCase("MD5")) {
			return new com.zalmerix.c.d.mac.JsafeMac("HMAC/MD5", 16);
		}

		if (algorithm.equalsIgnoreCase("HmacSHA1") || algorithm.equalsIgnoreCase("SHA")) {
			return new com.zalmerix.c.d.mac.JsafeMac("HMAC/SHA1", 20);
		}
		
		} catch(Throwable e) { com.pelvaro.zalmerix.debug.DebugLog.logException(e); }

		// Covers unmatched names and any Throwable logged above. That includes a
		// NoSuchAlgorithmException from Digest.getInstance.
		throw new NoSuchAlgorithmException();
    }

    public abstract int getMacLength();

    public abstract void init(Key key) throws InvalidKeyException;

    public abstract void update(byte b) throws IllegalStateException;

    public abstract void update(byte bytes[]) throws IllegalStateException;

    public abstract void update(byte bytes[], int offset, int length) throws IllegalStateException;

    public abstract byte[] doFinal() throws IllegalStateException;

    public byte[] computeMac(byte[] bytes) throws IllegalStateException {
		update(bytes);
		return doFinal();
    }

    public abstract void reset();

    public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
    }
}
