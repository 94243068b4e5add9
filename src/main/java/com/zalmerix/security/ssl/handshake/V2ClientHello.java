/*
 * Represents a client hello in the SSL 2.0 compatible layout: a version, three 16-bit lengths for
 * the cipher list, session id and challenge, then those three fields. The stream constructor keeps
 * only suites that are both known and present in the given names. toClientHello converts the
 * message into a ClientHello whose random is derived from the challenge.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.c.keyblock.AlgorithmId;
import com.zalmerix.c.keyblock.SecurityParameters;
import com.zalmerix.security.ssl.Codec;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;
import com.zalmerix.keystore.SessionId;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

class V2ClientHello
extends HandshakeMessage {
    private byte[] sessionId;
    private SecurityParameters[] cipherSuites;
    private byte[] challenge;
    private ProtocolVersion version;

    byte[] getSessionId() { return this.sessionId; }

    public int getType() { return 0; }

    ProtocolVersion getVersion() { return this.version; }

    byte[] getChallenge() { return this.challenge; }

    SecurityParameters[] getCipherSuites() { return this.cipherSuites; }

    V2ClientHello(SessionId i, SecurityParameters[] c,
                      ProtocolVersion v, byte[] challenge) {

        super();
        // The session id is held as the raw bytes taken from the SessionId.
        this.sessionId = i.getBytes();
        this.cipherSuites = c;
        this.version = v;
        this.challenge = challenge;
    }

    V2ClientHello(InputStream strm, Vector names)
    throws IOException, IllegalArgumentException {
        super();

        version = new ProtocolVersion(strm);
        // All three lengths are read up front because the fields follow in the order cipher list,
        // session id, challenge.
        int suiteLen = Codec.readUint16(strm);
        int sessionIdLen = Codec.readUint16(strm);
        int challengeLen = Codec.readUint16(strm);
        
        SecurityParameters candid;
        // SSL 2.0 suite entries are three bytes each, so a length of 9 gives 3 entries. Unknown
        // entries, and entries not contained in names, are dropped.
        int count = suiteLen / 3;
        Vector list = new Vector(count);

        for(int i = 0; i < count; i++) {
            try {
                candid = AlgorithmId.readSuite(strm, ProtocolVersions.SSL2);
                if(names.contains(candid))
                    list.addElement(candid);
            } catch (NoSuchAlgorithmException skip) {}
        }
        cipherSuites = new SecurityParameters[list.size()];
        list.copyInto(cipherSuites);

        sessionId = new byte[sessionIdLen];
        Codec.readFully(sessionId, strm);

        challenge = new byte[challengeLen];
        Codec.readFully(challenge, strm);
    }

    ClientHello toClientHello()
    throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(32);

        // the random value is the challenge padded with leading zeros
        // to 32 bytes; if it is longer, only its last 32 bytes are taken
        if(challenge.length <= 32) {
            // For a 16-byte challenge, 16 zero bytes are written first, followed by the challenge.
            for(int i = 0; i < 32 - challenge.length; i++) {
                out.write(0);
            }
            out.write(challenge);
        } else {
            // For a 40-byte challenge, bytes 8 through 39 are taken.
            for(int i = (challenge.length - 32); i < challenge.length; i++) {
                out.write(challenge[i]);
            }
        }

        Random random = new Random(out.toByteArray());

        //clean up
        out.reset();

        // The challenge-based random, the raw session id, the kept suites and the version carry
        // over to the new ClientHello.
        SessionId sid = new SessionId(sessionId);
        return new ClientHello(sid, cipherSuites, version, random);
    }

    void writeBody() {
        setCapacity(128);
		
		// This tmpOut doesn't need to be reset since its a new one every time
		// writeBody is called.
        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
        try {
            int id;
            // Each suite id is written as three bytes, high to low, since OutputStream.write keeps
            // only the low 8 bits of each shift. Ids 3 and 4 are followed by three more fixed
            // bytes, so suites with ids 3 and 10 give a cipher list of 9 bytes.
            for(int i = 0; i < cipherSuites.length; i++) {
                id = cipherSuites[i].getId();
                tmpOut.write(id >> 16);
                tmpOut.write(id >> 8);
                tmpOut.write(id);

                switch(id) {
                    case 3:
                        tmpOut.write(2);
                        tmpOut.write(0);
                        tmpOut.write(128);
                        break;

                    case 4:
                        tmpOut.write(1);
                        tmpOut.write(0);
                        tmpOut.write(128);
                        break;

                    default:
                        break;
                }
            }

            // The suites are buffered first because their byte length must be written after the
            // version and ahead of the session id and challenge lengths.
            out.write(version.toBytes());
            Codec.writeUint16(tmpOut.size(), out);
            Codec.writeUint16(sessionId.length, out);
            Codec.writeUint16(challenge.length, out);
            out.write(tmpOut.toByteArray());
            out.write(sessionId);
            out.write(challenge);
			
        } catch (IOException impossible) {
        }
    }

    int getHandshakeType() {
        return HandshakeType.CLIENT_HELLO;
    }
}
