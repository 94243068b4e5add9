/*
 * Adapts the Digest API to an engine object obtained from fw.a with the algorithm name and "Java".
 * Every update path ends in engine.a, and digest() takes the result of h() and then makes the same
 * g() call that the constructor and reset() make, so one instance can hash several messages in
 * turn. Engine exceptions of type f surface as IllegalStateException with the same message.
 */
package com.zalmerix.c.d.digest;

import com.zalmerix.crypto.Digest;
import com.rsa.b.co;
import com.rsa.b.fw;

public final class JsafeDigest
	extends Digest implements Cloneable
{
	private fw engine;
	private byte [] singleByte = new byte [1];

	public JsafeDigest (String algorithm)
	throws com.rsa.b.f, com.rsa.b.e, com.rsa.b.i
	{
		engine = fw.a(algorithm, "Java");
		engine.g();
	}


	private JsafeDigest (fw engine)
	{
		this.engine = engine;
	}


	public final int getDigestLength ()
	{
		return engine.e();
	}


	public final void update (byte input)
	{
		// The one-element buffer is reused on every call, so no array is allocated per byte.
		singleByte [0] = input;
		this.update (singleByte, 0, 1);
	}


	public final void update (byte[] bytes)
	{
		update(bytes, 0, bytes.length);
	}


	public final void update (byte[] bytes, int offset, int pause)
	{
		try{
			engine.a(bytes, offset, pause);
		}
		catch (com.rsa.b.f e){
			throw new IllegalStateException(e.getMessage());
		}
	}


	public final void reset ()
	{
		engine.g();
	}


	public final byte [] digest ()
	throws IllegalStateException
	{
		try {
			byte[] returned = engine.h();
			engine.g();
			return returned;
		}
		catch (com.rsa.b.f e){
			throw new IllegalStateException(e.getMessage());
		}
	}


	public final Object clone ()
	{
		try {
			// The engine is cast to co to reach its clone(), and the copy is wrapped through the
			// private constructor, which does not call g() as the public constructor does.
			return new JsafeDigest((fw) (((co)engine).clone()));
		}
		catch (CloneNotSupportedException e){
			throw new IllegalArgumentException("Cannot clone message digest");
		}
	}


	/**
		Returns the name of this instance.
	*/
	public String getAlgorithm()
	{
		return engine.d ();
	}


	public String toString()
	{
		return "";
	}
}
