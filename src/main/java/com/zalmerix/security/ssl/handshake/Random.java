package com.zalmerix.security.ssl.handshake;

import com.zalmerix.keystore.SSLContext;
import com.zalmerix.security.ssl.Codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * The random value of a hello message: 32 bytes, the first four the time in seconds; or, for an
 * SSL 2.0 hello, a challenge of another length.
 */
class Random {

    private byte[] bytes;

    /** A new hello random. */
    Random() {
        this(32);
        int time = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++)
            bytes[i] = (byte) (time >> (24 - 8 * i));
    }

    /** length new random bytes. */
    Random(int length) {
        bytes = new byte[length];
        SSLContext.getRandom().nextBytes(bytes);
    }

    Random(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Reads the 32 bytes of a hello random. */
    Random(InputStream in) throws IOException {
        bytes = new byte[32];
        Codec.readFully(bytes, in);
    }

    byte[] getBytes() {
        return bytes;
    }
}
