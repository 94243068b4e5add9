/*
 * Turns short strings into hex-digit text and back: a random one-byte key scrambles the bytes with
 * a chaining XOR, the key is put in front, and the whole is written after a four-digit hex length
 * header. Decoding reads the header through hexValues, takes the first byte as key and undoes the
 * chain from the end. encryptChain and decryptChain are a separate pair that leave their input
 * untouched and apply the plain key to the first byte.
 */
package com.pelvaro.client;

import java.util.Random;

public class HexXorCodec {
	private static final int maxBlocks = 15;
	private static byte hexValues[] = null;
	private static byte hexChars[] = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
				97, 98, 99, 100, 101, 102 };

	private HexXorCodec() {
	}

	public static String encodeString(String plainText) {
		if (plainText == null) {
			return null;
		}
		byte input[] = stringToBytes(plainText);
		// The scrambled bytes overwrite input in place before hex encoding.
		byte rawData[] = encodeScrambled(input);
		return bytesToString(rawData);
	}

	// The XOR key is stored as the first encoded byte, ahead of the scrambled data.
	public static byte[] encodeScrambled(byte input[]) {
		byte encodedKey[] = new byte[1];
		encodedKey[0] = xorEncryptRandom(input);
		return hexEncodeBlock(encodedKey, 1, input, input.length);
	}

	public static String decodeString(String obfuscatedText) {
		if (obfuscatedText == null) {
			return null;
		}
		byte input[] = stringToBytes(obfuscatedText);
		byte plainText[] = decodeScrambled(input);
		return bytesToString(plainText);
	}

	public static byte[] decodeScrambled(byte input[]) {
		byte allocated[] = new byte[41];
		int decodelen = hexDecodeBlock(input, allocated);
		byte ans[] = allocated;
		if (decodelen != 0) {
			// The first decoded byte is the key; the rest shift down one place before
			// unscrambling.
			byte key = allocated[0];
			for (int i = 0; i < decodelen; i++) {
				allocated[i] = allocated[i + 1];
			}
			decodelen--;
			ans = xorDecrypt(key, allocated, decodelen);
		}
		ans[decodelen] = 0;
		return ans;
	}

	public static byte xorEncrypt(byte xorKey, byte inToBeXorEncrypt[]) {
		if (inToBeXorEncrypt.length == 0) {
			return 0;
		}
		if (xorKey == 0) {
			return xorEncryptRandom(inToBeXorEncrypt);
		}
		if (inToBeXorEncrypt == null) {
			return 0;
		}
		// Example: key 5 and bytes {10, 20}: 10 XOR (5|67 = 71) gives 77, then 20 XOR (77 XOR 5 =
		// 72) gives 92, so each byte mixes in its already-scrambled predecessor.
		inToBeXorEncrypt[0] ^= (xorKey | 67);
		for (int i = 1; i < inToBeXorEncrypt.length; i++) {
			inToBeXorEncrypt[i] ^= (inToBeXorEncrypt[i - 1] ^ xorKey);
		}
		return xorKey;
	}

	public static byte xorEncryptRandom(byte inToBeXorEncrypt[]) {
		Random rand = new Random();
		byte xorKey = (byte) rand.nextInt();
		if (xorKey == 0) {
			xorKey = 42;
		}
		return xorEncrypt(xorKey, inToBeXorEncrypt);
	}

	public static byte[] xorDecrypt(int xorKey, byte inToBeXorDecrypt[],
		int decryptLen) {
		if (decryptLen == 0) {
			return inToBeXorDecrypt;
		}
		// Running from the end keeps each predecessor scrambled while it is used: {77, 92} with
		// key 5 gives 92 XOR 72 = 20, then 77 XOR 71 = 10.
		for (int i = decryptLen; i > 1; i--) {
			inToBeXorDecrypt[i - 1] ^= (inToBeXorDecrypt[i - 2] ^ xorKey);
		}
		if (decryptLen >= 1) {
			inToBeXorDecrypt[0] ^= (xorKey | 67);
		}
		return inToBeXorDecrypt;
	}

	// Writes a four-digit hex length header followed by both arrays as hex digits.
	private static byte[] hexEncodeBlock(byte keyObfuscated[], int keyLen,
		byte paramObfuscated[], int paramLen) {
		byte ans[] = new byte[257];
		short k = 0;
		// Shift binds looser than addition, so the header spells the combined length; 1 key byte
		// plus 5 data bytes gives digits for 6.
		ans[k++] = hexChars[keyLen + paramLen >> 12 & 0xf];
		ans[k++] = hexChars[keyLen + paramLen >> 8 & 0xf];
		ans[k++] = hexChars[keyLen + paramLen >> 4 & 0xf];
		ans[k++] = hexChars[keyLen + paramLen & 0xf];
		// With 257 bytes, at most 126 combined bytes fit: 4 + 2 * 126 = 256 leaves room for the
		// closing zero.
		if (4 + (keyLen + paramLen) * 2 > ans.length) {
			return new byte[0];
		}
		if (hexChars == null) {
			System.out.println("Err in BINASCII");
			System.exit(0);
		}
		for (short i = 0; i < keyLen; i++) {
			ans[k++] = hexChars[keyObfuscated[i] >> 4 & 0xf];
			ans[k++] = hexChars[keyObfuscated[i] & 0xf];
		}

		for (short i = 0; i < paramLen; i++) {
			ans[k++] = hexChars[paramObfuscated[i] >> 4 & 0xf];
			ans[k++] = hexChars[paramObfuscated[i] & 0xf];
		}

		ans[k] = 0;
		return ans;
	}

	private static int hexDecodeBlock(byte inb[], byte output8[]) {
		int len = inb.length;
		int j = 0;
		if (len < 4) {
			return 0;
		}
		// hexValues maps each entry of hexChars to its digit value and every other byte to 0.
		int hexadecNum = hexValues[inb[j++]] << 12;
		hexadecNum += hexValues[inb[j++]] << 8;
		hexadecNum += hexValues[inb[j++]] << 4;
		hexadecNum += hexValues[inb[j++]];
		if (hexadecNum > 15) {
			return 0;
		}
		// The length counts key plus data and needs two digits per byte after the header.
		if (hexadecNum > (len - 4) / 2) {
			return 0;
		}
		for (int i = 0; i < hexadecNum; i++) {
			output8[i] = (byte) (hexValues[inb[j++]] << 4);
			output8[i] += hexValues[inb[j++]];
		}
		return hexadecNum;
	}

	// Reads up to the first zero byte.
	private static String bytesToString(byte input[]) {
		int length = input.length;
		int inputLength;
		// No entry of hexChars is zero, so this stops at the closing zero written by
		// hexEncodeBlock.
		for (inputLength = 0; inputLength < length && input[inputLength] != 0; inputLength++) {
		}
		return new String(input, 0, inputLength);
	}

	private static byte[] stringToBytes(String input) {
		int len = input.length();
		char str[] = input.toCharArray();
		byte buf[] = new byte[len];
		for (int i = 0; i < len; i++) {
			buf[i] = (byte) str[i];
		}

		return buf;
	}

	static {
		hexValues = null;
		hexValues = new byte[256];
		for (int i = 0; i < 256; i++) {
			hexValues[i] = 0;
		}
		for (int i = 0; i < 16; i++) {
			hexValues[hexChars[i]] = (byte) i;
		}
	}

	public static final byte[] decryptChain(byte a[], int nBytes,
		int offset, byte xorKey) {
		if (nBytes == 0) {
			return new byte[0];
		}
		byte buff[] = new byte[nBytes];
		int tmp = a[offset];
		// tmp holds the previous input byte because the chain runs on the input: key 5 turns {15,
		// 30} into 15 XOR 5 = 10 and 30 XOR (15 XOR 5) = 20.
		buff[0] = (byte) (a[offset] ^ xorKey);
		for (int i = offset + 1; i < nBytes + offset; i++) {
			int old = a[i];
			buff[i - offset] = (byte) (a[i] ^ (tmp ^ xorKey));
			tmp = old;
		}

		return buff;
	}

	public static final byte[] encryptChain(byte a[], int nBytes,
		int offset, byte xorKey) {
		if (nBytes == 0) {
			return new byte[0];
		}
		byte buff[] = new byte[nBytes];
		buff[0] = (byte) (a[offset] ^ xorKey);
		for (int i = offset + 1; i < nBytes + offset; i++) {
			// Chains on the previous output byte, so {10, 20} with key 5 becomes {15, 30}, which
			// decryptChain restores.
			buff[i - offset] = (byte) (a[i] ^ (buff[i - offset - 1] ^ xorKey));
		}

		return buff;
	}
}
