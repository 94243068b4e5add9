/*
 * Holds one "MD5Random" generator that is created, set up and run through 2000 bytes of output
 * before use, and hands it to the RC5 cipher clones through getRandom.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.b.hk;

import java.security.NoSuchAlgorithmException;

final class SecureRandomSource {
	hk random;
	
	SecureRandomSource() throws SecureIcaException {
		try {
			random = (hk) hk.getInstance("MD5Random", "Java");

			random.h();

			// Throw away the first output of the generator, then clear
			// the scratch buffer.
			int mark = 2000;
			int block = 100;
			// With these values the generator is called 20 times on a 100-byte buffer.
			int iter = mark / block;
			byte[] buf = new byte[block];
			for (int i = 0; i < iter; i++)
				random.nextBytes(buf);
			for (int i = 0; i < buf.length; i++)
				buf[i] = 0;
			
		} catch (NoSuchAlgorithmException ex) {
			throw new SecureIcaException("Failed to create JSAFE_SecureRandom", ex);
		}
	}

	hk getRandom() { return random; }
	
}
