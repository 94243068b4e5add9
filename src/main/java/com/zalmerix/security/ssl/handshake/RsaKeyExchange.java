/*
 * Holds an RSA ServerKeyExchange: the server's params, the signature over them, and the temporary
 * RSA public key that ClientHandshakeState reads.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.c.d.keys.RsaPublicKeyImpl;
import java.io.ByteArrayInputStream;
import java.io.IOException;

class RsaKeyExchange
extends HandshakeMessage {
    private RsaPublicKeyImpl publicKey;
    private byte[] params;
    private byte[] signature;

    RsaPublicKeyImpl getPublicKey() { return this.publicKey; }

    int getHandshakeType() { return HandshakeType.SERVER_KEY_EXCHANGE; }

    byte[] getParams() { return this.params; }
    byte[] getSignature() { return this.signature; }

    RsaKeyExchange(byte[] params, byte[] signature) {
        super();
        this.params = params;
        this.signature = signature;
    }

    /**
     * Always throws, so instances come only from the array constructor, which leaves publicKey
     * null.
     */
    RsaKeyExchange(ByteArrayInputStream strm)
    throws IOException {
        super();
        throw new IOException("Problem constructing RSA public key.");
    }

    void writeBody() {
        try {
            // Params and signature are written back to back with no extra framing, so the length
            // is their sum.
            setLength(params.length + signature.length);
            out.write(params);
            out.write(signature);
        } catch (IOException impossible) {
        }
    }
}
