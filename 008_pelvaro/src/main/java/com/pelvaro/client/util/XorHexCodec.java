package com.pelvaro.client.util;

import java.applet.Applet;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import com.pelvaro.client.LocaleStrings;
import com.pelvaro.client.Platform;

/**
 * Encryption/decryption class for XOR-chained hex strings.
 */
 public class XorHexCodec
{

	private static final int NIBBLE_MAX = 0xF;
	private static byte[] hexValues = null;
	private static  byte[] hexDigits = {
											0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,
											0x61,0x62,0x63,0x64,0x65,0x66
										};

 	static
	{
 		hexValues = new byte[256];
        int i;
        for (i=0; i < 256; i++)
		{
			hexValues[i] = 0;
		}
        for (i=0; i < 0x10; i++)
        {
        	// Inverts hexDigits, so each digit byte maps back to its nibble. Every other byte maps
        	// to 0, so a stray character decodes as a zero nibble rather than failing.
        	hexValues[hexDigits[i]] = (byte) i; // mark correct values
        }
	}
	
	private XorHexCodec()
	{
		// This class shouldn't be instantiated
	}
	
	public static String encodeString(String stringChars)
	{
		if (stringChars == null)
		{
			return null;
		}
		else
		{
			// The result is the 4-digit length header, then the key byte and the chained bytes as
			// two digits each.
			byte[] hexBytes = obfuscateBytes(stringToBytes(stringChars));
			return bytesToString(hexBytes);
		}
	}

	public static byte[] obfuscateBytes(byte[] byteStr)
	{
		byte[] decryptKeyStream = {0}; // one-byte key prefix

		// The key is drawn first and chains byteStr in place, so the caller's array is changed.
		decryptKeyStream[0] = xorWithRandomKey(byteStr);
		return toHex(decryptKeyStream, decryptKeyStream.length, byteStr, byteStr.length);
	}	

	/**
	 * Breaks down the hex encoded string and xor decodes it.
	 * @param stringChars a hexadecimal encoded, XOR-chained string.
	 * @return the text-form equivalent of the input string.
	 */
	public static String decodeString(String stringChars)
	{
		if (stringChars == null)
		{
			return null;
		}
		else
		{
			byte[] hexBytes = deobfuscateBytes(stringToBytes(stringChars));
			return bytesToString(hexBytes);
		}
	}

	public static byte[] deobfuscateBytes(byte[] hexByte)
	{
		// We will allocate space for the output stream and the key itself
		byte[] bytesOut = new byte[41];
		// 41 bytes fit anything fromHex accepts, since at most 15 bytes pass its header check.
		int outLen = fromHex(hexByte, bytesOut);

		if (outLen == 0)
		{
			// A rejected or empty input returns an all-zero buffer, which decodeString turns into
			// an empty string.
			return bytesOut;
		}
		
		// peel off the first byte to use as the XOR key
		byte startingKey = bytesOut[0];
		
		// Shifting left drops the key byte. Reading bytesOut[i + 1] stays within the buffer
		// because outLen is at most 15.
		for (int i = 0; i < outLen; i++)
		{
			bytesOut[i] = bytesOut[i+1];
		}
		
		outLen--;
		// undo the xoring of the byte stream using the starting key
		bytesOut = xorUnchain(startingKey, bytesOut, outLen);
		// The zero marks the end for bytesToString, which stops at the first zero byte.
		bytesOut[outLen] = 0;
		return bytesOut;
	}

	/**
	 * OBFUSCATE
	 * Performs the traditional XOR chaining on a string by exclusive-ORing the 
	 * string with a key (starting value of startKey), and continues through the rest of the 
	 * string by XORing each character with the one previous.
	 * @param startKey the starting key for the exor string; 0 picks a random key
	 * @param workStr the work string to be operated on in place
	 * @return the starting key used, or 0 if workStr is empty.
	 */
	public static byte xorChain(byte startKey, byte[] workStr)
	{
		if (workStr.length == 0)
		{
			return (byte)0;
		}
		
		// 0 selects a random key. xorWithRandomKey never passes 0 back, so the recursion ends
		// after one call.
		if (startKey == 0)
		{
			return xorWithRandomKey(workStr);
		}

		if (workStr != null)
		{
			// Encoded byte i is plaintext i XORed with encoded byte i-1 and the key. The first
			// byte uses key | 0x43 instead.
			workStr[0] ^= (byte)(startKey |0x43);
		
			for (int c = 1; c < workStr.length; c++)
			{
				workStr[c] ^= (byte)(workStr[c-1] ^ startKey);
			}
		}
		else
		{
			return (byte)0;
		}
		return startKey;		
	}	

