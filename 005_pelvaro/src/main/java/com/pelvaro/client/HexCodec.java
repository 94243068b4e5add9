package com.pelvaro.client;

import java.util.Random;

/**
 Handles a sequence of bytes packaged into XOR/HEX format.
 *
 */
public class HexCodec { 

    private final static int NIBBLE_MASK = 0x0F;

    private HexCodec() {
    }

    /**
     Encode the input string with a random xor key as hex
     */
    public static String encodeXorHex(String data) {

        if (data == null) {
            return null;
        }
        
        // Chars are cut to their low byte, and the result stops at the first zero byte. Input too
        // long to encode yields "".
        return bytesToCString(encodeRandomKeyHex(stringToBytes(data)));
    }

    /**
     Encode using random key and prefixing length and key
     @param plain plain data - contents after encoding
     @return encoded value
     */
    public static byte[] encodeRandomKeyHex (byte[] plain) {

        // Output is four hex digits of total length, two digits for the key, then two per data
        // byte. For example, 3 data bytes give "0004" plus 8 digits.
        byte[] hdr = new byte[1];
        hdr[0] = xorChainRandomKey(plain);
        return hexEncodeParts(hdr,hdr.length,plain,plain.length);
    }

    /**
     Decode an input string produced by encodeXorHex
     */
    public static String decodeXorHex (String data) {

        if (data == null) {
            return null;
        }
        return bytesToCString(decodeRandomKeyHex(stringToBytes(data)));
    }


    /**
     Decode using random key and prefixing length and key
     */
    public static byte[] decodeRandomKeyHex (byte[] hex) {

        // parseHexHeader accepts at most 15 bytes, so 41 always holds the decoded bytes plus the
        // terminator.
        byte[] dhex = new byte[41];
        int len = parseHexHeader(hex,dhex);
        if (len != 0) {
            byte key = dhex[0]; // master key
            // Shifts the key byte out so the data starts at index 0.
            for (int i = 0; i < len; i++) {
                dhex[i] = dhex[i+1];
            }
            len--;
            dhex = xorChainDecode((int) key, dhex, len);
        }
        // A rejected header gives len 0, so the result reads as an empty string.
        dhex[len] = (byte)'\0';
        return dhex;
    }

    /**
     Encodes data in-place and returns key,
     using a random key value when the key is 0,
     and returns the key in effect
     */
    public static byte xorChainEncode(byte key, byte[] data) {

        byte hkey = key;

        if (data.length == 0) {
            return (byte)0;
        }
        // A zero key means a random key is picked. The random path never passes 0 back in, so this
        // does not loop.
        if (key == 0) {
            return xorChainRandomKey(data);
        }
        if (data == null) {
            return 0;
        }
        // The first byte uses the key OR 0x43. Each later byte is xored with the already-encoded
        // previous byte and the key.
        data[0] ^= (byte)(hkey | ((byte)0x43));

        for (int i = 1; i < data.length; i++) {
            data[i] ^= (byte)(data[i - 1] ^ hkey);
        }

        return key;
    }

    /**
     Encode with a randomly generated key 
     */
    public static byte xorChainRandomKey (byte[] data) {
        // A new Random is made per call, and the cast keeps only the low 8 bits.
        byte key = (byte)(new Random()).nextInt();
        // A zero key is replaced by '*'
        if (key == (byte)0) {
            key = (byte)'*';
        }
        return xorChainEncode(key, data);
    }

    /**
     Decode that takes in the key value, the data
     and the number of data elements in the array

     @param key the key
     @param data the data containing to decode
     @param nbytes the number of bytes to decode
     */
    public static byte[] xorChainDecode(int key, byte[] data, int nbytes)    {
        if (nbytes == 0) {
            return data;
        }
        // Runs from the end backwards, so each byte is undone while its predecessor is still
        // encoded.
        for (int i = nbytes; i > 1; i--) {
            data[i-1] ^= (byte)(data[i - 2] ^ key);
        }

        if (nbytes >= 1) {
            data[0] ^= (byte)(key | ((byte)0x43));
        }

        return data;
    }

    private static byte[] HEX_VALUES = null;

    /**
     Hex digits as bytes
     */
    private static byte[] HEX_CHARS = new byte[] {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3',
        (byte)'4', (byte)'5', (byte)'6', (byte)'7',
        (byte)'8', (byte)'9', (byte)'a', (byte)'b',
        (byte)'c', (byte)'d', (byte)'e', (byte)'f'
    };

    // init the hex values
    static {
        short i;

        HEX_VALUES = new byte[256];

        for (i=0; i<HEX_VALUES.length; i++) {
            HEX_VALUES[i] = (byte)0;
        }
        for (i=0; i<HEX_CHARS.length; i++) {
            // Only lowercase 0-9 and a-f map to values. Every other byte, including 'A' to 'F',
            // reads as 0.
            HEX_VALUES[(int)HEX_CHARS[(int)i]] = (byte)i;
        }
    }
    
