/*
 * Cuts the agreed Diffie-Hellman secret into keys, IVs, a nonce and 8-byte chaining blocks, and
 * hands them out according to the current mode. At level 40 the layout is: sendIv 0-15, sendKey
 * 16-31, recvIv 32-47, recvKey 48-63, nonce 64-71, then sendSeq 72-79 and three optional seeds. At
 * level 10 the receive pair is absent, so the nonce sits at 32-39. Mode 4, set by the constructor,
 * selects one key pair and one set of blocks; any other mode selects the alternates. Once
 * markReset has been called, the block getters ignore mode.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

class SecureIcaSession {

    private byte mode;

    private SecureIcaParams params;

    private byte[] sendKey;

    private byte[] sendIv;

    private byte[] recvKey = null;
    private byte[] recvIv = null;
    private byte[] nonce;
    /**
     * Blocks that are not loaded keep 8 zero bytes; the alt blocks are only replaced through
     * setSendBlock and setSendIv.
     */
    private byte[] sendBlock = new byte[8];
    private byte[] sendSeq = new byte[8];
    private byte[] recvBlock = new byte[8];
    private byte[] recvSeq = new byte[8];
    private byte[] sendBlockAlt = new byte[8];
    private byte[] recvBlockAlt = new byte[8];
    private boolean reset = false;

    SecureIcaSession(byte[] agreedKey, SecureIcaParams params) {
        this.params = params;
        this.mode = 4;
        int i = 0;
        byte encryptionLevel = this.params.getEncryptionLevel();
        sendIv = new byte[16];
        // The secret must reach at least through sendSeq (80 bytes at level 40, 48 at level 10),
        // or arraycopy throws.
        System.arraycopy(agreedKey, i, sendIv, 0, 16);
        i += 16;
        sendKey = new byte[16];
        System.arraycopy(agreedKey, i, sendKey, 0, 16);
        i += 16;
        short keyLen = keyLength(encryptionLevel);
        if (keyLen > 0) {
            // Keys for a weak session are null.
            recvIv = new byte[keyLen];
            System.arraycopy(agreedKey, i, recvIv, 0, keyLen);
            i += keyLen;
            recvKey = new byte[keyLen];
            System.arraycopy(agreedKey, i, recvKey, 0, keyLen);
            i += keyLen;
        }
        nonce = new byte[8];
        System.arraycopy(agreedKey, i, nonce, 0, 8);
        i += 8;
        // Every earlier field is copied without a length check, so only the seeds after sendSeq
        // can fall back.
        loadSeeds(encryptionLevel, agreedKey, i);
    }

    private static boolean hasRoom(byte[] data, int offset, int length) {
        return (data.length >= offset + length);
    }

    private static void copyOrDefault(byte[] data, int offset,
            byte[] defaultData, byte[] dest, int len) {
        if (hasRoom(data, offset, len)) {
            System.arraycopy(data, offset, dest, 0, len);
        } else {
            System.arraycopy(defaultData, 0, dest, 0, len);
        }
    }

    /**
     * The order matters: sendSeq is loaded first, recvSeq falls back to sendSeq, and recvBlock
     * falls back to sendBlock after sendBlock has been filled. A secret of 88 bytes at level 40
     * loads sendBlock, then copies sendSeq into recvSeq and sendBlock into recvBlock.
     */
    private void loadSeeds(byte encryptionLevel, byte[] data, int i) {
        // Initialise the send and receive counters and seeds, falling back
        // to already loaded values where the agreed key runs out.

        byte[][] seeds = {this.sendBlock, this.recvSeq, this.recvBlock};
        byte[][] defaults = {this.sendSeq, this.sendSeq, this.sendBlock};
        System.arraycopy(data, i, this.sendSeq, 0, 8);
        i += 8;
        for (int s = 0; s < seeds.length; s++) {
            copyOrDefault(data, i, defaults[s], seeds[s], 8);
            i += 8;
        }
    }

    /**
     * Determines the key length used for applying SecureICA encryption for a
     * given encryption level
     * 
     * @param encryptionLevel
     *            The SecureICA encryption level
     * @return The length in bytes of raw key data coming from the host
     */
    private static short keyLength(byte encryptionLevel) {
        // Levels other than 10 and 40 also give 0.
        short size = 0;
        switch (encryptionLevel) {
        case 10:
            size = 0;
            break;
        case 40:
            size = 16;
        }
        return size;
    }

    void setMode(byte newMode) {
        mode = newMode;
    }

    byte[] getSendKey() {
        // Outside mode 4 this returns recvKey, which is null at level 10, so SecureIcaCipher then
        // disables sending.
        return (mode == 4) ? sendKey : recvKey;
    }

    byte[] getSendBlock() {
        byte[] result = null;
        if (reset) {
            result = recvBlock;
        } else {
            result = (mode == 4) ? sendBlock : sendBlockAlt;
        }
        return result;
    }

    void setSendBlock(byte[] block) {
        byte[] result = new byte[block.length];
        System.arraycopy(block, 0, result, 0, block.length);
        if (mode == 4) {
            sendBlock = result;
        } else {
            sendBlockAlt = result;
        }
    }

    byte[] getRecvKey() {
        // Mode 4 returns sendIv as the receive key; other modes return recvIv, which is null at
        // level 10.
        return (mode == 4) ? sendIv : recvIv;
    }

    byte[] getRecvBlock() {
        byte[] result = null;
        if (reset) {
            result = recvSeq;
        } else {
            // setSendIv writes to this same mode-selected slot.
            result = (mode == 4) ? sendSeq : recvBlockAlt;
        }
        return result;
    }

    void setSendIv(byte[] block) {
        byte[] result = new byte[block.length];
        System.arraycopy(block, 0, result, 0, block.length);
        if (mode == 4) {
            sendSeq = result;
        } else {
            recvBlockAlt = result;
        }
    }

    short getKeyRounds() {
        // Mode 4 uses the authentication encrypt rounds and every other mode uses the data encrypt
        // rounds.
        return (mode == 4) ? params.getAuthEncryptRounds() : params
        .getDataEncryptRounds();
    }

    byte[] getNonce() {
        return nonce;
    }

    void markReset() {
        // Nothing in this class clears the flag again, so afterwards both block getters return the
        // recvBlock and recvSeq seeds whatever the mode.
        reset = true;
    }
}
