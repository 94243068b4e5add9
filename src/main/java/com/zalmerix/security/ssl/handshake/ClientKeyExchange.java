/*
 * Carries the encrypted pre-master secret of the ClientKeyExchange message. For TLS 1.0 the bytes
 * are framed as a vector with a 16-bit length; for any other version they are written and read
 * raw.
 */
package com.zalmerix.security.ssl.handshake;

import com.zalmerix.security.ssl.Codec;
import com.zalmerix.tls.ProtocolVersion;
import com.zalmerix.tls.ProtocolVersions;
import java.io.IOException;
import java.io.InputStream;

class ClientKeyExchange
extends HandshakeMessage {
    private byte[] encryptedPreMaster;
    private ProtocolVersion version;

    ClientKeyExchange(byte[] encryptedPreMaster, ProtocolVersion version) {
        super();

        this.encryptedPreMaster = encryptedPreMaster;
        this.version = version;
    }

    ClientKeyExchange(InputStream strm, ProtocolVersion v)
    throws IOException {
        super();

        this.version = v;
        if(v.equals(ProtocolVersions.TLS1))
            encryptedPreMaster = Codec.readVector16(strm);
        else {
            // With no length prefix, the entire rest of the stream is taken as the encrypted
            // secret, so the stream must hold only this body.
            encryptedPreMaster = new byte[strm.available()];
            Codec.readFully(encryptedPreMaster, strm);
        }
    }

    byte[] getEncryptedPreMaster() { return this.encryptedPreMaster; }

    void writeBody() {
        setLength(48);
		
        try {
			if(version.equals(ProtocolVersions.TLS1))
                Codec.writeVector16(encryptedPreMaster, out);
            else
                out.write(encryptedPreMaster);

        } catch (IOException impossible) {
        }
    }

    int getHandshakeType() {
        return HandshakeType.CLIENT_KEY_EXCHANGE;
    }
}