	public static byte xorWithRandomKey(byte[] bytes)
	{
		Random rnd = new Random();
		byte startKey = (byte) rnd.nextInt();

		// 0 means "pick a random key" to xorChain, so a random 0 is replaced by '*'.
		if (startKey == 0)
		{
			startKey = (byte) '*';
		}

		return xorChain(startKey, bytes);
	}

	/**
	 * DEOBFUSCATE
	 * Reverses the XOR chaining on a string, XORing a string with itself
	 * and the key in reverse.  (Does the opposite of xorChain)
	 * @see com.pelvaro.client.util.XorHexCodec#xorChain(byte, byte[])
	 * @param startKey the starting key for the exor string
	 * @param workStr the work string
	 * @param workStrLen the length of the String to operate on.
	 * @return the un-XORed string.
	 */
	public static byte[] xorUnchain(int startKey, byte[] workStr, int workStrLen)
	{
		if (workStrLen == 0)
		{
			return workStr;
		}

		// Runs from the end backward because each step needs byte c-2 still in encoded form.
		for (int c = workStrLen;  c > 1; c--)
		{
			workStr[c-1] ^= (byte)(workStr[c-2]^startKey);
		}
		if (workStrLen >= 1)
		{
			workStr[0] ^= (byte)(startKey|0x43);
		}

		return workStr;
	}


	/**
	 * Converts a buffer of bytes up to the first null byte into a Java
	 * string, using the Japanese or the Western Windows encoding.
	 * @param bs a buffer of bytes
	 * @return the character representation of the buffer
	 */
	private static String bytesToString(byte[] bs) 
	{
		// get the length the first time a null character occurs in the string
		int len = bs.length;
		int i;
		String returnBuffer = null;
		
		for (i = 0; i < len && bs[i] != 0; i++) 
		{
			// Essentially, move "i" until it reaches the first occurrence of
			// a null character (\0)
		}
		
		try 
		{
			LocaleStrings.resolveLocale((Applet) null);
			if(LocaleStrings.isJapanese())
			{
				returnBuffer = new String(bs, 0, i, Platform.getEncodingAlias("SJIS"));
			}
			else
			{
				returnBuffer = new String(bs, 0, i, Platform.getEncodingAlias("Cp1252"));
			}
		}
		catch (Exception e) 
		{
			// Any failure in locale resolution or encoding falls back to the platform default
			// charset.
			returnBuffer = new String(bs, 0, i);
		}
		return returnBuffer;
	}
	
	private static byte[] stringToBytes(String s) {

		byte[] bytes;
		try {
        	// Must choose the same encoding as bytesToString so text survives a round trip.
        	if (LocaleStrings.isJapanese()) {        		
        		bytes = s.getBytes(Platform.getEncodingAlias("SJIS"));
        	} else {
        		bytes = s.getBytes(Platform.getEncodingAlias("Cp1252"));
        	}
        } catch (UnsupportedEncodingException e) {
        	bytes = s.getBytes();
        }

		return bytes;
}

