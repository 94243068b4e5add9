package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.bt;
import com.rsa.jsafe.jt;
import com.rsa.jsafe.wr;
import com.rsa.jsafe.xp;

/**
 * Cryptographic context for an SICA session
 *
 */
final class SecureIcaCipher {
    private SecureRandomSource random;
    private boolean encryptPassthrough;
    private boolean decryptPassthrough;
    private bt encryptCipher;
    private bt decryptCipher;
    private jt encryptIv;
    private jt decryptIv;

    /**
     * Create cipher
     *
     * @param state session keys
     * @param random rng
     * @throws SecureIcaException on failure
     */
    SecureIcaCipher(SessionKeyState state, SecureRandomSource random)
            throws SecureIcaException {
        this.random = random;
        System.runFinalizersOnExit(true);
        init(state);
    }

    /**
     * Sets up encryption and decryption from a SessionKeyState. A missing key
     * leaves that direction unencrypted.
     *
     * @param sessionKeyState The encryption keys, and IVs to be used
     * @throws SecureIcaException on failure
     *
     */
    void init(SessionKeyState sessionKeyState) throws SecureIcaException {
        // Padding is handled by padPlaintext and unpad, not the cipher ("NoPad"). With 12 rounds
        // this gives "RC5-0x10-32-12/CBC/NoPad".
        String algo = "RC5-0x10-32-" + sessionKeyState.getEncryptRounds()
                + "/CBC/NoPad";
        try {
            byte[] encryptKey = sessionKeyState.getPrimaryKey();
            // A null key occurs in any stage other than 0x04 when the encryption level has no data
            // key (10 or an unknown value). That direction then copies bytes unchanged.
            if (encryptKey == null) {
                encryptPassthrough = true;
            } else {
                bt encryptCipher = bt
                        .sfe(algo, "Java");
                // encryptIv is loaded with the key bytes, while the IV data from the state goes to
                // the template cipher itself.
                encryptIv = encryptCipher.lge();
                encryptIv.uhe(encryptKey, 0, encryptKey.length);
                byte[] encryptIvData = sessionKeyState.getEncryptIv();
                encryptCipher.nge(encryptIvData, 0, encryptIvData.length);
                this.encryptCipher = encryptCipher;
            }

            // Decryption is keyed from getPrimaryIv. A null there switches only decryption to
            // passthrough.
            byte[] decryptKey = sessionKeyState.getPrimaryIv();
            if (decryptKey == null) {
                decryptPassthrough = true;
            } else {
                bt decryptCipher = bt
                        .sfe(algo, "Java");
                decryptIv = decryptCipher.lge();
                decryptIv.uhe(decryptKey, 0, decryptKey.length);
                byte[] decryptIvData = sessionKeyState.getDecryptIv();
                decryptCipher.nge(decryptIvData, 0, decryptIvData.length);
                this.decryptCipher = decryptCipher;

            }
        } catch (wr e) {
            // Library failures are wrapped so callers only handle SecureIcaException.
            throw new SecureIcaException("Initialisation failed", e);
        }
    }

    /**
     * @return A new RC5 cipher for encryption
     * @throws wr if cipher creation fails
     * @throws CloneNotSupportedException if the cipher cannot be cloned
     */
    private bt newEncryptCipher()
            throws wr, CloneNotSupportedException {
        // Every call works on a clone of the template built in init, so the template itself never
        // processes data.
        bt cipher = (bt) ((xp) encryptCipher)
                .clone();
        cipher.mfe(encryptIv, random.getRandom());
        return cipher;
    }

    /**
     * @return A new RC5 cipher for decryption
     * @throws wr if cipher creation fails
     * @throws CloneNotSupportedException if the cipher cannot be cloned
     */
    private bt newDecryptCipher()
            throws wr, CloneNotSupportedException {
        bt cipher = (bt) ((xp) decryptCipher)
                .clone();
        cipher.ufe(decryptIv, random.getRandom());
        return cipher;
    }

