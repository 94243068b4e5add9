/*
 * Passes data through unchanged. update and doFinal return the caller's own array, while
 * updateRange copies the requested slice into a new array. getBlockSize reports 1.
 */
package com.zalmerix.crypto.cipher;

import com.zalmerix.crypto.Cipher;

import java.security.Key;

/**
 * A cipher that performs no encryption.
 *
 */

public final class NullCipher extends Cipher {

    public int getBlockSize() {
		return 1;
    }
    
   	public void init(int opmode, Key key) {
        }

	public byte[] update(byte in[]) {
		return in;
	}

	public byte[] updateRange(byte in[], int offset, int length) {
		byte[] b = new byte[length];
		System.arraycopy(in, offset, b, 0, length);
		return b;
	}

	public byte[] doFinal(byte in[]) {
		return in;
    }
}
