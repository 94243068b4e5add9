/*
 * Adapts the MacAlgorithm API to an engine made by ft.a with the algorithm name. init turns the
 * Key into a gl key object and passes it to engine.a, and updates go to engine.a with the data.
 * doFinal takes l(), then reset() runs j() and reapplies the key, so the next message uses the
 * same key. A clone shares the key object, and keyShared decides whether finalize may call j() on
 * it.
 */
package com.zalmerix.c.d.mac;

import com.zalmerix.crypto.MacAlgorithm;
import com.rsa.b.ft;
import com.rsa.b.gl;

import java.security.InvalidKeyException;
import java.security.Key;

public final class JsafeMac
extends MacAlgorithm implements Cloneable
{
	private ft engine;
	private byte [] singleByte = new byte [1];
	private gl key;
	/**
	 * This value is set by the caller at construction and is not read from the engine.
	 */
	private int macLength;
	private boolean keyShared;

	public JsafeMac (String algorithm, int macLength)
	throws com.rsa.b.e, com.rsa.b.f, com.rsa.b.i
	{
		engine = ft.a (algorithm, "Java");
		this.macLength = macLength;
	}


	private JsafeMac (ft engine)
	{
		this.engine = engine;
	}


	public final int getMacLength ()
	{
		return macLength;
	}


	public final void init (Key key)
	throws InvalidKeyException
	{
		try {
			// A gl key is used directly; any other Key has its encoded bytes loaded into a new gl
			// made for this MAC's algorithm name.
			if (key instanceof gl){
				this.key = (gl)key;
			}
			else
			{
				this.key = gl.a(getAlgorithm(), "Java");
				byte[] bytes = key.getEncoded();
				this.key.a(bytes, 0, bytes.length);
			}
			engine.a(this.key, null);
		}
		catch (com.rsa.b.d d){
			throw new InvalidKeyException(d.getMessage());
		}
		catch (com.rsa.b.f d){
			throw new InvalidKeyException(d.getMessage());
		}
		catch (com.rsa.b.i d){
			throw new InvalidKeyException(d.getMessage());
		}
	}


	public final void update (byte input)
	{
		singleByte [0] = input;
		this.update (singleByte, 0, 1);
	}


	public final void update (byte[] data)
	{
		update(data, 0, data.length);
	}


	public final void update (byte[] data, int offset, int count)
	{
		try {
			engine.a (data, offset, count);
		}
		catch (com.rsa.b.f e){
			throw new IllegalStateException(e.getMessage());
		}
	}


	public final void reset()
	{
		this.engine.j();
		try{
			// Errors while reapplying the key are ignored, and key must already be set by init.
			engine.a(key, null);
		}
		catch (com.rsa.b.d d){
		}
		catch (com.rsa.b.f f){
		}
	}

	public final byte [] doFinal ()
	throws IllegalStateException
	{
		try {
			byte[] returned = engine.l();
			reset ();
			return returned;
		}
		catch (com.rsa.b.f e){
			throw new IllegalStateException(e.getMessage());
		}
	}


	public final Object clone()
		throws CloneNotSupportedException
	{
		JsafeMac copy = new JsafeMac((com.rsa.b.ft) ((com.rsa.b.co) engine).clone());
		copy.key = key;
		copy.macLength = macLength;
		// Both the copy and this instance are marked as shared, so neither calls j() on the common
		// key in finalize.
		copy.keyShared = keyShared = true;
		return copy;
	}


	protected void finalize()
	throws Throwable
	{
		if (!keyShared)
			key.j();
	}

	/**
		Returns the name of this instance.
	*/
	public String getAlgorithm()
	{
		return engine.d ();
	}
}
