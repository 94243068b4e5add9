/*
 * RSA encryption and decryption through an engine created with "RSA/PKCS1Block02Pad". init takes a
 * public key for encryption or a private key otherwise, and records the mode. updateRange and
 * doFinal branch on that mode. Before any init, mode is 0, which the processing methods treat like
 * decryption.
 */
package com.zalmerix.crypto.cipher;

import com.zalmerix.c.d.keys.RsaPrivateKey;
import com.zalmerix.c.d.keys.RsaPublicKeyImpl;
import com.zalmerix.crypto.Cipher;
import com.rsa.b.fj;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RsaCipher extends Cipher {

	fj engine = null;
	int mode;

	/**
	 * Both engine exception types from the factory call are rethrown as NoSuchAlgorithmException
	 * with the same message.
	 */
	public RsaCipher() throws NoSuchAlgorithmException, ClassNotFoundException {
		try {
			engine = fj.a("RSA/PKCS1Block02Pad", "Java");
		} catch (com.rsa.b.i ex) {
			throw new NoSuchAlgorithmException(ex.getMessage());
		} catch (com.rsa.b.e ex) {
			throw new NoSuchAlgorithmException(ex.getMessage());
		}			
	}

	/**
	 * Under the Cipher contract, 0 marks an algorithm that is not block-based.
	 */
	public int getBlockSize() {
		return 0;
    }

    public void init(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException {
		try {
			// Any opmode other than encryptMode takes the private-key path. A key that isn't the
			// matching concrete class fails the cast with ClassCastException.
			if (opmode == Cipher.encryptMode) {
            	RsaPublicKeyImpl tmp = (RsaPublicKeyImpl)key;
            	engine.a(tmp.getEngineKey(), random);
			} else {
				RsaPrivateKey tmp = (RsaPrivateKey)key;
				engine.a(tmp.getEngineKey());
			}
		} catch(com.rsa.b.f ex) {
			throw new InvalidKeyException();
		} catch(com.rsa.b.d ex) {
			throw new InvalidKeyException();
		}
		
		// Set only after the engine accepts the key, so a failed init keeps the previous mode.
		mode = opmode;
    }

	public byte[] updateRange(byte[] in, int offset, int length) {		
		try {
			if (mode == Cipher.encryptMode) 
				return engine.b(in, offset, length);
			else
		    	return engine.c(in, offset, length);
		} catch(com.rsa.b.b ex) {
			throw new IllegalStateException(ex.getMessage()); 
		} catch(com.rsa.b.f ex) {
			throw new IllegalStateException(ex.getMessage()); 
		}
	}

	public byte[] update(byte[] in) {
		return updateRange(in, 0, in.length);
	}

	public byte[] doFinal(byte in[], int offset, int length) {

		// The 1024 only sets the starting capacity. The stream grows if the two engine outputs
		// written below are longer.
		ByteArrayOutputStream bs  = new ByteArrayOutputStream(1024);

		try {
			if (mode == Cipher.encryptMode) {
				bs.write(engine.b(in, offset, length));
				bs.write(engine.x());
			} else {
				bs.write(engine.c(in, offset, length));
				bs.write(engine.A());
			}
		} catch(java.io.IOException i) {
		} catch(com.rsa.b.b ex) {
			throw new IllegalStateException(ex.getMessage());
		} catch(com.rsa.b.f ex) {
			throw new IllegalStateException();
		} catch(com.rsa.b.h ex) {
			throw new IllegalStateException();
		}

		return bs.toByteArray();
    }
}
