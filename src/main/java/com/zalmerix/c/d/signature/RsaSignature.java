/*
 * Signs and verifies with RSA through a gz engine. initSign always builds a
 * "NoDigest/RSA/PKCS1Block01Pad" engine, while initVerify picks the engine string from digestType.
 * After either call, update feeds data to a() when signing and to c() when verifying, and sign()
 * or verify() finishes with n() or e(). The engine is assigned only by initSign, initVerify or the
 * private clone constructor, so one of the init methods must run first on a new instance.
 */
package com.zalmerix.c.d.signature;

import com.rsa.b.co;
import com.rsa.b.gz;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

public final class RsaSignature
	extends com.zalmerix.crypto.SignatureAlgorithm implements Cloneable
{

	private gz engine;
	private boolean signing;
    /**
     * In initVerify, 0 selects no digest, 1 MD5, 2 SHA1 and 3 MD2.
     */
    private int digestType = 0;

	public RsaSignature (){
		try {
			// The created object is not stored, and its exceptions are ignored.
			gz.a ("NoDigest/RSA/PKCS1Block01Pad", "Java");
		}
		catch (com.rsa.b.i e){}
		catch (com.rsa.b.e e){}
	}


	// the algorithm name selects the digest used on verification
	public RsaSignature (String algorithmName){
		try {
			gz.a ("NoDigest/RSA/PKCS1Block01Pad", "Java");
		}
		catch (com.rsa.b.i e){}
		catch (com.rsa.b.e e){}

		// The checks run in this order, so a name containing both "MD5" and "SHA" gets 1.
		// "SHA1withRSA" gives 2 and "MD2withRSA" gives 3, while a name containing none of them
		// stays at 0.
		if (algorithmName.indexOf("MD5") >= 0) {
		    digestType = 1;
		}
		else if (algorithmName.indexOf("SHA") >= 0) {
		    digestType = 2;
		}
		else if (algorithmName.indexOf("MD2") >= 0) {
		    digestType = 3;
		}
	}


	private RsaSignature (gz engine, boolean signing)
	{
		this.engine = engine;
		this.signing = signing;
	}


	public String getAlgorithm ()
	{
		return engine.d ();
	}


	public void initSign (PrivateKey privateKey, SecureRandom random)
	throws InvalidKeyException
	{
		try {
			// A key of any other class fails this cast, and the catch below turns the failure into
			// InvalidKeyException.
			com.zalmerix.c.d.keys.RsaPrivateKey rsaPrivateKey = (com.zalmerix.c.d.keys.RsaPrivateKey) privateKey;
			engine = gz.a ("NoDigest/RSA/PKCS1Block01Pad", "Java");
			engine.a (rsaPrivateKey.getEngineKey(), random);
			signing = true;
		}
		catch (Exception e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}


	public void initVerify (PublicKey publicKey)
	throws InvalidKeyException
	{
		try {
			com.zalmerix.c.d.keys.RsaPublicKeyImpl rsaPublicKeyImpl = (com.zalmerix.c.d.keys.RsaPublicKeyImpl) publicKey;
	
	        switch (digestType)
	        {
	        case 1:
	            engine = gz.a ("MD5/RSA/PKCS1Block01Pad", "Java");
	            break;
	
	        case 2:
	            engine = gz.a ("SHA1/RSA/PKCS1Block01Pad", "Java");
	            break;
	
	        case 3:
	            engine = gz.a ("MD2/RSA/PKCS1Block01Pad", "Java");
	            break;
	
	        default:
	            engine = gz.a ("NoDigest/RSA/PKCS1Block01Pad", "Java");
	        }
	
			// Verification passes a null random source.
			engine.a (rsaPublicKeyImpl.getEngineKey(), null);
			signing = false;
		}
		catch (Exception e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}


	/**
		Sign the contents of this SignatureAlgorithm.
	*/
	public byte[] sign ()
	throws SignatureException
	{
		try {
			return engine.n();
		}
		catch (Exception e){
			throw new SignatureException(e.getMessage());
		}
	}


	/**
		Verify the given signature against the data passed to update.
	*/
	public boolean verify (byte[] data)
	throws SignatureException
	{
		try {
			// The whole array is passed as the signature to check against the data already given
			// to update.
			return engine.e(data, 0, data.length);
		}
		catch (Exception e){
			throw new SignatureException(e.getMessage());
		}
	}


	public void update (byte b)
	throws SignatureException
	{
		update(new byte [] {b});
	}


	public void update (byte[] bytes)
	throws SignatureException
	{
		update(bytes, 0, bytes.length);
	}


	public void update (byte[] bytes, int start, int count)
	throws SignatureException
	{
		try{
			if (signing){
				engine.a(bytes, start, count);
			}
			else {
				engine.c(bytes, start, count);
			}
		}
		catch (Exception e)
		{
			throw new SignatureException(e.getMessage());
		}
	}


	public String toString()
	{
		return "";
	}


	public Object clone()
		throws CloneNotSupportedException
	{
		// digestType is not copied, so it is 0 in the clone, and a later initVerify on the clone
		// uses no digest.
		return new RsaSignature((gz) ((co)engine).clone(), signing);
	}

}
