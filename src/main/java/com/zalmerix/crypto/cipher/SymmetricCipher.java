/*
 * Symmetric encryption and decryption over an engine named by a transformation string such as
 * "DES/CBC/NoPadding" or "RC4". buildKey wraps raw key bytes into an engine key. init loads that
 * key for the chosen direction and records the mode, which updateRange and doFinal branch on.
 * Engine exceptions become NoSuchAlgorithmException at construction, InvalidKeyException or
 * IllegalStateException at init, and IllegalStateException during processing.
 */
package com.zalmerix.crypto.cipher;

import com.zalmerix.c.d.keys.RawKey;
import com.zalmerix.crypto.Cipher;
import com.rsa.b.gl;
import com.rsa.b.hb;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class SymmetricCipher extends Cipher {

	hb engine = null;
	int mode;
	int blockSize = 0;

	public SymmetricCipher(String algorithm) throws NoSuchAlgorithmException, ClassNotFoundException {
		try {
			engine = hb.a(algorithm, "Java");
	
			// RC4 skips the engine query, so blockSize stays 0 and getBlockSize reports it as not
			// block-based.
			if (!algorithm.equals("RC4"))
				blockSize = engine.i();
		} catch (com.rsa.b.i ex) {
			throw new NoSuchAlgorithmException(ex.getMessage());
		} catch (com.rsa.b.e ex) {
			throw new NoSuchAlgorithmException(ex.getMessage());
		}			
	}

	public int getBlockSize() {
		return blockSize;
    }

	/**
	 * Creates an engine key object from engine.d() and loads every byte of the RawKey's encoded
	 * form into it.
	 */
	private gl buildKey(RawKey key)
	throws com.rsa.b.d, com.rsa.b.i
	{
		byte[] key_data = key.getEncoded();
		gl jsafe_key = gl.a(engine.d(), "Java");
		jsafe_key.a(key_data, 0, key_data.length);
		return jsafe_key;
	}
			
   	public void init(int opmode, Key key, byte[] iv)
   			throws InvalidKeyException {
		try {
   			// A null or empty iv leaves the engine untouched. A non-empty one is loaded before the
   			// key.
   			if (iv != null && iv.length > 0)
				engine.b(iv, 0, iv.length);
			
   			// Any opmode except encryptMode takes the second branch. A key that isn't a RawKey
   			// fails the cast with ClassCastException.
   			if (opmode == Cipher.encryptMode)
   				engine.a(buildKey((RawKey) key));
   			else
   				engine.b(buildKey((RawKey) key));
   		} catch(com.rsa.b.f ex) {
   			throw new InvalidKeyException();
   		} catch(com.rsa.b.d ex) {
   			throw new InvalidKeyException();
   		} catch(com.rsa.b.i ex) {
   			throw new InvalidKeyException();
   		} catch(com.rsa.b.g ex) {
   			throw new IllegalStateException(ex.getMessage());
     	}
		
   		// Recorded only after the key loads, so a failed init keeps the previous mode.
   		mode = opmode;
     }

    /**
     * Same as the iv variant but passes the random source to the engine and sets no iv.
     */
    public void init(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException {
		try {
			if (opmode == Cipher.encryptMode) 
				engine.a(buildKey((RawKey) key), random);
			else
				engine.b(buildKey((RawKey) key), random);
		} catch(com.rsa.b.f ex) {
			throw new InvalidKeyException();
		} catch(com.rsa.b.d ex) {
			throw new InvalidKeyException();
		} catch(com.rsa.b.i ex) {
			throw new InvalidKeyException();
		} catch(com.rsa.b.g ex) {
			throw new IllegalStateException(ex.getMessage());
		}
		
		mode = opmode;
    }

	public byte[] updateRange(byte[] in, int offset, int length) {
		try {
			if (mode == Cipher.encryptMode)
				return engine.d(in, offset, length);
			else
		    	return engine.e(in, offset, length);
		} catch(com.rsa.b.f ex) {
			throw new IllegalStateException(ex.getMessage()); 
		} catch(com.rsa.b.g ex) {
			throw new IllegalStateException(ex.getMessage()); 
		}
	}

	public byte[] update(byte[] in) {
		return updateRange(in, 0, in.length);
	}

	public byte[] doFinal(byte in[], int offset, int length) {

		// The buffer is sized from engine.a(length) before any processing.
		byte tmp[] = new byte[engine.a(length)];

		try {
			int len;
			if (mode == Cipher.encryptMode) {
				len = engine.a(in, offset, length, tmp, 0);
				// The second call writes at offset len, so its count adds to the bytes the first
				// call wrote.
				len += engine.b(tmp, len);
			} else {
				len = engine.b(in, offset, length, tmp, 0);
				len += engine.c(tmp, len);
			}

			// The result is trimmed when fewer bytes were written than the buffer holds. For
			// example, a 16-byte buffer with len 8 returns an 8-byte copy, while a full buffer is
			// returned without copying.
			return len == tmp.length ? tmp : Arrays.copyOf(tmp, len);
		} catch(com.rsa.b.b ex) {
			throw new IllegalStateException(ex.getMessage());
		} catch(com.rsa.b.f ex) {
			throw new IllegalStateException(ex.getMessage());
		} catch(com.rsa.b.h ex) {
			throw new IllegalStateException(ex.getMessage());
		} catch(com.rsa.b.g ex) {
			throw new IllegalStateException(ex.getMessage());
		}
    }
}
