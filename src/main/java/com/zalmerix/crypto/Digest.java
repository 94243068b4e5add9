package com.zalmerix.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message-digest algorithm.
 */

public abstract class Digest implements Cloneable {

	private MessageDigest md = null;

	private Digest(MessageDigest engine) {
		md = engine;
	}

	protected Digest() {
	}

    /**
     * Generates a Digest object that implements the specified
     * digest algorithm.
     */
    public static Digest getInstance (String algorithm) throws NoSuchAlgorithmException {

	try {
		if (algorithm.equalsIgnoreCase("MD5"))
	   		return new com.zalmerix.c.d.digest.JsafeDigest("MD5");

		if (algorithm.equalsIgnoreCase("SHA") || algorithm.equalsIgnoreCase("SHA1") || algorithm.equalsIgnoreCase("SHA-1"))
	    	return new com.zalmerix.c.d.digest.JsafeDigest("SHA1");
		
	} catch (com.rsa.b.i ex) {
	} catch (com.rsa.b.e ex) {
	} catch (com.rsa.b.f ex) {
	}
	
	throw new NoSuchAlgorithmException(algorithm + " not found.");
    }
    
    /**
     * Updates the digest with the specified byte.
     */
    public abstract void update(byte b);

    /**
     * Updates the digest with the specified array of bytes.
     */
    public abstract void update(byte[] buf);

    /**
     * Updates the digest using the specified array of bytes,
     * starting at the specified offset.
     */
    public abstract void update(byte[] buf, int offset, int len);

    /**
     * Completes the digest computation.
     */
    public abstract byte[] digest();

    /**
     * Performs a final update on the digest using the specified
     * array of bytes, then completes the digest computation.
     */
    public byte[] digest(byte buf[]) {
		update(buf);
		return digest();
    }

    /**
     * Compares two digests for equality.
     */
    public static final boolean isEqual(byte digesta[], byte digestb[]) {
		return MessageDigest.isEqual(digesta,digestb);
    }


    /**
     * Resets the digest for further use.
     */
    public abstract void reset();

    /**
     * Returns the name of the algorithm for this Digest object.
     */
    public abstract String getAlgorithm();

    /**
     * Gets the length of the digest (in bytes).
     */
    public int getDigestLength() {
		return 0;
    }

    /**
     * Adds support for cloning Digest objects.
     */
    public abstract Object clone() throws CloneNotSupportedException;
}
