package com.zalmerix.asn1.der;

public class Base64 {
	
	public static String encode(byte buf[]) {
	    StringBuffer sb = new StringBuffer();
		// Each group of 3 input bytes becomes 4 characters, and a short last group is padded with
		// '='.
		for (int i = 0; i < buf.length; i += 3) {
			sb.append(encodeBlock(buf, i));
		}
		return sb.toString();
	}

	protected static char[] encodeBlock(byte buf[], int pos) {
		// first step is to get all the bytes, converted to unsigned integers,
		// into a 24 bit string in 'out'
		int out = 0;
		// The number of extra bytes in this group, from 0 to 2; a result of 0 means one input
		// byte, which gets two '=' characters.
		int bytes = Math.min(buf.length - pos - 1, 2);

		// most significant byte first
		for (int i = 0; i <= bytes; i++) {
			int byt = buf[pos + i];
			// first convert to unsigned
			byt = byt < 0 ? (byt + 256) : byt;
			// shift the byte into position, increasing significance as we
			// increase i
			byt = byt << (2 - i) * 8;
			out += byt;
		}

		// now we have 3 bytes in 'out', or 4 characters of base64
		// just grab each 6 bits
		char c[] = new char[4];
		for (int i = 0; i < 4; i++) {
			int mask = 0x3f << ((3 - i) * 6);
			c[i] = toBase64Char((out & mask) >>> ((3 - i) * 6));
		}

		//adjust the last two characters for padding
		if (bytes < 1) {
			c[2] = '=';
		}

		if (bytes < 2) {
			c[3] = '=';
		}

		return c;
	}

	protected static char toBase64Char(int i) {
		if (i >= 0 && i <= 25) {
			return (char) (65 + i);
		} else if (i >= 26 && i <= 51) {
			return (char) (97 + (i - 26));
		} else if (i >= 52 && i <= 61) {
			return (char) (48 + (i - 52));
		} else if (i == 62) {
			return '+';
		} else if (i == 63) {
			return '/';
		} else {
			return '?';
		}
	}

	public static byte[] decode(String in) {
		//quick preliminary work to make the out parameter
		int padding = 0;
		// Counts the trailing '=' characters; the input must be a whole number of 4-character
		// groups with no line breaks or spaces.
		for (int i = in.length() - 1; in.charAt(i) == '='; i--) {
			padding++;
		}

		// For example, "TWE=" gives 24 bits less 1 pad, which is 3 - 1 = 2 bytes.
		byte[] out = new byte[(in.length() * 6 / 8) - padding];

		//loop through 4 characters at a time
		int outpos = 0;
		for (int i = 0; i < in.length(); i += 4) {
			int val = fromBase64Char(in.charAt(i)) << 18;
			val += fromBase64Char(in.charAt(i + 1)) << 12;
			val += fromBase64Char(in.charAt(i + 2)) << 6;
			val += fromBase64Char(in.charAt(i + 3));

			//now push these 24 bits into the output array
			for (int j = 0; j < 3 && outpos + j < out.length; j++) {
				out[outpos + j] = (byte) ((val >> (8 * (2 - j))) & 0xFF);
			}

			outpos += 3;
		}

		return out;
	}

	protected static int fromBase64Char(char c) {
		if (c >= 'A' && c <= 'Z') {
			return c - 65;
		}

		if (c >= 'a' && c <= 'z') {
			return c - 97 + 26;
		}

		if (c >= '0' && c <= '9') {
			return c - 48 + 52;
		}

		if (c == '+') {
			return 62;
		}

		if (c == '/') {
			return 63;
		}

		if (c == '=') {
			return 0;
		}

		// An invalid character gives -1, which is added in unchecked and corrupts the decoded
		// group.
		return -1;
	}
}
