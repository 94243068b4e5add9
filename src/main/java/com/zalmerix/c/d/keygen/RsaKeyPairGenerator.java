/*
 * Produces RSA key pairs from an engine made by fp.a("RSA", "Java"). initialize builds a fresh
 * engine and hands it the key size and public exponent from RsaKeyGenParams plus the random
 * source, so it must run before generateKeyPair. generateKeyPair then calls i() and wraps the
 * results of d() and e() as the public and private key objects.
 */
package com.zalmerix.c.d.keygen;

import com.zalmerix.c.d.keys.RsaKeyGenParams;
import com.zalmerix.c.d.keys.RsaPrivateKey;
import com.zalmerix.c.d.keys.RsaPublicKeyImpl;
import com.rsa.b.fp;

import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;

public final class RsaKeyPairGenerator
	extends com.zalmerix.crypto.KeyPairGenerator
{
	private int keySize = 512;
	private int publicExponent = 0x10001;

	private com.rsa.b.fp engine;
	private SecureRandom random;

	public void initEngine()
	{
		try{
			engine = fp.a ("RSA", "Java");
		}
		catch (com.rsa.b.i e){
		}
		catch (com.rsa.b.e e){
		}
	}

	public void initialize(RsaKeyGenParams params, SecureRandom random)
	throws InvalidParameterException
	{
		try{
		engine = fp.a ("RSA", "Java");
		// Any failure here, including a null params, is rethrown as InvalidParameterException
		// carrying the original message.
		engine.a(null, new int [] {params.getKeySize(), params.getPublicExponent()}, random);
		this.random = random;
		}
		catch (Exception e)
		{
			throw new InvalidParameterException(e.getMessage());
		}
	}


	public KeyPair generateKeyPair ()
	{
		try {
			engine.i();

			RsaPublicKeyImpl rsaPublicKeyImpl = new RsaPublicKeyImpl (engine.d());
			RsaPrivateKey rsaPrivateKey = new RsaPrivateKey (engine.e());
			return new KeyPair (rsaPublicKeyImpl, rsaPrivateKey);
		}
		catch (com.rsa.b.f e){
			// An f thrown by the engine yields null rather than an exception, so callers must
			// check the result.
			return null;
		}
	}

}
