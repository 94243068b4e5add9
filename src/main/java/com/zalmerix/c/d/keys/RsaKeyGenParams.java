/*
 * Carries the key size and public exponent for key generation, defaulting to 1024 and 0x10001
 * (65537); the two-argument constructor stores its values without checking them.
 */
package com.zalmerix.c.d.keys;

public class RsaKeyGenParams
{
	private int keySize = 1024;
	private int publicExponent = DEFAULT_PUBLIC_EXPONENT;
	public static final int DEFAULT_PUBLIC_EXPONENT = 0x10001;

	public RsaKeyGenParams()
	{
	}

	public RsaKeyGenParams(int keySize, int publicExponent)
	{
		this.keySize = keySize;
		this.publicExponent = publicExponent;
	}

	public int getKeySize()
	{
		return keySize;
	}

	public int getPublicExponent()
	{
		return publicExponent;
	}

}
