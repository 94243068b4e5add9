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
    private byte[] serverParams;
    private SecurityParameters[] certificates;
    private byte[] signature;
    private ProtocolVersion version;

    byte[] getServerParams() { return this.serverParams; }

    public int getType() { return 0; }

    ProtocolVersion getVersion() { return this.version; }

    byte[] getSignature() { return this.signature; }

    SecurityParameters[] getCertificates() { return this.certificates; }

    V2ClientHello(SessionId i, SecurityParameters[] c,
                      ProtocolVersion v, byte[] sig) {

        super();
        this.serverParams = i.getBytes();
        this.certificates = c;
        this.version = v;
        this.signature = sig;
    }

    V2ClientHello(InputStream strm, Vector names)
    throws IOException, IllegalArgumentException {
        super();

        version = new ProtocolVersion(strm);
        int suiteLen = Codec.readUint16(strm);
        int serverParamsLen = Codec.readUint16(strm);
        int signatureLen = Codec.readUint16(strm);
        
        SecurityParameters candid;
        int count = suiteLen / 3;
        Vector list = new Vector(count);

        for(int i = 0; i < count; i++) {
            try {
                candid = AlgorithmId.readSuite(strm, ProtocolVersions.SSL2);
                if(names.contains(candid))
                    list.addElement(candid);
            } catch (NoSuchAlgorithmException skip) {}
        }
        certificates = new SecurityParameters[list.size()];
        list.copyInto(certificates);

        serverParams = new byte[serverParamsLen];
        Codec.readFully(serverParams, strm);

        signature = new byte[signatureLen];
        Codec.readFully(signature, strm);
    }

    ClientHello toClientHello()
    throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(32);

        // the random value is the signature padded with leading zeros
        // to 32 bytes; if it is longer, only its last 32 bytes are taken
        if(signature.length <= 32) {
            for(int i = 0; i < 32 - signature.length; i++) {
                out.write(0);
            }
            out.write(signature);
        } else {
            for(int i = (signature.length - 32); i < signature.length; i++) {
                out.write(signature[i]);
            }
        }

        Random random = new Random(out.toByteArray());

        //clean up
        out.reset();

        SessionId sid = new SessionId(serverParams);
        return new ClientHello(sid, certificates, version, random);
    }

    void writeBody() {
        setCapacity(128);
		
		// This tmpOut doesn't need to be reset since its a new one every time
		// writeBody is called.
        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
        try {
            int id;
            for(int i = 0; i < certificates.length; i++) {
                id = certificates[i].getId();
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

            out.write(version.toBytes());
            Codec.writeUint16(tmpOut.size(), out);
            Codec.writeUint16(serverParams.length, out);
            Codec.writeUint16(signature.length, out);
            out.write(tmpOut.toByteArray());
            out.write(serverParams);
            out.write(signature);
			
        } catch (IOException impossible) {
        }
    }

    int getHandshakeType() {
        return HandshakeType.CLIENT_HELLO;
    }
}
