/*
 * Represents a ClientHello handshake message, either built from its fields or parsed from a
 * stream. It is encoded as the version, the random, the session id, the cipher suite list behind a
 * 16-bit byte length, and a single null compression method.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.c.keyblock.AlgorithmId;
import com.zalmerix.c.keyblock.SecurityParameters;
import com.zalmerix.security.ssl.Codec;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;
import com.zalmerix.keystore.SessionId;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

class ClientHello
extends HandshakeMessage {
    private SessionId sessionId;
    private SecurityParameters[] cipherSuites;
    private Random random;
    private ProtocolVersion version;

    SessionId getSessionId() { return this.sessionId; }
    Random getRandom() { return this.random; }
    ProtocolVersion getVersion() { return this.version; }
    SecurityParameters[] getCipherSuites() { return this.cipherSuites; }

    ClientHello(SessionId i, SecurityParameters[] c,
        ProtocolVersion v, Random r) {

        super();
        this.sessionId = i;
        this.cipherSuites = c;
        this.version = v;
        this.random = r;
    }

    ClientHello(InputStream strm)
    throws IOException, IllegalArgumentException {
        super();

        version = new ProtocolVersion(strm);
        random = new Random(strm);
        sessionId = new SessionId(strm);

        // The length field counts bytes and each suite takes two, so a value of 6 gives 3 suites.
        // Suites the AlgorithmId lookup does not know are skipped, so the resulting array can be
        // shorter than count.
        int count = Codec.readUint16(strm) / 2;
        Vector names = new Vector(count);

        for(int i = 0; i < count; i++) {
            try {
                names.addElement(
                    AlgorithmId.readSuite(strm, ProtocolVersions.TLS1));
            } catch (NoSuchAlgorithmException ignore) {
                ;
            }
        }
        cipherSuites = new SecurityParameters[names.size()];
        names.copyInto(cipherSuites);

        // read the compression methods length & the compression method
        strm.read();
        strm.read();
    }

    void writeBody() {
        setLength(128);
        try {
            out.write(version.toBytes());
            out.write(random.getBytes());
            out.write(sessionId.toBytes());

            // Each suite id is written as two bytes, high then low, since OutputStream.write keeps
            // only the low 8 bits. Id 0x002F gives 0x00 0x2F, and three suites give a length field
            // of 6.
            out.write(Codec.encodeUint16(2 * cipherSuites.length));
            for(int i = 0; i < cipherSuites.length; i++) {
                int id = cipherSuites[i].getId();
                out.write(id >> 8);
                out.write(id);
            }
            // Writes a compression list of length one holding method 0.
            out.write(1);
            out.write(0);
        } catch (IOException impossible) {
        }
    }

    int getHandshakeType() {
        return HandshakeType.CLIENT_HELLO;
    }
}
