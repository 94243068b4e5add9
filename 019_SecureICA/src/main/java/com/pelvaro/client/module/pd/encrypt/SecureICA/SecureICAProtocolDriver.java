/*
 * Implements a protocol driver that, once active, puts a one-byte type in front of every message.
 * Incoming type 2 messages carry the server's crypto parameters and two key blocks. These are
 * checked against the profile-derived params, used for a key exchange answered with a type 3
 * message, and turned into a CipherSession and CipherStream. After that, type 1 data is decrypted,
 * type 0 plain data is refused, and types 4 and 5 change the cipher mode after a challenge check.
 * initParams must run before a server hello arrives.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.icaprofile.IcaProfile;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.ModuleInitException;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolInfo;
import com.pelvaro.client.util.ByteUtil;
import com.pelvaro.client.util.OutputBuffer;

import java.net.ProtocolException;

public final class SecureICAProtocolDriver extends ProtocolDriver

{
    private static final ProtocolInfo protocolInfo = new ProtocolInfo("SecureICA", 1, 1,
            "PDCRYPT2", 11);
    private CryptoParams params;
    /**
     * Set by finishHandshake. Once true, outgoing data is encrypted, and reset does not clear it.
     */
    private boolean encryptionActive = false;
    private CipherSession cipherSession;
    private KeyExchange keyExchange;
    private CipherStream cipherStream;
    private RandomSource random;
    /**
     * Cleared by finishHandshake and restored by reset; it decides whether incoming type 0
     * messages are accepted.
     */
    private boolean plaintextAllowed = true;
    private HandshakeBlock handshakeData;
    private Object lock = new Object();
    private static int counter = 0;
    private static final boolean debugEnabled = false;

    public SecureICAProtocolDriver() {
        super(false, protocolInfo);

        // If RandomSource fails, the exception is dropped and random stays null. That value is
        // later passed to KeyExchange and CipherStream.
        try {
            random = new RandomSource();
        } catch (CryptoException ce) {}
    }

    private void handleMessage(byte[] buffer, int offset,
                               int length) throws Exception {

        // Consumes the type byte, so each handler gets an offset and length covering only the
        // body. Type 3 has no case here because it is only sent, by sendKeyExchange.
        byte header = buffer[offset++];
        length--;

        switch (header) {
        case 0:
            handlePlainData(buffer, offset, length);
            break;
        case 1:
            handleEncryptedData(buffer, offset, length);
            break;
        case 2:
            handleServerHello(buffer, offset, length);
            break;
        case 4:
            handleModeFour(buffer, offset, length);
            break;
        case 5:
            handleModeFive(buffer, offset, length);
            break;
        default:
            throw new ProtocolException("Unrecognised SecureICA header: " +
                                        header);
        }
    }

    private void handlePlainData(byte[] buffer, int offset,
                                 int length) throws Exception {

        if (plaintextAllowed) {
            super.upstream.decodeIncoming(buffer, offset, length);
        } else {
            throw new ProtocolException("Data should be encrypted");
        }
    }

    private void handleEncryptedData(byte[] buffer, int offset,
                                     int length) throws Exception {

        // cipherStream exists only after finishHandshake, so this path depends on a completed
        // handshake.
        byte[] plainText = cipherStream.decrypt(buffer, offset, length);
        super.upstream.decodeIncoming(plainText, 0, plainText.length);
    }

    private synchronized void handleServerHello(byte[] buffer, int offset,
                                                int length) throws Exception {

        // The order matters: the params check must pass before the blocks are parsed,
        // sendKeyExchange needs handshakeData, and finishHandshake needs keyExchange's secret.
        // This method shares its monitor with send, so sends wait until the cipher objects are in
        // place.
        if (isAcceptable(buffer, offset, length)) {
            parseServerParams(buffer, offset, length);
            sendKeyExchange();
            finishHandshake();
        } else {
            throw new ProtocolException("Crypto offered by server is too weak");
        }
    }

    private void handleModeFour(byte[] buffer, int offset,
                                int length) throws Exception {

        applyModeChange((byte) 4, buffer, offset, length);
    }

    private void handleModeFive(byte[] buffer, int offset,
                                int length) throws Exception {

        applyModeChange((byte) 5, buffer, offset, length);
    }

    private synchronized void applyModeChange(byte mode, byte[] buffer,
                                              int offset,
                                              int length) throws Exception {

        // At level 10, the mode is applied before the command is decrypted, so the command is read
        // under the new mode. At other levels, the command is decrypted with the current session,
        // and the mode changes only in resetCipher.
        if (isUnencryptedLevel()) {
            cipherSession.setMode(mode);
            cipherStream.setSession(cipherSession);
        }

        processModeChange(mode, cipherStream.decrypt(buffer, offset, length));
    }

    private boolean isUnencryptedLevel() {

        // 0x0a is level 10, which translateLevel assigns to profile level 2.
        return params.getEncryptionLevel() == 0x0a;
    }

    private void processModeChange(byte mode, byte[] command) throws Exception {

        // The decrypted command has one skipped byte followed by four 8-byte fields at offsets 1,
        // 9, 17 and 25. It must therefore hold at least 33 bytes, or arraycopy throws.
        checkMode(mode);
        byte[] queirerD = new byte[8];
        byte[] answerD = new byte[8];
        byte[] unencryptKey = new byte[8];
        byte[] encryptKey = new byte[8];
        int offset = 1;

        System.arraycopy(command, offset, queirerD, 0, 8);
        offset += 8;

        System.arraycopy(command, offset, answerD, 0, 8);
        offset += 8;

        System.arraycopy(command, offset, unencryptKey, 0, 8);
        offset += 8;

        System.arraycopy(command, offset, encryptKey, 0, 8);

        // Passes only if the third field XORed with the session challenge equals the fourth field,
        // byte by byte. On success, the mode byte is echoed downstream first. The cipher is then
        // rekeyed with the second field as primary key and the first as secondary key.
        if (verifyChallenge(unencryptKey, cipherSession.getChallenge(), encryptKey)) {
            sendMode(mode);
            resetCipher(mode, answerD, queirerD);

        } else {
            throw new ProtocolException("Invalid mode change command");
        }
    }

    private void checkMode(byte mode) throws ProtocolException {

        if (mode != 4 && mode != 5) {
            throw new ProtocolException("Bad SecureICA mode: " + mode);
        }
    }

    private static boolean verifyChallenge(byte[] queirerD, byte[] answerQ,
                                           byte[] unencryptKey) {

        // The length comes from the third argument, and the first two arguments must match it.
        // Example: bytes 0x0F and 0xF0 need 0xFF in the third.
        int length = unencryptKey.length;

        if (queirerD.length != length || answerQ.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {

            if ((queirerD[i] ^ answerQ[i]) != unencryptKey[i]) {
                return false;
            }
        }

        return true;
    }

    private void sendMode(byte mode) throws Exception {
        byte[] msg = { mode };
        super.downstream.send(msg, 0, msg.length);
    }

    private void resetCipher(byte mode, byte[] encryptKey,
                             byte[] origEncryptKey) throws Exception {

        cipherSession.setMode(mode);
        cipherSession.setPrimaryKey(encryptKey);
        cipherSession.setSecondaryKey(origEncryptKey);
        cipherStream.setSession(cipherSession);
    }

    private boolean isAcceptable(byte[] buffer, int offset, int length) {

        // The body is parsed from its start as server CryptoParams. The server is accepted unless
        // some local field is larger than the server's; for example, a local prime size of 2048
        // against a server's 1024 is rejected.
        CryptoParams serverParams = new CryptoParams(buffer, offset, length);

        return !serverParams.isExceededBy(params);
    }

    private void parseServerParams(byte[] buffer, int offset, int length) {

        handshakeData = new HandshakeBlock(buffer, offset, length);
    }

    private void sendKeyExchange() throws Exception {

        byte[][] encryptKey = { handshakeData.getSecondBlock() };
        byte[] shl = handshakeData.getFirstBlock();
        keyExchange = new KeyExchange(encryptKey, shl, random);

        byte[] header = { 3 };
        byte[] dhPublicKey = keyExchange.getPublicKey();
        // Layout: type byte 3, then the shorts 1, 6 and the key length, then the key itself. A
        // 128-byte key gives 1 + 6 + 128 = 135 bytes; putShort returns the next free offset.
        int size = header.length + 6 + dhPublicKey.length;
        byte[] message = new byte[size];
        int offset = 0;
        message[offset++] = header[0];
        offset = ByteUtil.putShort(message, offset, 1);
        offset = ByteUtil.putShort(message, offset, 6);
        offset = ByteUtil.putShort(message, offset, dhPublicKey.length);
        System.arraycopy(dhPublicKey, 0, message, offset, dhPublicKey.length);

        super.downstream.send(message, 0, message.length);
    }

    private void finishHandshake() throws CryptoException {

        // From here on, send encrypts outgoing data and incoming type 0 messages are refused.
        byte[] key = keyExchange.getSecretKey();
        cipherSession = new CipherSession(key, params);
        cipherStream = new CipherStream(cipherSession, random);
        plaintextAllowed = false;
        encryptionActive = true;
    }

    /**
     * Re-enables plaintext input but leaves encryptionActive set, so outgoing sends stay
     * encrypted. cipherSession is dereferenced, so this needs a completed handshake.
     */
    public void reset() {

        super.reset();
        cipherSession.reset();
        plaintextAllowed = true;

        try {
            cipherStream.setSession(cipherSession);
        } catch (CryptoException ce) {}
    }

    public void writeParams(OutputBuffer buffer) {

        // params is null until initParams has run.
        params.writeTo(buffer);
    }

    public void initParams(IcaProfile profile) throws ModuleException {

        try {
            params = new CryptoParams(profile);
        } catch (CryptoException ce) {
            throw new ModuleInitException(ce, this);
        }
    }

    public void decodeIncoming(byte[] buffer, int offset,
                               int length) throws Exception {

        // Before activation, messages pass upstream unchanged, with no type byte handling.
        if (super.isActive()) {
            handleMessage(buffer, offset, length);
        } else {
            super.upstream.decodeIncoming(buffer, offset, length);
        }
    }

    public synchronized void send(byte[] buffer, int offset,
                                  int length) throws Exception {

        if (!super.isActive()) {
            super.downstream.send(buffer, offset, length);
        } else if (encryptionActive) {

            // Byte 0 of the returned array is overwritten with type 1 before sending.
            byte[] encryptedBuf = cipherStream.encrypt(buffer, offset, length,
                    1);
            encryptedBuf[0] = 1;
            super.downstream.send(encryptedBuf, 0, encryptedBuf.length);
        } else {

            // The type 0 byte goes just before the data. If offset is at least 1, it is written
            // into the caller's buffer at offset - 1. Otherwise, the data is copied into a new
            // array one byte longer. Example: offset 0 and length 5 give a 6-byte array with the
            // data at indexes 1 to 5.
            if (offset < 1) {
                byte[] unencryptedBuf = new byte[length + 1];
                System.arraycopy(buffer, offset, unencryptedBuf, 1,
                                 length);
                buffer = unencryptedBuf;
                offset = 1;
            }

            buffer[offset - 1] = 0;
            offset--;
            length++;
            super.downstream.send(buffer, offset, length);
        }
    }
}