	/**
	 * Uses a specified array to transform binary data into textual format 
	 * digits, preceded by a 4-digit length header.
	 *
	 * @param src1 the first block of binary data
	 * @param len1 the number of bytes of src1 to encode
	 * @param src2 the second block of binary data
	 * @param len2 the number of bytes of src2 to encode
	 *
	 * @return encoded binary data encoded into text format
	 */
	private static byte[] toHex(byte[] src1, int len1, 
								byte[] src2, int len2)
	{
		// 257 bytes hold the 4-digit header, two digits per byte and a terminating zero. At most
		// 126 bytes fit (4 + 252 = 256), so encodeString handles up to 125 string bytes besides
		// the key. Larger input yields an empty array.
		byte[] dst = new byte[257]; // we need a terminating 0-character
		int  di=0;
		int lenx = len1 + len2;

		// check for buffer overflow 
		if (dst.length < 4 + lenx*2)
		{
			return new byte[0];
		}
		else if (hexDigits == null)
		{
			System.out.println("Err in BINASCII");
			System.exit(0);
		}

		// write header (ASCII hex number of bytes input)
		dst[di++] = hexDigits[(lenx>>12)&0xf];
        dst[di++] = hexDigits[(lenx>>8)&0xf];
        dst[di++] = hexDigits[(lenx>>4)&0xf];
        dst[di++] = hexDigits[lenx&0xf];
        
		// write contents into text data
        for (short index = 0; index < len1; index++)
        {
        	// & 0xf drops sign extension, so negative bytes still map to two digits.
        	dst[di++] = hexDigits[(src1[index]>>4)&0xf];
        	dst[di++] = hexDigits[src1[index]&0xf];
        }
		// write contents into text data
        for (short index = 0; index < len2; index++)
        {
        	dst[di++] = hexDigits[(src2[index]>>4)&0xf];
        	dst[di++] = hexDigits[src2[index]&0xf];
        }
        
        // write "nullterm"
        dst[di] = 0;
		return dst;
	}
	
	/**
	 * Converts the array of hex-encoded to binary.
	 * 
	 * @param hex the hex-encoded data with its 4-digit length header
	 * @param result the array receiving the binary data
	 * @return Number of bytes of valid data in the result array
	 */
	private static int fromHex(byte[] hex, byte[] result)
	{
		int i = 0;
		int pos = 0;
		int hexLen = hex.length;
		
		if (hexLen < 4)
		{
			return 0;
		}
		
		// The header counts the key and payload bytes together: a header of 4 means one key byte
		// and three payload bytes.
		int outLen = (hexValues[hex[pos++]] << 12)+(hexValues[hex[pos++]] << 8)+(hexValues[hex[pos++]] << 4)+hexValues[hex[pos++]];
	
		// check for total buffer overflow
		if (outLen > NIBBLE_MAX)
		{
			// Headers above NIBBLE_MAX (15) are rejected, so at most 15 decoded bytes are
			// returned.
			return 0; // invalid outlen
		}
		else
		{
			// Check for immediate buffer overflow
        	if (outLen > (hexLen - 4)/2) // 4 bytes for the encoded hex bytes to start.
        	{
        		// A header claiming more bytes than the digits that follow is rejected. Extra
        		// trailing digits are ignored.
        		return 0;
        	}
        	
        	// convert the hex chars to binary
        	while (i < outLen)
        	{
        		result[i] = (byte)(hexValues[hex[pos++]] << 4);
        		result[i] += hexValues[hex[pos++]];
        		i++;
        	}
        	return i;
		}
	}

	public static final byte[] xorChainEncrypt(byte buffer[], int length, int offset, byte key)
	{
		if (length == 0)
			return new byte[0];
		byte newbuf[] = new byte[length];
		// Separate from xorChain: byte i is XORed with plaintext byte i-1 and the key, with no
		// 0x43 step. last holds the previous plaintext; buffer is left unchanged.
		byte last = buffer[offset];
		newbuf[0] = (byte) (buffer[offset] ^ key);
		for (int i = offset + 1; i < length + offset; i++)
		{
			byte temp = buffer[i];
			newbuf[i - offset] = (byte) (buffer[i] ^ (last ^ key));
			last = temp;
		}
		return newbuf;
	}

	public static final byte[] xorChainDecrypt(byte buffer[], int length, int offset, byte key)
	{
		if (length == 0)
		{
			return new byte[0];
		}
		byte newbuf[] = new byte[length];
		newbuf[0] = (byte) (buffer[offset] ^ key);
		for (int i = offset + 1; i < length + offset; i++)
		{
			// Uses the previously decrypted byte, which equals the plaintext the encryptor used,
			// so the pair round-trips. The result is a new array of length bytes read from offset.
			newbuf[i-offset] = (byte) (buffer[i] ^ (newbuf[i-offset - 1] ^ key));
		}
		return newbuf;
	}
}
