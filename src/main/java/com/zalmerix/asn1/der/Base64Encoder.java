/*
 * Instance wrapper that hands bytes to the static Base64.encode.
 */
package com.zalmerix.asn1.der;

public class Base64Encoder {
	
	public Base64Encoder() {
	}

	public String encode(byte buf[]) {
		return Base64.encode(buf);
	}
}
