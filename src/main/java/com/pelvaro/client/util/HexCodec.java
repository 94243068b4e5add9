package com.pelvaro.client.util;

import com.pelvaro.client.PlatformInfo;
import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * Encodes and decodes short strings as XOR-scrambled hex data,
 * prefixed with the hex-encoded data length.
 */

public class HexCodec {
	// This class is utilities-only
    private HexCodec() {
    }

	private final static int NIBBLE_MASK = 0xF;

	/* Maps hex digit characters back to their values; filled in below */
 	static private byte[] decodetbl = null;

	/**
	 * Index i holds the character byte for digit value i. decodetbl below inverts this table.
	 */
	static private byte[] HEX_DIGITS = {
	  0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x61,0x62,0x63,0x64,0x65,0x66,
	};

	static {
		// Bytes that are not in HEX_DIGITS decode to 0, not to an error.
		decodetbl = new byte[256];
		for (int i = 0; i < 256; i++) {
			decodetbl[i] = 0;
		}
		for (int i = 0; i < 16; i++) {
			decodetbl[HEX_DIGITS[i]] = (byte) i;
		}
	}

    /**
     * Encode a String: scramble it with a random key and hex encode it.
     * @param str the string to encode
     * @return encoded string
     */
	public static String encodeString(String str) {
		if (str == null) {
			return null;
		}
    	// Each call scrambles with a fresh random key, so the same text can encode differently
    	// each time.
    	byte[] decoded = stringToBytes(str);
    	byte[] encoded = encodeBytes(decoded);
    	String ret = bytesToString(encoded);
    	return ret;
	}
	
    /**
     * Encode a byte array: scramble it with a random key and hex encode
     * the key followed by the scrambled data.
     * @param decoded the byte array to encode
     * @return encoded byte array
     */
    public static byte[] encodeBytes(byte[] decoded) {
		/* Do the actual encoding. Scramble entropy, store it for later use. */
		byte entropy[] = new byte[1];
		// The key is encoded first so that decodeBytes reads it back as the first decoded byte.
		entropy[0] = xorWithRandomKey(decoded);
		// For a 3-byte input the total length is 4. The output is 4 length digits plus 8 data
		// digits, 12 characters in all, then a 0 terminator.
		byte[] encoded = hexEncode(entropy, entropy.length, decoded, decoded.length);

		return encoded;
    }

	/**
	 * Decode a string that has been encoded using {@link #encodeString(String)}.
	 * @param str the encoded string
	 * @return the decoded string
	 */
	public static String decodeString(String str) {
		if (str == null) {
			return null;
		}
    	byte[] encoded = stringToBytes(str);
    	byte[] decoded = decodeBytes(encoded);
    	String ret = bytesToString(decoded);
    	return ret;		
	}
	
	/**
	 * Decode a byte array that has been encoded using {@link #encodeBytes(byte[])}.
	 * @param encoded the encoded byte array
	 * @return the decoded byte array
	 */
	public static byte[] decodeBytes(byte[] encoded) {
		// hexDecode writes at most 15 bytes here, so the terminator written below stays inside the
		// buffer.
		byte[] decoded = new byte[41];

		/* Do the actual decoding. Retrieve entropy, unscramble text. */
		int length = hexDecode(encoded, decoded);
		// Zero means empty or rejected input. The result then starts with the 0 terminator.
		if (length != 0) {
			byte entropy = decoded[0];
			// Shifts the payload down one place to drop the key byte.
			for (int i = 0; i < length; i++) {
				decoded[i] = decoded[i+1];
			}
			length--;
			decoded = unchainXor(entropy, decoded, length);
		}

		/* Terminate the string */
    	decoded[length] = 0x00;

		return decoded;
	}

