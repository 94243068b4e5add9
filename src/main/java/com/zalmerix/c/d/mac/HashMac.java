/*
 * Computes a keyed hash over a supplied Digest that must report MD5, SHA or SHA1. The key and an
 * inner pad are fed before the first data, and doFinal hashes the key, an outer pad and the inner
 * result. The first flag tracks whether that key prefix has been fed; doFinal and reset set it
 * again so the next message starts with the prefix.
 */
package com.zalmerix.c.d.mac;

import com.zalmerix.crypto.Digest;
import com.zalmerix.crypto.MacAlgorithm;
import com.zalmerix.crypto.PadConstants;

import java.security.Key;

public final class HashMac
	extends MacAlgorithm
    implements PadConstants
{
	private Digest digest;
	private byte[] key;
	private byte [] innerPad;
	private byte [] outerPad;
	private boolean first = true;

	public HashMac (Digest digest)
	{
		this.digest = digest;
	}


	public final int getMacLength ()
	{
		return digest.getDigestLength();
	}


	public final void init (Key key)
	{
		// The key bytes are kept and reused for every message until init is called again.
		this.key = key.getEncoded();
		digest.reset();
		String algorithm = digest.getAlgorithm();
		if (algorithm.equalsIgnoreCase("MD5")) {
			innerPad = PadConstants.MD5_INNER_PAD;
			outerPad = PadConstants.MD5_OUTER_PAD;
		}
		else if (algorithm.equalsIgnoreCase("SHA") ||
				algorithm.equalsIgnoreCase("SHA1")) {
			innerPad = PadConstants.SHA_INNER_PAD;
			outerPad = PadConstants.SHA_OUTER_PAD;
		}
		else {
			// Any other digest name is rejected here, so init must succeed before update or
			// doFinal can use the pads.
			throw new IllegalStateException( "Only SHA and MD5 allowed" );
		}
	}


	public final void update (byte input)
	{
		update (new byte [] {input});
	}


	public final void update (byte[] data, int offset, int count)
	{
		if (first){
		    digest.update (key);
		    digest.update (innerPad);
		    first = false;
		}
		digest.update (data, offset, count);
	}


	public final void update (byte[] bytes)
	{
		update (bytes, 0, bytes.length);
	}


	public final byte [] computeMac (byte [] data)
	{
		update(data);
		return doFinal ();
	}


	public final byte [] doFinal ()
	{
		first = true;
		// The inner digest must be taken before the key and outer pad are fed, because both passes
		// share the one Digest object.
		byte[] inner = digest.digest ();
		digest.update (key);
		digest.update (outerPad);
		return digest.digest (inner);
	}


	public final void reset ()
	{
		first = true;
		digest.reset();
	}
}
