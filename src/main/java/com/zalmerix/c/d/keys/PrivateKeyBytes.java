/*
 * Holds already-encoded private key bytes, keeping the caller's array itself, and reports a fixed
 * "RSA" algorithm and "DER" format whatever the content.
 */
package com.zalmerix.c.d.keys;

import java.security.PrivateKey;

class PrivateKeyBytes
	implements PrivateKey
{
	private byte[] encoded;

	static long serialVersionUID = 12345L;
	public PrivateKeyBytes(byte[] inputBytes)
	{
		encoded = inputBytes;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return "DER";
	}

	public byte[] getEncoded()
	{
		return encoded;
	}
}