    /**
     * Encrypts bytes in <code>in</code>. out will have
     * <code>outOffset</code> bytes of headroom before the cipher text
     *
     * @param in        input plaintext
     * @param inOffset  offset to start within plaintext
     * @param inLength  length of input
     * @param outOffset headroom to leave in out
     * @return Cipher text encrypted
     * @throws SecureIcaException on any failure to encrypt
     */
    byte[] encrypt(byte[] in, int inOffset, int inLength, int outOffset)
            throws SecureIcaException {
        // Passthrough still leaves the headroom but adds no padding. This matches decrypt's
        // passthrough, which strips none.
        if (encryptPassthrough) {
            byte[] out = new byte[outOffset + inLength];
            System.arraycopy(in, inOffset, out, outOffset, inLength);
            return out;
        }
        bt cipher = null;
        try {
            cipher = newEncryptCipher();
            in = padPlaintext(in, inOffset, inLength);
            // Size is the headroom plus what dge reports for the padded length. The whole array is
            // returned, not just cipherLen bytes.
            byte[] cipherOut = new byte[outOffset + cipher.dge(in.length)];
            int cipherLen = cipher.nfe(in, 0, in.length, cipherOut, outOffset);
            cipherLen += cipher.kfe(cipherOut, cipherLen);
            cipher.c();
            return cipherOut;
        } catch (wr e) {
            throw new SecureIcaException("Encryption failed", e);
        } catch (CloneNotSupportedException e) {
            throw new SecureIcaException("Encryption failed", e);
        }
    }

    /**
     * Decrypts cipher text.
     *
     * @param block cipher text to decrypt
     * @param offset start offset of the text to decrypt
     * @param length length of the block
     * @return The complete decrypted cipher text
     * @throws SecureIcaException on failure to decrypt
     */
    byte[] decrypt(byte[] block, int offset, int length)
            throws SecureIcaException {
        // Passthrough returns a copy of the range with no unpadding.
        if (decryptPassthrough) {
            byte[] out = new byte[length];
            System.arraycopy(block, offset, out, 0, length);
            return out;
        }
        bt cipher = null;
        try {
            cipher = newDecryptCipher();
            int minOut = cipher.dge(length);
            byte[] out = new byte[cipher.dge(length)];
            int outNeeded = cipher.lfe(block, offset, length, out, 0);
            outNeeded += cipher.bge(out, outNeeded);

            cipher.c();
            // unpad reads the count byte that padPlaintext put last in the plaintext.
            return unpad(out);
        } catch (wr e) {
            throw new SecureIcaException("Decryption failed", e);
        } catch (CloneNotSupportedException e) {
            throw new SecureIcaException("Decryption failed", e);
        }
    }

    /**
     * Pads plaintext to a multiple of 8 bytes; the last byte holds the
     * number of padding bytes
     *
     * @param in      plaintext to pad
     * @param offset  start of plaintext
     * @param length  length of plaintext
     * @return A new padded block
     */
    private byte[] padPlaintext(final byte[] in, final int offset, final int length) {
        // Padding is always 1 to 8 bytes, so the last byte can carry its own count. Length 5 gives
        // dataLen 13, padLen 3 and outLen 8. Length 8 gives padLen 8 and outLen 16.
        final int dataLen = length + 8;
        final int padLen = 8 - (dataLen & 7);
        final int outLen = dataLen & ~7;
        byte[] out = new byte[outLen];
        // Pad bytes before the count byte stay zero.
        System.arraycopy(in, offset, out, 0, length);
        out[outLen - 1] = (byte) padLen;
        return out;
    }

    /**
     * Strip padding added by {@link #padPlaintext}
     *
     * @param in input block
     * @return A new array with the specified number of padding bytes removed
     */
    private byte[] unpad(byte[] in)
            throws SecureIcaException {
        int inLen = in.length;
        // The mask reads the count as 0 to 255 rather than as a signed byte.
        int dropBytes = in[inLen - 1] & 0xff;
        // Counts above 8 cannot come from padPlaintext. A count of 0 passes and removes nothing.
        // An empty array fails on the index before this check.
        if (dropBytes > inLen || dropBytes > 8) {
            throw new SecureIcaException("Cryptographic padding error",
                    new IllegalArgumentException(dropBytes + " pad bytes"));
        }
        byte[] out = new byte[inLen - dropBytes];
        System.arraycopy(in, 0, out, 0, inLen - dropBytes);
        return out;
    }
}
