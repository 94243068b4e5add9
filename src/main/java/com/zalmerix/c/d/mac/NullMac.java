/*
 * Implements MacAlgorithm as a no-op: every input is ignored, the MAC length is 0, and doFinal
 * returns an empty array.
 */
package com.zalmerix.c.d.mac;

import com.zalmerix.crypto.MacAlgorithm;

import java.security.Key;

public final class NullMac
	extends MacAlgorithm
{
	public final int getMacLength ()
	{
		return 0;
	}


	public final void init (Key key)
	{
	}


	public final void update (byte input)
	{
	}


	public final void update (byte[] data)
	{

	}


	public final void update (byte[] data, int offset, int count)
	{

	}


	public final void reset ()
	{
	}


	public final byte [] doFinal ()
	{
		return new byte [0];
	}


	public final Object clone ()
	{
		// The class has no fields, so returning this instance has the same effect as a copy.
		return this;
	}

}
