/*
 * Applies the session's RC5 CBC settings to each direction of traffic. setKeys reads the key, IV
 * and round count from the session, and it can run again after the session changes mode. For a
 * direction whose session key is null, data is copied through unencrypted. Otherwise each encrypt
 * or decrypt call works on a clone of the prepared template, initialised with the stored key and
 * the shared random source. The algorithm adds no padding of its own, so encrypt pads to whole
 * 8-byte blocks and decrypt strips that padding.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.rsa.jsafe.qd;
import com.rsa.jsafe.yd;

/**
 * Encapsulates the cipher used for the SecureICA protocol, including its
 * padding style.
 */
final class SecureIcaCipher {

    /**
     * The random source passed to every per-call initialisation of the cloned templates.
     */
    private SecureRandomSource sessionRandom;

    /**
     * Set when the session returns a null send key; while it is set, encrypt only copies the data.
     */
    private boolean sendDisabled;

    /**
     * Set when the session returns a null receive key; while it is set, decrypt only copies the
     * data.
     */
    private boolean recvDisabled;

    private yd sendCipher;

    private yd recvCipher;

    private qd sendKey;

    private qd recvKey;

    SecureIcaCipher(SecureIcaSession session, SecureRandomSource random)
            throws SecureIcaException {
        sessionRandom = random;
        setKeys(session);
    }

    void setKeys(SecureIcaSession session) throws SecureIcaException {
        // The round count comes from the session's current mode, so with 12 rounds the string is
        // "RC5-0x10-32-12/CBC/NoPad"; NoPad is why padBlock and unpad exist.
        String algorithm = "RC5-0x10-32-" + session.getKeyRounds()
                + "/CBC/NoPad";
        try {
            byte[] sendKeyData = session.getSendKey();
            if (sendKeyData == null) {
                sendDisabled = true;
            } else {
                // The template keeps the key and IV set here and is never used directly;
                // createSendCipher clones it for each message.
                yd send = yd.a(algorithm, "Java");
                sendKey = send.k();
                sendKey.a(sendKeyData, 0, sendKeyData.length);
                byte[] sendIvData = session.getSendBlock();
                send.b(sendIvData, 0, sendIvData.length);
                sendCipher = send;
            }

            byte[] recvKeyData = session.getRecvKey();
            if (recvKeyData == null) {
                recvDisabled = true;
            } else {
                yd recv = yd.a(algorithm, "Java");
                recvKey = recv.k();
                recvKey.a(recvKeyData, 0, recvKeyData.length);
                byte[] recvIvData = session.getRecvBlock();
                recv.b(recvIvData, 0, recvIvData.length);
                recvCipher = recv;
            }
        } catch (com.rsa.jsafe.a ex) {
            throw new SecureIcaException("Initialisation failed", ex);
        }
    }

    private yd createSendCipher() throws com.rsa.jsafe.a,
            CloneNotSupportedException {
        // Cloning leaves the template unchanged, so every message starts from the key and IV set
        // in setKeys.
        yd copy = (yd) sendCipher.clone();
        copy.a(sendKey, sessionRandom.getRandom());
        return copy;
    }

    private yd createRecvCipher() throws com.rsa.jsafe.a,
            CloneNotSupportedException {
        yd copy = (yd) recvCipher.clone();
        copy.b(recvKey, sessionRandom.getRandom());
        return copy;
    }

    // Leaves reservedBytes free at the start of the result for a header
    byte[] encrypt(byte[] data, int offset, int count, int reservedBytes)
            throws SecureIcaException {
        // Even when unencrypted, the copy leaves reservedBytes zeroed at the front; with count 5
        // and reservedBytes 1 the result has 6 bytes and the payload starts at index 1.
        if (sendDisabled) {
            // Return a copy of the payload unencrypted
            byte[] unencrypted = new byte[count + reservedBytes];
            System.arraycopy(data, offset, unencrypted, reservedBytes, count);
            return unencrypted;
        }
        yd c = null;
        try {
            c = createSendCipher();
            byte[] encrypted = padBlock(data, offset, count);
            // The output array is sized from the padded length plus the header bytes, and the
            // ciphertext is written starting at index reservedBytes so the caller can fill in the
            // header.
            byte[] result = new byte[c.a(encrypted.length) + reservedBytes];
            int total = c.a(encrypted, 0, encrypted.length, result,
                    reservedBytes);
            total += c.b(result, total);
            c.j();
            return result;
        } catch (com.rsa.jsafe.a ex) {
            throw new SecureIcaException("Encryption failed", ex);
        } catch (CloneNotSupportedException ex) {
            throw new SecureIcaException("Encryption failed", ex);
        }
    }

    byte[] decrypt(byte[] data, int offset, int count)
            throws SecureIcaException {
        if (recvDisabled) {
            // Return a copy of the payload unencrypted
            byte[] unencrypted = new byte[count];
            System.arraycopy(data, offset, unencrypted, 0, count);
            return unencrypted;
        }
        yd c = null;
        try {
            c = createRecvCipher();
            c.a(count);
            byte[] decrypted = new byte[c.a(count)];
            int total = c.b(data, offset, count, decrypted, 0);
            total += c.c(decrypted, total);
            c.j();
            // Padding is removed only after the whole buffer is decrypted, because the pad count
            // sits in the last plaintext byte.
            return unpad(decrypted);
        } catch (com.rsa.jsafe.a ex) {
            throw new SecureIcaException("Decryption failed", ex);
        } catch (CloneNotSupportedException ex) {
            throw new SecureIcaException("Decryption failed", ex);
        }
    }

    /**
     * Pads the data to a whole number of 8-byte blocks, storing the number of
     * pad bytes in the last byte.
     * 
     * @param data
     *            Data to be padded
     * @param offset
     *            The offset in the buffer
     * @param count
     *            The number of bytes to pad
     */
    private byte[] padBlock(byte[] data, int offset, int count) {
        // A block of padding is always added, even when count is already a multiple of 8. With
        // count 5: 13, pad 8 - 5 = 3, size 8. With count 8: 16, pad 8, size 16. Pad bytes other
        // than the last stay zero.
        int blockSizePlusPad = count + 8;
        int padValue = 8 - (blockSizePlusPad & 0x07);
        int sizeWithPad = blockSizePlusPad & 0xFFFFFFF8;
        byte[] paddedBlock = new byte[sizeWithPad];
        System.arraycopy(data, offset, paddedBlock, 0, count);
        paddedBlock[sizeWithPad - 1] = (byte)padValue;
        return paddedBlock;
    }

    /**
     * Strips the padding added during encryption.
     * 
     * @param data
     *            A byte array possessing padding
     * @return The data without the appended padding
     */
    private byte[] unpad(byte[] data) throws SecureIcaException {

        int length = data.length;
        int padSize = (int)(data[length - 1] & 0xFF);

        // Bytes from padBlock end in a value from 1 to 8, so a larger value means bad key material
        // or corrupt data. A final byte of 0 passes the check and strips nothing. A block ending
        // in 3 yields 5 bytes.
        if ((padSize > length) || (padSize > 8)) {
            throw new SecureIcaException("Cryptographic padding error",
                    new IllegalArgumentException(padSize + " pad bytes"));
        }

        // Remove padding
        byte[] resized = new byte[length - padSize];
        System.arraycopy(data, 0, resized, 0, length - padSize);
        return resized;
    }
}