	/**
	 * Scramble a byte array in place with a chained XOR.
	 * @param key the key used to xor the array with; zero selects a random key
	 * @param block the byte array to prepare
	 * @return the key used, or zero for an empty or null block
	 */
	public static byte xorWithKey(byte key, byte[] block) {
		/* Nothing to do for an empty block */
		if (block.length == 0)
			return 0x00;

		/* Select key value */
		if (key == 0x00) {
			// xorWithRandomKey never passes zero back in, so this recursion stops after one level.
			return xorWithRandomKey(block);
		}

		if (block == null) {
			return 0x00;
		}

		/* Do the XOR */
		block[0] ^= (byte)(key | 0x43);
		// The first mask, key | 0x43, is non-zero for any key. Each later byte is XORed with the
		// already scrambled previous byte and the key. Example: key 0x01 and {0x10,0x20} give
		// 0x10^0x43=0x53, then 0x20^(0x53^0x01)=0x72.
		for (int i = 1; i < block.length; i++) {
			block[i] ^= (byte)(block[i-1] ^ key);
		}
		return key;
	}
	
	/**
	 * Scramble a byte array using a random non-zero key.
	 * @param block the byte array to prepare
	 */
	public static byte xorWithRandomKey(byte[] block) {
		Random RNG = new Random();
		byte key = (byte)RNG.nextInt();
		// Only the low 8 bits of nextInt are kept. Zero is replaced because xorWithKey treats a
		// zero key as a request for a random key.
		if ( key == 0x00 ) {
			key = 0x2a;
        }
		return xorWithKey(key, block);
	}

	/**
	 * Undo {@link #xorWithKey(byte, byte[])} on the first <tt>len</tt> bytes of <tt>blk</tt>, in place.
	 */
	public static byte[] unchainXor(int key, byte[] blk, int len) {
		if (len == 0) {
			return blk;
		} 
		// Runs from the end backwards, because each byte was chained to its predecessor's
		// scrambled value, which must still be intact when the byte is undone.
		for (int i = len; i > 1; i--) {
			blk[i-1] ^= (byte)(blk[i-2] ^ (byte)key);
		}
		if (len >= 1) {
			blk[0] ^= (byte)(key | 0x43);
		}
		return blk;
	}


	private static byte[] hexEncode(byte[] src1, int src1len, byte[] src2, int src2len) {
			/*
			 *  Do a straightforward hex encoding of the binary data. We encode
			 *  it in this pattern: XXXXdd..,
			 *  where XXXX is the 16-bit hex-encoded total data length and
			 *  dd.. is the hex-encoded data.
			 */
		
			byte out[] = new byte[257];
			
			int i;
			
			int j;
			// 257 bytes hold 4 length digits, 2 digits per byte and a terminator, so at most 126
			// input bytes fit. Longer input yields an empty array.
			if((out.length) < (4 + (src1len + src2len) * 2)){
				return new byte[0];
			}
		
			if ( HEX_DIGITS == null ) {
				System.out.println("Err in BINASCII");
				System.exit(0);
			}
		
			int sl;
			sl = src1len + src2len;
			j = 0;
			// The length is written most significant nibble first, and only its low 16 bits are
			// kept. Example: 300 gives nibbles 0, 1, 2, 12.
			out[j++] = HEX_DIGITS[sl >> 12 & NIBBLE_MASK];
			out[j++] = HEX_DIGITS[sl >> 8  & NIBBLE_MASK];
			out[j++] = HEX_DIGITS[sl >> 4  & NIBBLE_MASK];
			out[j++] = HEX_DIGITS[sl       & NIBBLE_MASK];
			
			for (i = 0; i < src1len; i++) {
				// Source bytes are signed. The mask stops sign bits reaching the index: (byte)0xF0
				// >> 4 is -1, and & 0xF gives 15.
				out[j++] = HEX_DIGITS[src1[i] >> 4 & NIBBLE_MASK];
				out[j++] = HEX_DIGITS[src1[i]      & NIBBLE_MASK];
			}
			
			for (i = 0; i < src2len; i++) {
				out[j++] = HEX_DIGITS[src2[i] >> 4 & NIBBLE_MASK];
				out[j++] = HEX_DIGITS[src2[i]      & NIBBLE_MASK];
			}
		
			// bytesToString stops at this 0 byte.
			out[j] = 0;
			return out;
	}

