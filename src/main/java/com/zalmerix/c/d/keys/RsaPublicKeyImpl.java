/*
 * Represents an RSA public key both as a gf key object and as modulus and exponent BigIntegers,
 * and each constructor fills both forms. From encoded bytes it parses with gf.a and reads the two
 * numbers back. From numbers it builds the encoding with encodePublicKeyDer and parses that. From
 * a gf object it reads the numbers through g(). encodePublicKeyDer and encodeInteger assemble the
 * encoding by hand, choosing a short, one-byte or two-byte length field from the size of each
 * part.
 */
package com.zalmerix.c.d.keys;

import com.zalmerix.c.d.publickey.RsaPublicKey;
import com.rsa.b.gf;

import java.math.BigInteger;

public class RsaPublicKeyImpl
	implements RsaPublicKey
{
	private gf engineKey;
	private BigInteger publicExponent;
	private BigInteger modulus;


	public RsaPublicKeyImpl (byte [] data)
	{
		parseKey (data);
		try{
			// Element 0 is the modulus and element 1 the exponent, and BigInteger(1, ...) reads
			// each as an unsigned magnitude. If a() throws i, both fields stay null while
			// engineKey is still set.
			byte[][] result = engineKey.a("RSAPublicKey");
			publicExponent = new BigInteger (1, result[1]);
			modulus = new BigInteger (1, result[0]);
		}
		catch (com.rsa.b.i i){
		}
	}


	public RsaPublicKeyImpl (BigInteger modulus, BigInteger publicExponent)
	{
		// The encoding built from the numbers must parse, or parseKey throws IllegalStateException
		// before the fields are set.
		parseKey (encodePublicKeyDer(modulus, publicExponent));
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}


	public RsaPublicKeyImpl (gf engineKey)
	{
		this.engineKey = engineKey;
		byte[][] result = engineKey.g();
		publicExponent = new BigInteger (1, result[1]);
		modulus = new BigInteger (1, result[0]);
	}


	public gf getEngineKey ()
	{
		return engineKey;
	}


	public BigInteger getModulus ()
	{
		return modulus;
	}


	public BigInteger getPublicExponent ()
	{
		return publicExponent;
	}


	public String getAlgorithm ()
	{
		return "RSA";
	}


	public String getFormat()
	{
		return "PKCS1";
	}


	public byte [] getEncoded ()
	{
		try{
			// Only the first element of the returned array is used as the encoding.
			byte[][] returned = engineKey.a ("RSAPublicKeyBER");
			return returned[0];
		}
		catch (com.rsa.b.i i){
			throw new IllegalStateException();
		}
	}


	private void parseKey(byte[] data)
	{
		try{
			// Parse failures become an unchecked IllegalStateException without the original
			// message.
			engineKey = gf.a(data, 0, "Java");
		}
		catch (com.rsa.b.i i){
			throw new IllegalStateException();
		}
	}


	public static byte[] encodePublicKeyDer(BigInteger modulus,
										BigInteger publicExponent)
	{
		byte[] modulusBytes = encodeInteger(modulus);
		byte[] exponentBytes = encodeInteger(publicExponent);
		byte[] publicKeyBytes = null;

		// Start from inside and go out.  First encode the public key as
		// a SEQUENCE made up of the two component INTEGER fields (modulus
		// and exponent)

		final byte[] longWrapper = { 0x30, (byte)0x82, 0x00, 0x00,
							0x30, 0x0D, 0x06, 0x09, 0x2A, (byte)0x86, 0x48,
							(byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00,
							0x03, (byte)0x82, 0x00, 0x00, 0x00 };
		final byte[] mediumWrapper = { 0x30, (byte)0x81, 0x00, 0x30, 0x0D,
							0x06, 0x09, 0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7,
							0x0D, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03, (byte)0x81, 0x00, 0x00 };
		final byte[] smallWrapper = { 0x30, 0x00, 0x30, 0x0D, 0x06, 0x09, 0x2A,
							(byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D,
							0x01, 0x01, 0x01, 0x05, 0x00, 0x03, 0x00, 0x00 };

		// The SEQUENCE length counts both INTEGER encodings. Below 0x80 it fits in one byte, up to
		// 0xFF it follows 0x81, and larger values use 0x82 plus two bytes. For a 1024-bit modulus
		// (132 bytes encoded) and exponent 65537 (5 bytes), the total is 137, so the 0x81 form
		// gives 140 bytes.
		int totalComponentSize = modulusBytes.length + exponentBytes.length;
		if (totalComponentSize >= 0x80)
		{
			if (totalComponentSize >= 0x100)
			{
				// we are talking multibyte size
				// in this case we have 4 byte header
				publicKeyBytes = new byte[totalComponentSize + 4];
				publicKeyBytes[0] = (byte)0x30;
				publicKeyBytes[1] = (byte)0x82;
				publicKeyBytes[2] = (byte)(totalComponentSize >> 8);
				publicKeyBytes[3] = (byte)totalComponentSize;
				System.arraycopy(modulusBytes, 0, publicKeyBytes, 4, modulusBytes.length);
				System.arraycopy(exponentBytes, 0, publicKeyBytes, 4 +modulusBytes.length,
									exponentBytes.length);
			}
			else
			{
				// single byte size for total itself
				publicKeyBytes = new byte[totalComponentSize + 3];
				publicKeyBytes[0] = (byte)0x30;
				publicKeyBytes[1] = (byte)0x81;
				publicKeyBytes[2] = (byte)totalComponentSize;
				System.arraycopy(modulusBytes, 0, publicKeyBytes, 3,
									modulusBytes.length);
				System.arraycopy(exponentBytes, 0, publicKeyBytes, 3 + modulusBytes.length,
									exponentBytes.length);
			}
		}
		else
		{
			publicKeyBytes = new byte[totalComponentSize + 2];
			publicKeyBytes[0] = (byte)0x30;
			publicKeyBytes[1] = (byte)totalComponentSize;
			System.arraycopy(modulusBytes, 0, publicKeyBytes, 2,
									modulusBytes.length);
			System.arraycopy(exponentBytes, 0, publicKeyBytes, 2 + modulusBytes.length,
									exponentBytes.length);
		}

		// Till we get here, we have the SEQUENCE of the public key generated
		// Lets add the BIT STRING wrapper

		totalComponentSize = publicKeyBytes.length;
		byte[] tempHolder = null;
		// The wrapper is chosen from the size of the SEQUENCE just built; the three wrappers are
		// 24, 22 or 20 bytes long for the two-byte, one-byte and short length forms.
		if (totalComponentSize  >= 0x80)
		{
			// multi byte size coming up

			if (totalComponentSize >= 0x100)
			{
				// 4 byte header is in here

				tempHolder = new byte[longWrapper.length + publicKeyBytes.length];
				System.arraycopy(longWrapper, 0, tempHolder, 0, longWrapper.length);
				// The outer length counts the 20 wrapper bytes after this 4-byte header plus the
				// payload. The inner length at indexes 21 and 22 counts the payload plus the byte
				// at index 23.
				tempHolder[2] = (byte)((totalComponentSize+20) >> 8);
				tempHolder[3] = (byte)(totalComponentSize+20);
				tempHolder[21] = (byte)((totalComponentSize+1) >> 8);
				tempHolder[22] = (byte)(totalComponentSize+1);
				System.arraycopy(publicKeyBytes, 0, tempHolder, longWrapper.length,
									publicKeyBytes.length);
			}
			else
			{
				// 3 byte header is in here
				tempHolder = new byte[mediumWrapper.length + publicKeyBytes.length];
				System.arraycopy(mediumWrapper, 0, tempHolder, 0, mediumWrapper.length);
				// Continuing the 1024-bit example, 140 payload bytes give an outer length of 159
				// (19 wrapper bytes after the header plus 140). The inner length at index 20 is
				// 141, and the result is 162 bytes.
				tempHolder[2] = (byte)(totalComponentSize +19);
				tempHolder[20] = (byte)(totalComponentSize + 1);
				System.arraycopy(publicKeyBytes, 0, tempHolder, mediumWrapper.length,
									publicKeyBytes.length);
			}
		}
		else
		{
			// 2 byte header is in here;
			tempHolder = new byte[smallWrapper.length + publicKeyBytes.length];
			System.arraycopy(smallWrapper, 0, tempHolder, 0, smallWrapper.length);
			// Here the outer length counts the 18 wrapper bytes after the 2-byte header, and the
			// inner length at index 18 counts the payload plus the byte at index 19.
			tempHolder[1] = (byte)(totalComponentSize + 18);
			tempHolder[18] = (byte)(totalComponentSize + 1);
			System.arraycopy(publicKeyBytes, 0, tempHolder, smallWrapper.length,
							publicKeyBytes.length);
		}

		return tempHolder;
	}


	protected static byte[] encodeInteger(BigInteger value)
	{
		// toByteArray gives the minimal two's-complement form; for example, 65537 yields {0x01,
		// 0x00, 0x01}, which is emitted as {0x02, 0x03, 0x01, 0x00, 0x01}.
		byte[] valueBytes = value.toByteArray();
		byte[] returnBytes = null;
		boolean haveToAddZero = false;

		// A leading byte with its top bit set gets an extra 0x00 in front, and every length field
		// below counts that byte.
		if ((valueBytes[0] & 0x80) != 0)
		{
			// it is going to look like a negative value
			haveToAddZero = true;
		}

		if (valueBytes.length >= 0x80)
		{
			// multi byte which can be one byte or
			// two byte
			if (valueBytes.length >= 0x100)
			{
				// two byte
				returnBytes = new byte[valueBytes.length + (haveToAddZero ? 5 : 4)];
				returnBytes[0] = (byte)0x02;
				returnBytes[1] = (byte)0x82;
				returnBytes[2] = (byte)((valueBytes.length + (haveToAddZero?1:0)) >> 8);
				returnBytes[3] = (byte)(valueBytes.length + (haveToAddZero?1:0));
				if (haveToAddZero)
				{
					returnBytes[4] = 0x00;
					System.arraycopy(valueBytes, 0, returnBytes, 5, valueBytes.length);
				}
				else
				{
					System.arraycopy(valueBytes, 0, returnBytes, 4, valueBytes.length);
				}
			}
			else
			{
				// one byte
				returnBytes = new byte[valueBytes.length + (haveToAddZero ? 4 : 3)];
				returnBytes[0] = 0x02;
				returnBytes[1] = (byte)0x81;
				returnBytes[2] = (byte)(valueBytes.length + (haveToAddZero?1:0));
				if (haveToAddZero)
				{
					returnBytes[3] = 0x00;
					System.arraycopy(valueBytes, 0, returnBytes, 4, valueBytes.length);
				}
				else
				{
					System.arraycopy(valueBytes, 0, returnBytes, 3, valueBytes.length);
				}
			}
		}
		else
		{
			returnBytes = new byte[valueBytes.length + (haveToAddZero ? 3 : 2)];
			returnBytes[0] = 0x02;
			returnBytes[1] = (byte)(valueBytes.length + (haveToAddZero ? 1 : 0));
			if (haveToAddZero)
			{
				// The 0x00 at index 2 comes from the array's zero initialization, so only the
				// value is copied after it.
				System.arraycopy(valueBytes, 0, returnBytes, 3, valueBytes.length);
			}
			else
			{
				System.arraycopy(valueBytes, 0, returnBytes, 2, valueBytes.length);
			}
		}

		return returnBytes;
	}
}
