/*
 * Extends PublicKey with access to the RSA modulus and public exponent.
 */
package com.zalmerix.c.d.publickey;

import java.math.BigInteger;
import java.security.PublicKey;

public interface RsaPublicKey extends PublicKey {
	public BigInteger getModulus ();
	public BigInteger getPublicExponent();

}