    /*
     * This is a private method used to decode strings that have been encoded
     * using the hexEncode() method.
     */
    private static int hexDecode(byte[] in, byte[] out) {
        /* starting position in the buffer to decode */
        int i = 0;

        /* have we received an empty buffer? */
        if (in.length < 4)
            return 0;

        /* calculate the length of encoded data by reading the first 4 bytes */
        int j = decodetbl[in[i++]] << 12;
        j += decodetbl[in[i++]] << 8;
        j += decodetbl[in[i++]] << 4;
        j += decodetbl[in[i++]] << 0;

        /* maximum length of encoded data is 15, so if we're above this, bail out */
        if (j > 15)
            return 0;

        /*
		 * make sure the length from the first four bytes is not bigger
		 * than what is in the array after the first four bytes
		 */
        if (j > (in.length - 4) / 2)
            return 0;

        /* loop through all the bytes now and decode them */
        for (int k = 0; k < j; k++) {
            // Two digits make one byte, high nibble first.
            out[k] = (byte) (decodetbl[in[i++]] << 4);
            out[k] += decodetbl[in[i++]];
        }

        // The count includes the key byte that encodeBytes placed first.
        return j;
    }

    private static String bytesToString(byte[] b) {
		final int length = b.length;
		int newLength = 0;
		// Stops at the first 0 byte, so the terminators written by hexEncode and decodeBytes end
		// the string.
		for ( ; newLength < length && b[newLength] != 0; ++newLength );
		String s;
		try {
	    	// This must pick the same encoding as stringToBytes, or text will not survive a round
	    	// trip.
	    	if (PlatformInfo.isSupportedByClient()) {
	    		s = new String(b, 0, newLength, PlatformInfo.getEncodingAlias("SJIS"));
            } else {
            	s = new String(b, 0, newLength, PlatformInfo.getEncodingAlias("Cp1252"));
            } 		
		} catch (Exception e) {
			// Any exception falls back to the platform default charset, not only an unknown
			// encoding.
			s = new String(b, 0, newLength);
		}
		return s;
    }
    
    private static byte[] stringToBytes(String str) {
    	byte[] b;
    	try {
			if (PlatformInfo.isSupportedByClient()) {
		    	b = str.getBytes(PlatformInfo.getEncodingAlias("SJIS"));
	        } else {
	        	b = str.getBytes(PlatformInfo.getEncodingAlias("Cp1252"));
                
	        }
		} catch (UnsupportedEncodingException e) {
			// fall back to the platform default encoding
	    	b = str.getBytes();
		}
		return b;
    }

	/**
	 * XOR <code>length</code> bytes of <code>block</code>, starting at <code>offset</code>,
	 * with <code>key</code> and the previous source byte.
	 */
	static public final byte[] xorStream(byte[] block, int length, int offset, byte key) {
		if (length == 0) 
			return new byte[0];
		// Returns a new array and leaves block unchanged. xorStreamChained with the same key
		// undoes this. Example: {0x01,0x02} with key 0x10 gives {0x11,0x13}, and chaining
		// {0x11,0x13} gives back {0x01,0x02}.
		byte[] newBlock = new byte[length];
		// previous tracks the original input byte, not the scrambled output.
		byte previous = block[offset];
		newBlock[0] = (byte)(block[offset] ^ key);
		for (int i = offset + 1; i < length + offset; i++) {
			byte b = block[i];
			newBlock[i-offset] = (byte)(block[i] ^ (previous ^ key));
			previous = b;
		}
		return newBlock;
	}

	/**
	 * Similar to {@link #xorStream(byte[], int, int, byte)}, but each byte is XORed
	 * with the seed and the previous result byte.
	 * @param data       the data to encode
	 * @param length     length of data to encode
	 * @param offsetFrom where in data to start encoding. Everything before offsetFrom is ignored.
	 * @param seed       the key to use. 
	 */
	static public final byte[] xorStreamChained(byte[] data, int length, int offsetFrom, byte seed) {
		if (length == 0) {
			return new byte[0];
        }
		byte[] newData = new byte[length];
		newData[0] = (byte)(data[offsetFrom] ^ seed);

		// i walks the source range, and i - offsetFrom is the matching output index.
		for (int i = offsetFrom + 1; i < length + offsetFrom; i++) {
			newData[i-offsetFrom] = (byte)(data[i] ^ ((newData[i-offsetFrom-1])^seed));			
		}
		return newData;		
	}

}
