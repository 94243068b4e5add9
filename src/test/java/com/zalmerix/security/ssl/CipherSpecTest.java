package com.zalmerix.security.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalmerix.c.keyblock.CipherSuites;
import com.zalmerix.c.keyblock.KeyBlock;
import com.zalmerix.tls.ProtocolVersions;

import org.junit.Test;

public class CipherSpecTest {

    @Test
    public void clientRecordsOpenOnTheServerSideAndTamperingIsCaught() throws Exception {
        byte[] master = new byte[48];
        byte[] clientRandom = new byte[32];
        byte[] serverRandom = new byte[32];
        for (int i = 0; i < 32; i++) {
            master[i] = (byte) i;
            clientRandom[i] = (byte) (i * 3);
            serverRandom[i] = (byte) (i * 7);
        }
        // the key block of each side: true gives the client's secrets, false the server's
        KeyBlock client = new KeyBlock(CipherSuites.RSA_3DES_EDE_CBC_SHA, master, clientRandom, serverRandom, ProtocolVersions.TLS1, true);
        KeyBlock server = new KeyBlock(CipherSuites.RSA_3DES_EDE_CBC_SHA, master, clientRandom, serverRandom, ProtocolVersions.TLS1, false);
        CipherSpec writer = new CipherSpec(client.createWriteCipher(), client.getWriteMac());
        CipherSpec reader = new CipherSpec(server.createReadCipher(), server.getReadMac());

        byte[] data = "ten bytes!".getBytes();
        byte[] record = writer.encode(23, ProtocolVersions.TLS1, data, 0, data.length);
        assertEquals(32, record.length);
        assertArrayEquals(data, reader.decode(23, ProtocolVersions.TLS1, record));

        record = writer.encode(23, ProtocolVersions.TLS1, data, 0, data.length);
        record[3] ^= 1;
        assertNull(reader.decode(23, ProtocolVersions.TLS1, record));
    }

    @Test
    public void sslThreeExportDesRecordsOpenOnTheServerSide() throws Exception {
        byte[] master = new byte[48];
        byte[] random = new byte[32];
        KeyBlock client = new KeyBlock(CipherSuites.RSA_EXPORT_DES40_CBC_SHA, master, random, random, ProtocolVersions.SSL3, true);
        KeyBlock server = new KeyBlock(CipherSuites.RSA_EXPORT_DES40_CBC_SHA, master, random, random, ProtocolVersions.SSL3, false);
        CipherSpec writer = new CipherSpec(client.createWriteCipher(), client.getWriteMac());
        CipherSpec reader = new CipherSpec(server.createReadCipher(), server.getReadMac());

        byte[] data = "ten bytes!".getBytes();
        assertArrayEquals(data, reader.decode(23, ProtocolVersions.SSL3, writer.encode(23, ProtocolVersions.SSL3, data, 0, data.length)));
    }
}
