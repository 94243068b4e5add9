/*
 * Instance wrapper that hands Base64 text to the static Base64.decode.
 */
package com.zalmerix.asn1.der;

public class Base64Decoder {

	public Base64Decoder() {
	}

	public byte[] decode(String s) {
		return Base64.decode(s);
	}
}
