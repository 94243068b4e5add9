package com.pelvaro.client.module.pd.encrypt.SecureICA;

/**
 * Encryption configuration and keys extracted from a key blob
 *
 */
class SessionKeyState {
    private byte stage;
    private SecureIcaParams params;
    private byte[] keyA;
    private byte[] ivA;

    /**
     * IV for encrypting outgoing blocks in "auth" mode. Taken from the blob,
     * or from the auth decrypt IV when the blob is too short
     */
    private byte[] encryptIvA = new byte[8];

    /**
     * IV for decrypting incoming blocks in "auth" mode, taken from the blob
     */
    private byte[] decryptIvA = new byte[8];

    /**
     * IV for encrypting blocks once the override flag is set
     */
    private byte[] overrideEncryptIv = new byte[8];

    /**
     * IV for decrypting blocks once the override flag is set
     */
    private byte[] overrideDecryptIv = new byte[8];

    private byte[] keyB;
    private byte[] ivB;

    /**
     * IV for encrypting outgoing blocks in "data" mode, set through
     * <code>setEncryptIv</code>
     */
    private byte[] encryptIvB = new byte[8];

    /**
     * IV for decrypting incoming blocks in "data" mode, set through
     * <code>setDecryptIv</code>
     */
    private byte[] decryptIvB = new byte[8];

    private byte[] ivC;
    private boolean overrideFlag = false;

    /**
     * Extract config and keys from a key blob
     *
     * @param blob   byte stream
     * @param params cipher config
     */
    SessionKeyState(byte[] blob, SecureIcaParams params) {
        // Blob layout is a 16-byte ivA, a 16-byte keyA, then ivB and keyB of the data-key length
        // each. After them come an 8-byte ivC, the 8-byte auth decrypt IV, and up to three
        // optional 8-byte IVs. Level 40 needs at least 80 bytes and uses 104 in full. A blob
        // shorter than the required part makes arraycopy throw.
        this.params = params;
        // Stage starts at 0x04, so the first init uses the A key set.
        stage = 0x04;
        int offset = 0;
        byte encryptType = this.params.getEncryptionLevel();
        ivA = new byte[16];
        System.arraycopy(blob, offset, ivA, 0, 16);
        offset += 16;
        keyA = new byte[16];
        System.arraycopy(blob, offset, keyA, 0, 16);
        offset += 16;
        final short keyLen = blockSizeFor(encryptType);
        // Level 10 or an unknown level leaves ivB and keyB null.
        if (keyLen > 0) {
            ivB = new byte[keyLen];
            System.arraycopy(blob, offset, ivB, 0, keyLen);
            offset += keyLen;
            keyB = new byte[keyLen];
            System.arraycopy(blob, offset, keyB, 0, keyLen);
            offset += keyLen;
        }
        ivC = new byte[8];
        System.arraycopy(blob, offset, ivC, 0, 8);
        offset += 8;
        readKeys(encryptType, blob, offset);
    }

    /**
     * @param array  array to check
     * @param offset start of the range
     * @param length length of the range
     * @return true if <code>array</code> holds the whole range
     */
    private static boolean hasRange(byte[] array, int offset, int length) {
        // A range ending exactly at the array end counts as present.
        if (array.length < offset + length) {
            return false;
        }
        return true;
    }

    private static void copyOrDefault(byte[] in, int srcOffset, byte[] def,
                                      byte[] out, int length) {
        if (hasRange(in, srcOffset, length)) {
            System.arraycopy(in, srcOffset, out, 0, length);
        } else {
            System.arraycopy(def, 0, out, 0, length);
        }
    }

