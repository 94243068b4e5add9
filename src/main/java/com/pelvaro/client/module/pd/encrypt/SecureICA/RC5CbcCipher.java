/*
 * Encrypts and decrypts separate chunks with an RC5 CBC transform that takes its round count from
 * the session key state. initCiphers builds one template per direction, or sets that direction's
 * bypass flag when its key array is null. Each encrypt or decrypt call clones the template and
 * sets up the clone with the stored parameters and the shared random source. Encrypt pads the
 * plaintext itself and decrypt strips that padding afterwards, while a bypassed direction copies
 * the bytes unpadded.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.b.co;
import com.rsa.b.gl;
import com.rsa.b.hb;

final class RC5CbcCipher {

	// Every data chunk is processed by a fresh clone of the initial,
	// uninitialised cipher state.

	private hb encryptor, decryptor;
	/**
	 * Parameter objects taken from each template and given the key bytes in initCiphers; they are
	 * reused for every clone made for that direction.
	 */
	private gl encryptParams, decryptParams;
	/**
	 * Set only when that direction's key array is null; encrypt or decrypt then copies data
	 * through without touching the cipher.
	 */
	private boolean encryptBypass, decryptBypass;

	/**
	 * Shared source whose generator is handed to every new encryptor and decryptor clone.
	 */
	private SecureRandomSource random;

	RC5CbcCipher(SessionKeyState p, SecureRandomSource rng) throws SecureIcaException {
		random = rng;
		initCiphers(p);
	}

	void initCiphers(SessionKeyState p) throws SecureIcaException {
		// The cipher runs without padding, so padding is added and removed
		// by hand below.
		String transform = "RC5-0x10-32-" + p.getEncryptRounds() + "/CBC/NoPad";
		try {
			// Create encryptor's initial state.
			byte[] key = p.getPrimaryKey();
			if (key == null) {
				encryptBypass = true;
			} else {
				hb e = hb.a(transform, "Java");
				encryptParams = e.k();
				encryptParams.a(key, 0, key.length);
				byte[] iv = p.getEncryptIv();
				e.b(iv, 0, iv.length);
				encryptor = e;
			}

			// Create decryptor's initial state.
			key = p.getPrimaryIv();
			if (key == null) {
				decryptBypass = true;
			} else {
				hb d = hb.a(transform, "Java");
				decryptParams = d.k();
				decryptParams.a(key, 0, key.length);
				byte[] iv = p.getDecryptIv();
				d.b(iv, 0, iv.length);
				decryptor = d;
			}

		} catch (com.rsa.b.a ex) {
			throw new SecureIcaException("Initialisation failed", ex);
		}
	}

	private hb newEncryptor() throws com.rsa.b.a, CloneNotSupportedException {
		// Cloning leaves the template untouched, so every chunk starts from the same state and no
		// CBC chaining carries over between chunks.
		hb e = (hb) ((co) encryptor).clone();
		e.a(encryptParams, random.getRandom());
		return e;
	}

	private hb newDecryptor() throws com.rsa.b.a, CloneNotSupportedException {
		hb d = (hb) ((co) decryptor).clone();
		d.b(decryptParams, random.getRandom());
		return d;
	}

	/**
	 * padLength bytes are left free at the start of the returned array, ahead of the ciphertext
	 * or, when bypassed, ahead of the copied data.
	 */
	byte[] encrypt(byte[] data, int offset, int count, int padLength) throws SecureIcaException {
		if (encryptBypass) {
			byte[] buf = new byte[padLength + count];
			System.arraycopy(data, offset, buf, padLength, count);
			return buf;
		}

		hb e = null;
		try {
			e = newEncryptor();

			byte[] buf = padPlaintext(data, offset, count);

			// With count 13 and padLength 4, the plaintext is padded to 16 bytes, the array is
			// sized by e.a(16) plus 4, and output starts at index 4.
			byte[] cipherText = new byte[e.a(buf.length) + padLength];
			int c = e.a(buf, 0, buf.length, cipherText, padLength);
			c += e.b(cipherText, c);
			e.j();

			return cipherText;

		} catch (com.rsa.b.a ex) {
			throw new SecureIcaException("Encryption failed", ex);
		} catch (CloneNotSupportedException ex) {
			throw new SecureIcaException("Encryption failed", ex);
		}
	}

	/**
	 * Returns a new array holding only the plaintext after the trailing pad bytes are removed; a
	 * bypassed decrypt returns an exact copy of the input range.
	 */
	byte[] decrypt(byte[] cipher, int offset, int count) throws SecureIcaException {
		if (decryptBypass) {
			byte[] plainText = new byte[count];
			System.arraycopy(cipher, offset, plainText, 0, count);
			return plainText;
		}

		hb d = null;
		try {
			d = newDecryptor();
			d.a(count);

			byte[] buf = new byte[d.a(count)];
			int c = d.b(cipher, offset, count, buf, 0);
			c += d.c(buf, c);
			d.j();

			return stripPadding(buf);

		} catch (com.rsa.b.a ex) {
			throw new SecureIcaException("Decryption failed", ex);
		} catch (CloneNotSupportedException ex) {
			throw new SecureIcaException("Decryption failed", ex);
		}
	}

	// Pads to a multiple of 8 bytes; the last byte holds the pad length.
	private byte[] padPlaintext(byte[] data, int offset, int count) {
		// For count 13: padLen is 8 - 5 = 3 and paddedLength is 21 & ~7 = 16; a count of 16 gives
		// a full extra block with padLen 8, so padLen is always 1 to 8.
		int padLen = 8 - ((count + 8) & 7);
		int paddedLength = (count + 8) & ~7;
		byte[] buf = new byte[paddedLength];
		System.arraycopy(data, offset, buf, 0, count);
		buf[paddedLength - 1] = (byte) padLen;
		return buf;
	}

	private byte[] stripPadding(byte[] plainText) throws SecureIcaException {
		// The mask reads the byte as 0 to 255; a value above 8 or longer than the buffer cannot
		// come from padPlaintext, so it is reported as a padding error.
		int padLen = plainText[plainText.length - 1] & 0xFF;
		if (padLen > plainText.length || padLen > 8) {
			throw new SecureIcaException("Cryptographic padding error", new IllegalArgumentException(padLen + " pad bytes"));
		}
		byte[] ptBuf = new byte[plainText.length - padLen];
		System.arraycopy(plainText, 0, ptBuf, 0, plainText.length - padLen);
		return ptBuf;
	}

}
