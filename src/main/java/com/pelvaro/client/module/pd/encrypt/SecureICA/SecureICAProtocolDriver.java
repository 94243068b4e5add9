package com.pelvaro.client.module.pd.encrypt.SecureICA;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.FatalModuleException;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.protocoldriver.DriverDescriptor;
import com.pelvaro.client.module.protocoldriver.ProtocolDriver;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.net.ProtocolException;

/**
 * Protocol driver for SecureICA encryption.
 */
public final class SecureICAProtocolDriver extends ProtocolDriver {

    /** Key material parsed from the server's handshake */
    private KeyInfo keys;

    /** Random number generator object */
    private SecureRandomSource random;

    /** Variable to store the DiffieHellman key exchange object*/
    private DhKeyExchange keyExchange;

    /** Stores the SecureICA session data */
    private SessionKeyState session;

    /** Session cipher object */
    private RC5CbcCipher cipher;

    /** Flag indicating whether or not data being passed in is encrypted. */
    private boolean plainText = true;

    private Object lock = new Object();

    private static int counter = 0;

    /** Store SecureICA profile settings */
    private SecureIcaParams params;

    /** Flag to represent whether the handshake was completed */
    private boolean secureReady = false;

    /** Identifies this protocol driver and its capabilities. */
    private static final DriverDescriptor DRIVER_INFO = new DriverDescriptor("SecureICA", 1, 1, "PDCRYPT2",
            11);

    /** Construct a new protocol driver */
    public SecureICAProtocolDriver() {
        super(false, DRIVER_INFO);
        // Cache the RNG for speed, but it doesn't matter if we can't
        try {
            random = new SecureRandomSource();
        } catch (SecureIcaException e) {
            // Ignore error. Will be reported when starting to use
        }
    }

    /**
     * Routes a received packet according to its SecureICA header byte.
     */
    private void dispatch(byte[] data, int offset, int count) throws Exception {
        int index = offset;
        byte header = data[index++];
        int length = count - 1;
        switch (header) {
        case 2:
            handleHandshake(data, index, length);
            break;
        case 0:
            handleData(data, index, length);
            break;
        case 1:
            handleEncrypted(data, index, length);
            break;
        case 4:
            handleModeFour(data, index, length);
            break;
        case 5:
            handleModeFive(data, index, length);
            break;
        default:
            throw new ProtocolException("Unrecognised SecureICA header: "
                    + header);
        }
    }

    private void handleData(byte[] data, int offset, int count) throws Exception {
        if (plainText) {
            downstream.onData(data, offset, count);
        } else {
            throw new ProtocolException("Data should be encrypted");
        }
    }

    private void handleEncrypted(byte[] data, int offset, int count) throws Exception {
        byte[] decrypted = cipher.decrypt(data, offset, count);
        downstream.onData(decrypted, 0, decrypted.length);
    }

    private synchronized void handleHandshake(byte[] data, int offset, int count) throws Exception {
        if (isServerOfferAcceptable(data, offset, count)) {
            parseKeyInfo(data, offset, count);
            sendPublicKey();
            initCipher();
        } else {
            // If the server gives us a weaker level than we prefer, fail.
            throw new ProtocolException("Crypto offered by server is too weak");
        }
    }

    private void handleModeFour(byte[] data, int offset, int count) throws Exception {
        handleModeChange((byte) 4, data, offset, count);
    }

    private void handleModeFive(byte[] data, int offset, int count)
            throws Exception {
        handleModeChange((byte) 5, data, offset, count);
    }

    private synchronized void handleModeChange(byte mode, byte[] data,
            int offset, int count) throws Exception {
        if (isBasicLevel()) {
            session.setStage(mode);
            cipher.initCiphers(session);
        }
        applyModeChange(mode, cipher.decrypt(data, offset, count));
    }

    private boolean isBasicLevel() {
        return params.getEncryptionLevel() == 10;
    }

    private void applyModeChange(byte mode, byte[] data) throws Exception {
        checkMode(mode);
        int offset = 1; // Skip mode byte
        byte[] decryptIv = new byte[8];
        System.arraycopy(data, offset, decryptIv, 0, 8);
        offset += 8;
        byte[] encryptIv = new byte[8];
        System.arraycopy(data, offset, encryptIv, 0, 8);
        offset += 8;
        byte[] challenge = new byte[8];
        System.arraycopy(data, offset, challenge, 0, 8);
        offset += 8;
        byte[] response = new byte[8];
        System.arraycopy(data, offset, response, 0, 8);

        if (verifyResponse(challenge, session.getCipherIv(), response)) {
            sendHeader(mode);
            sendModeReply(mode, encryptIv, decryptIv);
        } else {
            throw new ProtocolException("Invalid mode change command");
        }
    }

    private void checkMode(byte mode) throws ProtocolException {
        if (mode != 4 && mode != 5) {
            throw new ProtocolException("Bad SecureICA mode: " + mode);
        }
    }

