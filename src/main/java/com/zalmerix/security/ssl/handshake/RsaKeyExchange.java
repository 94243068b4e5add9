package com.zalmerix.security.ssl.handshake;

import com.zalmerix.c.d.keys.RsaPublicKeyImpl;
import java.io.ByteArrayInputStream;
import java.io.IOException;

class RsaKeyExchange
extends HandshakeMessage {
    private RsaPublicKeyImpl publicKey;
    private byte[] modulus;
    private byte[] exponent;

    RsaPublicKeyImpl getPublicKey() { return this.publicKey; }

    int getHandshakeType() { return HandshakeType.SERVER_KEY_EXCHANGE; }

    byte[] getModulus() { return this.modulus; }
    byte[] getExponent() { return this.exponent; }

    RsaKeyExchange(byte[] m, byte[] e) {
        super();
        this.modulus = m;
        this.exponent = e;
    }

    RsaKeyExchange(ByteArrayInputStream strm)
    throws IOException {
        super();
        throw new IOException("Problem constructing RSA public key.");
    }

    void writeBody() {
        try {
            setLength(modulus.length + exponent.length);
            out.write(modulus);
            out.write(exponent);
        } catch (IOException impossible) {
        }
    }
}
