/*
 * Wraps a gb key object as a PrivateKey and decrypts password-protected PEM private keys.
 * decryptPem first reads the IV from the two PEM headers, then derives a 24-byte key from the
 * password and IV with chained MD5. It runs the data through a "3DES_EDE/CBC/PKCS5Padding" cipher
 * object and hands the plaintext to PrivateKeyInfo to build the key. The three string constants
 * are the markers parsePemHeaders searches for.
 */
package com.zalmerix.c.d.keys;

import com.zalmerix.crypto.Digest;
import com.rsa.b.gb;
import com.rsa.b.gl;
import com.rsa.b.hb;

import java.math.BigInteger;
import java.security.PrivateKey;

public class RsaPrivateKey
	implements PrivateKey
{
	private gb engineKey;

	public static final String PROC_TYPE_HEADER = "Proc-Type: 4,ENCRYPTED";
	public static final String DEK_INFO_HEADER = "DEK-Info: ";
	public static final String CIPHER_NAME = "DES-EDE3-CBC";

	public RsaPrivateKey (byte [] data)
	{
		try{
            // Failures of gb.a surface as IllegalStateException with the same message, so this
            // constructor declares no checked exception.
            engineKey = gb.a (data, 0, "Java");
		}
		catch (com.rsa.b.i i){
			throw new IllegalStateException(i.getMessage());
		}
	}


	public RsaPrivateKey (gb engineKey)
	{
		this.engineKey = engineKey;
	}


	public BigInteger getModulus ()
	{
		return null;
	}


	public BigInteger getPrivateExponent ()
	{
		return null;
	}


	public gb getEngineKey ()
	{
		return engineKey;
	}


	public String getAlgorithm ()
	{
		return "RSA";
	}


	public String getFormat()
	{
		return "PKCS8";
	}


	public byte [] getEncoded ()
	{
		try{
			// Only the first element of the returned array is used as the encoding.
			byte[][] returned = engineKey.a ("RSAPrivateKeyBER");
			return returned[0];
		}
		catch (com.rsa.b.i i){
			throw new IllegalStateException();
		}
	}

	public static PrivateKey decryptPem (String[] pemHeaders, byte[] data, char[] password)
		throws com.pelvaro.zalmerix.certificate.CertificateDecodeException, com.rsa.b.a
	{
		byte[] initializationVector = RsaPrivateKey.parsePemHeaders(pemHeaders);
		byte[] keyBytes = RsaPrivateKey.deriveKeyBytes(initializationVector,
								new String(password));
		byte[] plainText = null;
		hb jsafeCipher = hb.a("3DES_EDE/CBC/PKCS5Padding", "Java");
		gl keyBytesKey = jsafeCipher.k();
		// All 24 derived bytes are loaded into the key object before both the IV and the key are
		// passed to the cipher.
		keyBytesKey.a(keyBytes, 0, keyBytes.length);
		jsafeCipher.b(initializationVector, 0, initializationVector.length);
		jsafeCipher.b(keyBytesKey);
		byte[] intermediateResult = jsafeCipher.e(data, 0, data.length);
		byte[] finalResult = jsafeCipher.u();
		// The bytes from e() and u() are joined in that order, so the plaintext is the whole
		// output of both calls.
		plainText = new byte[intermediateResult.length + finalResult.length];
		System.arraycopy(intermediateResult, 0, plainText, 0, intermediateResult.length);
		System.arraycopy(finalResult, 0, plainText, intermediateResult.length, finalResult.length);
		PrivateKeyBytes privateKeyBytes = new PrivateKeyBytes(plainText);
		com.zalmerix.asn1.der.PrivateKeyInfo pk8 =
							new com.zalmerix.asn1.der.PrivateKeyInfo(privateKeyBytes);
		return pk8.toPrivateKey();
	}

	private static byte[] parsePemHeaders(String[] pemRequestHeaders)
		throws com.pelvaro.zalmerix.certificate.CertificateDecodeException
	{
		// Header 0 must contain the Proc-Type marker, and header 1 must contain the DEK-Info
		// marker and the cipher name; because the checks use indexOf, each marker may appear
		// anywhere within its line.
		if (pemRequestHeaders.length < 2)
			throw new com.pelvaro.zalmerix.certificate.CertificateDecodeException("Malformed PEM Header");

		if (pemRequestHeaders[0].indexOf(PROC_TYPE_HEADER) < 0)
			throw new com.pelvaro.zalmerix.certificate.CertificateDecodeException("Malformed PEM Header");

		// Parse out the DEK-Info header
		if (pemRequestHeaders[1].indexOf(DEK_INFO_HEADER) < 0)
			throw new com.pelvaro.zalmerix.certificate.CertificateDecodeException("Malformed PEM Header");

		// Make sure that we have support for the cipher requested
		if (pemRequestHeaders[1].indexOf(CIPHER_NAME) < 0) {
			throw new com.pelvaro.zalmerix.certificate.CertificateDecodeException("Unsupported PEM Encryption");
		}

		// Locate the initialization vector
		if (pemRequestHeaders[1].indexOf(",") < 0)
			throw new com.pelvaro.zalmerix.certificate.CertificateDecodeException("Unsupported PEM Encryption");
		// The IV text is whatever follows the last comma, uppercased and trimmed; for "DEK-Info:
		// DES-EDE3-CBC,0a1b" it is "0A1B".
		String ivHex = pemRequestHeaders[1].
						substring(pemRequestHeaders[1].lastIndexOf(",") + 1).toUpperCase().trim();
		if (ivHex.length() == 0)
			throw new com.pelvaro.zalmerix.certificate.CertificateDecodeException("Unsupported PEM Encryption");

		byte[] initializationVector = null;
		int nextIVByte = 0;
		// Two hex digits make one byte, rounding up: 4 digits give 2 bytes, and 3 digits also give
		// 2 bytes, with the last byte holding only a high nibble.
		initializationVector = new byte[((ivHex.length() + 1) >> 1)];
		while (true)
		{
			if (ivHex.length() == 0)
				break;
			String hexChars = "0123456789ABCDEF";
			if (hexChars.indexOf(ivHex.substring(0,1)) < 0)
				throw new com.pelvaro.zalmerix.certificate.CertificateDecodeException("Unsupported PEM Encryption");
			// Digits at even positions are multiplied by 16 and digits at odd positions by 1, then
			// ORed into byte nextIVByte >> 1; for "1F", '1' puts 0x10 into byte 0 and 'F' adds 15,
			// giving 0x1F.
			int bitShift = 16 - (15 *  (nextIVByte & 1));
			initializationVector[nextIVByte >> 1] |=
					(byte)((hexChars.indexOf(ivHex.substring(0,1))) * bitShift);

			ivHex = ivHex.substring(1);
			nextIVByte++;
		}
		return initializationVector;
	}


	public static byte[] deriveKeyBytes(byte[] iv, String password)
	{
		// static method to compute and return the
		// private key decoding digest


		byte[] passwordBytes = password.getBytes();
		// The key is 24 bytes, and each round yields one 16-byte MD5 value, so two rounds are
		// needed.
		byte[] result = new byte[24];
		int currentResultSize = 0;
		byte[] temps = null;
		int totalLoops = 1;
		int nextDigestByte = 0;

		while (currentResultSize < result.length)
		{
			Digest digest = null;
			try{
				digest = Digest.getInstance("MD5");
			 }
			 catch (Exception e){}
			// From the second round on, the previous digest is hashed before the password and IV.
			// Round one gives MD5(password, iv), whose 16 bytes fill result[0..15]; round two
			// gives MD5(round one, password, iv), whose first 8 bytes fill result[16..23].
			if (temps != null)
				digest.update(temps);
			digest.update(passwordBytes);
			digest.update(iv);
			temps = digest.digest();
			// With totalLoops fixed at 1, this rehashing loop does not run.
			for (int i = 1; i < totalLoops; i++)
			{
				try{
			    digest = Digest.getInstance("MD5");
			}
			catch (Exception e){}
				digest.update(temps);
				temps = digest.digest();
			}
			nextDigestByte = 0;
			while ((nextDigestByte < temps.length) && (currentResultSize < result.length))
			{
				result[currentResultSize++] = temps[nextDigestByte++];
			}
		}
		return result;
	}
}