    /**
     Encode data as HEX strings, prefixed with the total length
     as four hex digits and terminated with a zero byte.
     
     @return encoded data, empty if the input is too long
     */
    private static byte[] hexEncodeParts
      (byte[] pre, int pre_len, byte[] post, int post_len) {

        // 257 bytes hold at most 126 input bytes: 4 + 126 * 2 = 256 digits plus the terminator.
        // Anything longer gives an empty result.
        byte[] out_hex = new byte[257];

        /* Encoded input is four bytes larger than raw input */
        if (4 + (pre_len + post_len) * 2 > out_hex.length) {
            return new byte[0];
        }

        if (HEX_CHARS == null) {
            System.out.println("Err in BINASCII");
            System.exit(0);
        }

        short j=0, i=0;

        // The length counts bytes, not hex digits, and is written high nibble first.
        out_hex[i++] = HEX_CHARS[((pre_len + post_len) >> 12) & 0x0F];
        out_hex[i++] = HEX_CHARS[((pre_len + post_len) >>  8) & 0x0F];
        out_hex[i++] = HEX_CHARS[((pre_len + post_len) >>  4) & 0x0F];
        out_hex[i++] = HEX_CHARS[(pre_len + post_len) & 0x0F];

        for (j=0; j < pre_len; j++) {
            out_hex[i++] = HEX_CHARS[(pre[j] >> 4) & 0x0F]; // upper nybble
            out_hex[i++] = HEX_CHARS[(pre[j]     ) & 0x0F]; // lower nybble
        }

        for (j=0; j < post_len; j++) {
            out_hex[i++] = HEX_CHARS[(post[j] >> 4) & 0x0F]; 
            out_hex[i++] = HEX_CHARS[(post[j]     ) & 0x0F]; 
        }

        // The array stays 257 long; readers stop at this zero.
        out_hex[i] = 0; // add null terminator for string.

        return out_hex;

    }

    /**
     Parse hex string into outBinary. If an error return 0
     if valid, return length of binary string
     @param inHex the hex string to parse
     @param outBinary expected to be large enough
     to hold the decoded value
     */
    private static int parseHexHeader(byte[] inHex, byte[] outBinary) {
        if (inHex.length < 4) {
            return 0;
        }

        short i=0,j=0;
        int unparsed_len = (HEX_VALUES[(int)inHex[i++]] << 12);
        unparsed_len += (HEX_VALUES[(int)inHex[i++]] <<  8);
        unparsed_len += (HEX_VALUES[(int)inHex[i++]] <<  4);
        unparsed_len += (HEX_VALUES[(int)inHex[i++]]);

        // Decoding accepts at most 15 bytes, the key plus 14 data bytes, even though encoding
        // allows more.
        if (unparsed_len > 15) {
            return (0);         /* The header length exceeds the maximum */
        }
        else if (unparsed_len > (inHex.length - 4) / 2) {
            return (0); /* The header is wrong, because the length of 
                           unparsed + master key is larger than the 
                           encoded length */
        }

        for (j=0; j<unparsed_len; j++) {
            outBinary[(int)j] = (byte)
              (HEX_VALUES[(int)inHex[i]] << 4);
            outBinary[(int)j] += HEX_VALUES[(int)inHex[i+1]];
            i+=2;
        }
        return unparsed_len;
    }
  
    /**
     Convert a byte[] to a null-terminated char string
     */
    private static String bytesToCString(byte[] data) {

        int i, size = data.length;

        for (i = 0; i < size; i++) {
            if (data[i] == (byte)'\0') {
                break;
            }
        }
        return new String(data, 0, i);
    }

    /**
     Convert a string to a byte[], keeping the low byte of each char
     */
    private static byte[] stringToBytes(String s) {
    
        int len = s.length();
        char[] chars = s.toCharArray();
        byte[] b = new byte[len];
    
        for (int i = 0; i < len; i++) {
            b[i] = (byte)chars[i];
        }
        return b;
    }


    /**
     Unchains and xors the input byte array. Return resultant byte array
     receiver should know that array bounds are not automatically checked
     |retval| = len
     */
    public final static byte[] unchainXor(byte[] data, int len, int i, byte xorKey) {
        // Reads data[i] through data[i+len-1], and the caller keeps that within bounds. Unlike
        // xorChainDecode, the first byte uses the plain key.
        if (len == 0) {
            return ((byte[])(new byte[0]));
        }

        byte[] result = new byte[len];
        // Each byte is unchained with the encoded predecessor from data, not with the decoded
        // result.
        byte prev = data[i];
      
        result[0] = (byte)(data[i] ^ xorKey);
        for (int j=i+1; j<len + i; j++) {
            byte temp = data[j];
            result[j - i] = (byte) (data[j] ^ (prev ^ xorKey));
            prev = temp;
        }

        return result;
    }

    /**
     Chains the input byte array assuming a xor key. 
     */
    public final static byte[] chainXor(byte[] data, int len, int i, byte xorKey) {
        if (len == 0) {
            return ((byte[])(new byte[0]));
        }

        byte[] result = new byte[len];
      
        // This is the inverse of unchainXor: each byte is chained with the previous output byte,
        // which is already encoded.
        result[0] = (byte)(data[i] ^ xorKey);
        for (int j=i+1; j<len + i; j++) {
            result[j - i] = (byte) 
              (data[j] ^ (result[j - i - 1] ^ xorKey));
        }

        return result;
    }
}
