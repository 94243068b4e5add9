/*
 * Holds the Finished verify data and writes it unframed, with the length set from the data. When
 * parsed, the expected size depends on the version: 36 bytes for SSL 3.0 and 12 for any other
 * version.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finished
 *
 * This class handles the last message in the handshake. This message
 * contains the verify data over the handshake.
 */
class Finished
extends HandshakeMessage {
    private byte[] verifyData;

    Finished(byte[] d) {
        super();
        this.verifyData = d;
    }

    Finished(InputStream strm, ProtocolVersion version) {
        super();

        try {
            if (version.equals(ProtocolVersions.SSL3))
                verifyData = new byte[36];
            else
                verifyData = new byte[12];

            // A single read fills as much of the array as the stream supplies. An IOException is
            // dropped and leaves whatever was read so far.
            strm.read(verifyData);

        } catch (IOException ignore) {
        }
    }

    byte[] getVerifyData() { return this.verifyData; }

    void writeBody() {
        setLength(verifyData.length);
        try {
            out.write(verifyData);
        } catch (IOException impossible) {
        }
    }

    int getHandshakeType() {
        return HandshakeType.FINISHED;
    }
}
