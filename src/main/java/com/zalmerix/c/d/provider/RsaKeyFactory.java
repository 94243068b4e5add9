/*
 * Builds RSA key objects from encoded bytes, or from a modulus and exponent, by delegating to
 * RsaPrivateKey and RsaPublicKeyImpl; the password arguments are not used.
 */
package com.zalmerix.c.d.provider;

import com.rsa.b.fj;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class RsaKeyFactory
	extends com.zalmerix.crypto.AsymmetricKeyFactory
{
	public RsaKeyFactory ()
	{
		try {
			// The created object is discarded and its exceptions are ignored, so construction does
			// not fail here.
			fj.a ("RSA/PKCS1Block02Pad", "Java");
		}
		catch (com.rsa.b.i e){}
		catch (com.rsa.b.e e){}
	}


	public PrivateKey generatePrivate  (byte[] encodedKey, String password)
	{
		// A parse failure surfaces as IllegalStateException from the RsaPrivateKey constructor.
		return new com.zalmerix.c.d.keys.RsaPrivateKey (encodedKey);
	}


	public PublicKey generatePublic (byte[] encodedKey, String password)
	{
		return new com.zalmerix.c.d.keys.RsaPublicKeyImpl (encodedKey);
	}


	public PublicKey createPublicKey (BigInteger modulus, BigInteger publicExponent)
	{
		return new com.zalmerix.c.d.keys.RsaPublicKeyImpl (modulus, publicExponent);
	}
}
