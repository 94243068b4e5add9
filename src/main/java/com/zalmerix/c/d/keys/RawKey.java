/*
 * Wraps a byte array and an algorithm name as a Key whose format is always "NONE"; the
 * one-argument constructor also sets the algorithm to "NONE".
 */
package com.zalmerix.c.d.keys;

import java.security.Key;

public class RawKey implements Key
{
	/**
	 * Because the field is transient, the bytes are not serialized, and a deserialized RawKey
	 * returns null from getEncoded.
	 */
	private transient byte[] encoded;
	private String algorithm;

	public RawKey (byte[] encoded)
	{
		this (encoded, "NONE");
	}


	public RawKey (byte[] encoded, String algorithm)
	{
		this.encoded = encoded;
		this.algorithm = algorithm;
	}


	public String getAlgorithm()
	{
		return algorithm;
	}


	public byte[] getEncoded()
	{
		return encoded;
	}


	public String getFormat()
	{
		return "NONE";
	}
}
