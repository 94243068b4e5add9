package com.zalmerix.security.ssl;

import com.zalmerix.crypto.Cipher;
import com.zalmerix.crypto.MacAlgorithm;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;

import java.security.MessageDigest;

/**
 * The cipher and MAC of one direction of a connection, with the sequence number of its records.
 * A record is protected by appending the MAC of its contents (over the sequence number, type,
 * version for TLS 1.0, and length), padding it to the block size for a block cipher, and
 * encrypting the whole.
 */
public class CipherSpec {

    private Cipher cipher;
    private MacAlgorithm mac;
    private long sequence = 0;

    public CipherSpec(Cipher cipher, MacAlgorithm mac) {
        this.cipher = cipher;
        this.mac = mac;
    }

    private int blockSize() {
        int size = cipher.getBlockSize();
        return size > 1 ? size : 0;
    }

    private byte[] computeMac(int type, ProtocolVersion version, byte[] data, int offset, int length) {
        byte[] header = new byte[version.equals(ProtocolVersions.SSL3) ? 11 : 13];
        for (int i = 0; i < 8; i++)
            header[i] = (byte) (sequence >>> (56 - 8 * i));
        header[8] = (byte) type;
        if (header.length == 13) {
            header[9] = (byte) version.getMajorVersion();
            header[10] = (byte) version.getMinorVersion();
        }
        header[header.length - 2] = (byte) (length >> 8);
        header[header.length - 1] = (byte) length;
        mac.update(header);
        mac.update(data, offset, length);
        sequence++;
        return mac.doFinal();
    }

    /** Protects the contents of one record. */
    public byte[] encode(int type, ProtocolVersion version, byte[] data, int offset, int length) {
        byte[] digest = computeMac(type, version, data, offset, length);
        int block = blockSize();
        int padding = block == 0 ? 0 : block - (length + digest.length) % block;
        byte[] plain = new byte[length + digest.length + padding];
        System.arraycopy(data, offset, plain, 0, length);
        System.arraycopy(digest, 0, plain, length, digest.length);
        for (int i = length + digest.length; i < plain.length; i++)
            plain[i] = (byte) (padding - 1);
        return cipher.update(plain);
    }

    /** The contents of one protected record, or null if its padding or MAC is wrong. */
    public byte[] decode(int type, ProtocolVersion version, byte[] fragment) {
        int block = blockSize();
        if (block != 0 && fragment.length % block != 0)
            return null;
        byte[] plain = cipher.update(fragment);
        int length = plain.length - mac.getMacLength();
        if (block != 0) {
            if (plain.length == 0)
                return null;
            int padding = (plain[plain.length - 1] & 0xff) + 1;
            length -= padding;
            if (version.equals(ProtocolVersions.SSL3) ? padding > block : length < 0)
                return null;
            for (int i = plain.length - padding; i < plain.length && !version.equals(ProtocolVersions.SSL3); i++)
                if (plain[i] != plain[plain.length - 1])
                    return null;
        }
        if (length < 0)
            return null;
        byte[] digest = computeMac(type, version, plain, 0, length);
        byte[] received = new byte[digest.length];
        System.arraycopy(plain, length, received, 0, received.length);
        if (!MessageDigest.isEqual(digest, received))
            return null;
        byte[] data = new byte[length];
        System.arraycopy(plain, 0, data, 0, length);
        return data;
    }
}
