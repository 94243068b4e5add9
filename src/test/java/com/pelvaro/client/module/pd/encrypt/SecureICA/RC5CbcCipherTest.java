package com.pelvaro.client.module.pd.encrypt.SecureICA;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;

/** The session cipher: RC5-32/12/16 in CBC mode, on keys and IVs from the key agreement. */
public class RC5CbcCipherTest {

    /** Published RC5-32/12/16 vectors: key, plaintext, ciphertext. */
    private static final String[][] VECTORS = {
        { "00000000000000000000000000000000", "0000000000000000", "21a5dbee154b8f6d" },
        { "915f4619be41b2516355a50110a9ce91", "21a5dbee154b8f6d", "f7c013ac5b2b8952" },
        { "783348e75aeb0f2fd7b169bb8dc16787", "f7c013ac5b2b8952", "2f42b3b70369fc92" },
        { "dc49db1375a5584f6485b413b5f12baf", "2f42b3b70369fc92", "65c178b284d197cc" },
        { "5269f149d41ba0152497574d7f153125", "65c178b284d197cc", "eb44e415da319824" },
    };

    @Test
    public void firstBlockUnderAZeroIvIsTheRc5BlockAndDecryptingGivesThePlaintextBack() throws Exception {
        // the server's parameters: 12 rounds for authentication
        byte[] wire = new byte[22];
        wire[14] = 12;
        SecureIcaParams params = new SecureIcaParams(wire, 0, wire.length);
        SecureRandomSource random = new SecureRandomSource();
        for (String[] v : VECTORS) {
            // the agreed key: decrypt key (16), encrypt key (16), 8 bytes, then zero IVs
            byte[] agreed = new byte[64];
            System.arraycopy(bytes(v[0]), 0, agreed, 0, 16);
            System.arraycopy(bytes(v[0]), 0, agreed, 16, 16);
            RC5CbcCipher cipher = new RC5CbcCipher(new SessionKeyState(agreed, params), random);

            byte[] sent = cipher.encrypt(bytes(v[1]), 0, 8, 1);
            // one byte left free for the header, the block, then the block of padding
            assertArrayEquals(v[0], bytes(v[2]), Arrays.copyOfRange(sent, 1, 9));
            assertArrayEquals(bytes(v[1]), cipher.decrypt(sent, 1, sent.length - 1));
        }
    }

    private static byte[] bytes(String hex) {
        byte[] b = new BigInteger("1" + hex, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }
}
