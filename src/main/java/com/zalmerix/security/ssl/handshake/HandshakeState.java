/*
 * Base of the client handshake state machine. Each state handles one incoming message at a time
 * and moves on by installing another state through context.setHandler.
 */
package com.zalmerix.security.ssl.handshake;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

abstract class HandshakeState
implements HandshakeType {
    protected ClientHandshake context;

    HandshakeState(ClientHandshake context) {
        super();
        this.context = context;
    }

    /**
     * Starts a renegotiation. The hashes are reset first so nothing from the earlier handshake
     * remains in them when the new ClientHello goes out.
     */
    protected void startHandshake()
    throws IOException {
        context.resetHashes();
        context.setHandler(new ReadyState(context));
        context.sendClientHello();
    }
    abstract void handleMessage(HandshakeMessage message)
    throws IOException, NoSuchAlgorithmException,
                InvalidKeyException, SignatureException;
}
