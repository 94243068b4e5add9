package com.zalmerix.security.ssl.handshake;

/**
 * ServerHelloDone
 *
 * The server's sign that its hello messages are complete; it has no body.
 */
class ServerHelloDone extends HandshakeMessage {
    void writeBody() {
        setLength(0);
    }

    int getHandshakeType() {
        return HandshakeType.SERVER_HELLO_DONE;
    }
}