    private static boolean verifyResponse(byte[] challenge, byte[] nonce,
            byte[] response) {
        int length = response.length;
        if (challenge.length != length || nonce.length != length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if ((challenge[i] ^ nonce[i]) != response[i]) {
                return false;
            }
        }
        return true;
    }

    private void sendHeader(byte mode) throws Exception {
        byte[] reply = new byte[1];
        reply[0] = mode;
        callback.writeChunk(reply, 0, reply.length);
    }

    private void sendModeReply(byte mode, byte[] encryptIv, byte[] decryptIv)
            throws Exception {
        session.setStage(mode);
        session.setEncryptIv(encryptIv);
        session.setDecryptIv(decryptIv);
        cipher.initCiphers(session);
    }

    private boolean isServerOfferAcceptable(byte[] data, int offset, int count) {
        SecureIcaParams suggested = new SecureIcaParams(data, offset, count);
        return !suggested.exceeds(params);
    }

    private void parseKeyInfo(byte[] data, int offset, int count) {
        // Parse the params sent by the server, taking care of
        // the offsets and indices and put it in a new object
        keys = new KeyInfo(data, offset, count);
    }

    private void sendPublicKey() throws Exception {
        // Construct a new KeyAgreement for the given key
        byte[][] keyparam;
        byte[] key;
        keyparam = new byte[1][];
        keyparam[0] = keys.getKeyData();
        key = keys.getParamData();

        keyExchange = new DhKeyExchange(keyparam, key, random);

        // Create public key message
        byte[] header = new byte[1]; // need header data and pkb
        header[0] = 3;
        byte[] pkb = keyExchange.generatePublicKey();

        // Combine header, three shorts and pkb into one array
        int reply_offset = header.length + 6;
        byte[] by_reply = new byte[reply_offset + pkb.length];
        int index = 0;
        // Header type
        by_reply[index++] = header[0];
        index = PacketWriter.writeShort(by_reply, index, 1);
        index = PacketWriter.writeShort(by_reply, index, 6);
        index = PacketWriter.writeShort(by_reply, index, pkb.length);
        // Append the public key after the header fields
        System.arraycopy(pkb, 0, by_reply, index, pkb.length);
        // Send the public key message to the server
        callback.writeChunk(by_reply, 0, by_reply.length);
    }

    private void initCipher() throws SecureIcaException {
        byte[] agreedKey = keyExchange.computeSharedSecret();

        this.session = new SessionKeyState(agreedKey, params);
        this.cipher = new RC5CbcCipher(session, random);

        plainText = false;
        secureReady = true;
    }

    public void restoreDefault() {
        super.restoreDefault();
        session.markOverride();
        plainText = true;
        try {
            cipher.initCiphers(this.session);
        } catch (SecureIcaException e) {
            // Ignore error. Will be thrown later when data is used.
        }
    }

    /**
     * Stores the parameters sent by the client into an output stream
     * 
     * @param outstream
     *            The stream which to write to, to send the param data
     */
    public void writeHandshake(PatchableByteArrayOutputStream outstream) {
        params.writeTo(outstream);
    }

    /**
     * Reads the SecureICA configuration from the profile settings
     * 
     * @param pcp
     *            The profile settings
     * @exception FatalModuleException
     *                The configuration could not be loaded.
     * @see FatalModuleException
     */
    public void process(IcaProfileReader pcp) throws ModuleException {
        try {
            params = new SecureIcaParams(pcp);
        } catch (SecureIcaException e) {
            throw new FatalModuleException(e, this);
        }
    }

    /**
     * Processes a buffer of data read from the server.
     * 
     * @param data
     *            The data buffer
     * @param offset
     *            The offset in data where the valid data starts.
     * @param length
     *            The number of valid bytes in data.
     */
    public void onData(byte[] data, int offset, int length) throws Exception {
        if (!isEnabled()) {
            downstream.onData(data, offset, length);
        } else {
            dispatch(data, offset, length);
        }
    }

    /**
     * Sends data to the server.
     * 
     * @param data
     *            The data buffer
     * @param offset
     *            The offset in data where the valid data starts.
     * @param length
     *            The number of valid bytes in data.
     */
    public synchronized void writeChunk(byte[] data, int offset, int length) throws Exception {
        if (!isEnabled()) {
            callback.writeChunk(data, offset, length);
        } else if (secureReady) {
            byte[] encrypted = cipher.encrypt(data, offset, length, 1);
            encrypted[0] = 1;
            callback.writeChunk(encrypted, 0, encrypted.length);
        } else {
            if (offset < 1) {
                // Need to shift data up by one array position
                byte[] temp = new byte[length + 1];
                System.arraycopy(data, offset, temp, 1, length);
                data = temp;
                offset = 1;
            }
            data[offset - 1] = 0;
            callback.writeChunk(data, offset - 1, length + 1);
        }
    }
}