    /**
     * Read IVs from the key blob; IVs missing from the blob take their
     * default values
     *
     * @param encKeyType    encrypt type
     * @param state         key blob
     * @param initialOffset offset into <code>state</code>
     */
    private void readKeys(byte encKeyType, byte[] state, int initialOffset) {
        int offset = initialOffset;
        // The default arrays are the same objects as the fields, so they see values written
        // earlier here. overrideEncryptIv therefore falls back to encryptIvA as slot 0 has just
        // filled it, either from the blob or from decryptIvA.
        byte encryptIvTarget[][] = new byte[][]
                {encryptIvA, overrideDecryptIv, overrideEncryptIv};
        byte encryptIvDefaults[][] = new byte[][]
                {decryptIvA, decryptIvA, encryptIvA};

        // The auth decrypt IV is always present
        System.arraycopy(state, offset, decryptIvA, 0, 8);
        offset += 8;

        // Each slot comes from the blob only if all 8 of its bytes are present. Once one is
        // missing, every later one is too.
        for (int dstKey = 0; dstKey < encryptIvTarget.length; dstKey++) {
            copyOrDefault(state, offset, encryptIvDefaults[dstKey],
                    encryptIvTarget[dstKey], 8);
            offset += 8;
        }
    }

    private boolean bytesEqual(byte[] b1, byte[] b2) {
        boolean res = true;
        if (b1 == null && b2 == null)
            res = true;
        else if (b1 == null)
            res = false;
        else if (b2 == null)
            res = false;
        else if (b1.length != b2.length)
            res = false;
        else {
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Lookup the data key length for an encryption type
     *
     * @param encType encrytion type
     * @return the key length in bytes (0 for none)
     */
    private static short blockSizeFor(byte encType) {
        // The mapping is 10 to 0, 20 to 5, 30 to 7 and 40 to 16. Any other value gives 0, meaning
        // no data key.
        int numBlocks = 0;
        switch (encType) {
            case 10:
                numBlocks = 0;
                break;
            case 20:
                numBlocks = 5;
                break;
            case 30:
                numBlocks = 7;
                break;
            case 40:
                numBlocks = 16;
                break;
            default:
                break;
        }

        return (short) numBlocks;
    }

    private int roundsFor(byte encType) {
        int rounds = 0;
        switch (encType) {
            case 10:
            case 20:
            case 30:
                rounds = 0;
                break;
            case 40:
                rounds = 8;
                break;
            default:
                break;
        }
        return rounds;
    }

    byte getStage() {
        return stage;
    }

    void setStage(byte stage) {
        this.stage = stage;
    }

    /**
     * Stage 0x04 selects the A set and any other stage value selects the B set. The stored array
     * is returned, not a copy.
     */
    byte[] getPrimaryKey() {
        if (stage == 0x04) {
            return keyA;
        } else {
            return keyB;
        }
    }

    byte[] getEncryptIv() {
        byte[] iv = null;
        // The override flag outranks stage for IVs only. Keys and round counts still follow stage.
        if (overrideFlag) {
            iv = overrideEncryptIv;
        } else if (stage == 0x04) {
            iv = encryptIvA;
        } else {
            iv = encryptIvB;

        }
        return iv;
    }

    void setEncryptIv(byte[] iv) {
        // The copy keeps later changes to the caller's array out of the stored IV. A null iv
        // throws NullPointerException.
        byte[] copy = new byte[iv.length];
        System.arraycopy(iv, 0, copy, 0, iv.length);
        if (stage == 0x04) {
            encryptIvA = copy;
        } else {
            encryptIvB = copy;
        }
    }

    byte[] getPrimaryIv() {
        if (stage == 0x04) {
            return ivA;
        } else {
            return ivB;
        }
    }

    byte[] getDecryptIv() {
        byte[] iv = null;
        if (overrideFlag) {
            iv = overrideDecryptIv;
        } else if (stage == 0x04) {
            iv = decryptIvA;
        } else {
            iv = decryptIvB;
        }
        return iv;
    }

    void setDecryptIv(byte[] iv) {
        byte[] copy = new byte[iv.length];
        System.arraycopy(iv, 0, copy, 0, iv.length);
        if (stage == 0x04) {
            decryptIvA = copy;
        } else {
            decryptIvB = copy;
        }
    }

    short getEncryptRounds() {
        if (stage == 0x04) {
            return params.getAuthEncryptRounds();
        } else {
            return params.getDataEncryptRounds();
        }
    }

    short getDecryptRounds() {
        if (stage == 0x04) {
            return params.getAuthDecryptRounds();
        } else {
            return params.getDataDecryptRounds();
        }
    }

    byte[] getCipherIv() {
        return ivC;
    }

    /**
     * This is one-way: nothing in this class clears the flag.
     */
    void markOverride() {
        overrideFlag = true;
    }
}
