package com.zalmerix.security.ssl.handshake;

import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.keystore.SessionId;
import java.io.IOException;
import java.io.InputStream;

/**
 * ServerHello
 *
 * This message is sent from server to client in response to a client hello
 * message. It carries information such as the session id and cipher suite to
 * be used for the connection.
 */
class ServerHello
extends HandshakeMessage {
    private SessionId sessionId;
    private int cipherSuite;
    private Random random;
    private ProtocolVersion version;

    /** Get the session id for this server hello. */
    SessionId getSessionId() { return this.sessionId; }
    /** Get the random bytes for this server hello. */
    Random getRandom() { return this.random; }
    /** Get the protocol version for this server hello. */
    ProtocolVersion getVersion() { return this.version; }
    /** Get the integer value representing the cipher suite for this server hello. */
    int getCipherSuite() { return this.cipherSuite; }

    /**
     * Construct a ServerHello from the arguments.
     *
     * @param sessionId the session id
     * @param cipherSuite the cipher suite id for the cipher suite the server
     *             wishes to use in the connection
     * @param random the random bytes
     * @param version the protocol version used here
     */
    ServerHello(SessionId sessionId, int cipherSuite, Random random, ProtocolVersion version) {

        super();
        this.sessionId = sessionId;
        this.cipherSuite = cipherSuite;
        this.random = random;
        this.version = version;
    }

    /**
     * Construct a ServerHello given the raw message from the server.
     *
     * @param strm    the InputStream of bytes from the server message
     */
    ServerHello(InputStream strm)
    throws IOException {
        super();

        version = new ProtocolVersion(strm);
        random = new Random(strm);
        sessionId = new SessionId(strm);
        cipherSuite = strm.read() << 8;
        cipherSuite |= strm.read();
        strm.read();
    }

    /**
     * Write the body of this ServerHello to the underlying output stream.
     */
    void writeBody() {
        setLength(68);
        try {
            byte[] ver = version.toBytes();
            byte[] rand = random.getBytes();
            byte[] sess = sessionId.toBytes();

            out.write(ver);
            out.write(rand);
            out.write(sess);
            out.write(cipherSuite >> 8);
            out.write(cipherSuite);
            out.write(0);
        } catch (IOException ignore) {
        }
    }

    int getHandshakeType() {
        return HandshakeType.SERVER_HELLO;
    }
}
