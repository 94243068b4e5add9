package com.pelvaro.client.io.net.ip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.PlatformInfo;
import com.pelvaro.client.icaprofile.LightweightProfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/** Connections made through SocketConnector.connect with the proxy settings read from a profile. */
public class SocketConnectorTest {
    @BeforeClass
    public static void detectPlatform() {
        PlatformInfo.detectPlatform();
    }

    private static ProxySettings settings(String... keyValues) {
        LightweightProfile profile = new LightweightProfile();
        for (int i = 0; i < keyValues.length; i += 2) {
            profile.setString(keyValues[i], keyValues[i + 1]);
        }
        return new ProxySettings(profile);
    }

    /** Connects to the target through the settings and checks that the bytes come back. */
    private static void assertEchoes(String host, int port, ProxySettings settings, LoopbackPeer... peers)
            throws Exception {
        Socket socket = SocketConnector.connect(host, port, settings, null, null);
        socket.getOutputStream().write("ping".getBytes("ASCII"));
        socket.getOutputStream().flush();
        byte[] back = new byte[4];
        new DataInputStream(socket.getInputStream()).readFully(back);
        socket.close();
        assertEquals("ping", new String(back, "ASCII"));
        for (LoopbackPeer peer : peers) {
            peer.join(5000);
            assertNull(peer.failure);
        }
    }

    private static final String TUNNEL_OK = "HTTP/1.0 200 Connection established\r\n\r\n";

    /** An HTTP proxy peer that lets one CONNECT through and echoes the tunnel. */
    private static LoopbackPeer.Script connectOk(final LoopbackPeer[] self) {
        return new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                self[0].readHead(in);
                out.write(TUNNEL_OK.getBytes("ASCII"));
                LoopbackPeer.echo(in, out);
            }
        };
    }

    @Test
    public void httpConnectAnswersBasicChallengeWithConfiguredCredentials() throws Exception {
        final LoopbackPeer[] proxy = new LoopbackPeer[1];
        proxy[0] = new LoopbackPeer(new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                proxy[0].readHead(in);
                out.write(("HTTP/1.0 407 Proxy Authentication Required\r\n"
                        + "Proxy-Authenticate: Basic realm=\"corp\"\r\n\r\n").getBytes("ASCII"));
            }
        }, connectOk(proxy));
        assertEchoes("sessionhost", 1494, settings("ProxyType", "Secure", "ProxyHost", proxy[0].address(),
                "ProxyUsername", "ann", "ProxyPassword", "pw"), proxy[0]);

        String first = proxy[0].seen.get(0);
        String second = proxy[0].seen.get(1);
        assertTrue(first, first.startsWith("CONNECT sessionhost:1494 HTTP/1.0\r\n"));
        assertFalse(first, first.contains("Proxy-Authorization"));
        String token = Base64.getEncoder().encodeToString("ann:pw".getBytes("ASCII"));
        assertTrue(second, second.contains("Proxy-Authorization:Basic " + token + "\r\n"));
    }

    @Test
    public void httpConnectSendsNoPasswordToADigestChallenge() throws Exception {
        final LoopbackPeer[] proxy = new LoopbackPeer[1];
        proxy[0] = new LoopbackPeer(new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                proxy[0].readHead(in);
                out.write(("HTTP/1.0 407 Proxy Authentication Required\r\n"
                        + "Proxy-Authenticate: Digest realm=\"corp\", nonce=\"n1\"\r\n\r\n").getBytes("ASCII"));
            }
        }, connectOk(proxy));
        try {
            SocketConnector.connect("sessionhost", 1494, settings("ProxyType", "Secure", "ProxyHost",
                    proxy[0].address(), "ProxyUsername", "ann", "ProxyPassword", "pw"), null, null).close();
        } catch (IOException expected) {
        }
        assertEquals(1, proxy[0].seen.size());
    }

    @Test
    public void socks5SendsUsernameAndPasswordThenConnectsByName() throws Exception {
        final byte[][] got = new byte[3][];
        LoopbackPeer proxy = new LoopbackPeer(new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                got[0] = new byte[4];
                in.readFully(got[0]);
                out.write(new byte[] {5, 2});
                out.flush();
                got[1] = new byte[1 + 1 + 3 + 1 + 2];
                in.readFully(got[1]);
                out.write(new byte[] {1, 0});
                got[2] = new byte[5 + "sessionhost".length() + 2];
                in.readFully(got[2]);
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                LoopbackPeer.echo(in, out);
            }
        });
        assertEchoes("sessionhost", 1494, settings("ProxyType", "SocksV5", "ProxyHost", proxy.address(),
                "ProxyUsername", "ann", "ProxyPassword", "pw"), proxy);

        assertArrayEquals(new byte[] {5, 2, 0, 2}, got[0]);
        assertArrayEquals(new byte[] {1, 3, 'a', 'n', 'n', 2, 'p', 'w'}, got[1]);
        assertArrayEquals(new byte[] {5, 1, 0, 3, 11}, java.util.Arrays.copyOf(got[2], 5));
        assertEquals("sessionhost", new String(got[2], 5, 11, "ASCII"));
        assertEquals(1494, ((got[2][16] & 0xff) << 8) | (got[2][17] & 0xff));
    }

    @Test
    public void socksFallsBackToVersion4WhenTheServerAnswersLikeOne() throws Exception {
        final byte[] request = new byte[9 + "sessionhost".length() + 1];
        LoopbackPeer proxy = new LoopbackPeer(new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                in.readFully(new byte[4]);
                out.write(new byte[] {0, 91, 0, 0, 0, 0, 0, 0});
                out.flush();
            }
        }, new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                in.readFully(request);
                out.write(new byte[] {0, 90, 0, 0, 0, 0, 0, 0});
                LoopbackPeer.echo(in, out);
            }
        });
        assertEchoes("sessionhost", 1494, settings("ProxyType", "Socks", "ProxyHost", proxy.address()), proxy);

        // SOCKS 4a: version, CONNECT, port, address 0.0.0.1, empty user id, then the name
        assertArrayEquals(new byte[] {4, 1, 0x05, (byte) 0xD6, 0, 0, 0, 1, 0}, java.util.Arrays.copyOf(request, 9));
        assertEquals("sessionhost\0", new String(request, 9, 12, "ASCII"));
    }

    @Test
    public void targetInTheExcludeListIsReachedDirectly() throws Exception {
        LoopbackPeer server = new LoopbackPeer(new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                LoopbackPeer.echo(in, out);
            }
        });
        // the proxy named here does not exist: only a direct connection can succeed
        assertEchoes(server.server.getInetAddress().getHostAddress(), server.server.getLocalPort(),
                settings("ProxyType", "Secure", "ProxyHost", "noproxy.invalid:1", "ProxyExcludeList",
                        "intranet;" + server.server.getInetAddress().getHostAddress()), server);
    }

    @Test
    public void scriptSettingFetchesAChunkedInsFileAndUsesItsProxy() throws Exception {
        final LoopbackPeer[] proxy = new LoopbackPeer[1];
        proxy[0] = new LoopbackPeer(connectOk(proxy));
        final String ins = "[Proxy]\r\nProxy_Enable=1\r\nUse_Same_Proxy=1\r\nHTTP_Proxy_Server=" + proxy[0].address() + "\r\n";
        final LoopbackPeer[] web = new LoopbackPeer[1];
        web[0] = new LoopbackPeer(new LoopbackPeer.Script() {
            public void run(DataInputStream in, OutputStream out) throws IOException {
                web[0].readHead(in);
                String body = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + Integer.toHexString(10) + "\r\n" + ins.substring(0, 10) + "\r\n"
                        + Integer.toHexString(ins.length() - 10) + ";x=y\r\n" + ins.substring(10) + "\r\n0\r\n\r\n";
                out.write(body.getBytes("ASCII"));
            }
        });
        assertEchoes("sessionhost", 1494, settings("ProxyType", "Script",
                "ProxyAutoConfigURL", "http://" + web[0].address() + "/proxy.ins"), web[0], proxy[0]);

        assertTrue(web[0].seen.get(0), web[0].seen.get(0).startsWith("GET /proxy.ins HTTP/1.1\r\n"));
        assertTrue(proxy[0].seen.get(0), proxy[0].seen.get(0).startsWith("CONNECT sessionhost:1494 "));
    }

    @Test
    public void sslRelayWrapsTheConnectionAndAsksForTheTarget() throws Exception {
        // the relay is the JDK's TLS 1.0 server with server.p12 ("localhost", signed by testca.crt)
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/server.p12"), password);
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLSv1");
        context.init(managers.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] {"TLSv1"});
        server.setEnabledCipherSuites(new String[] {"SSL_RSA_WITH_3DES_EDE_CBC_SHA"});
        final byte[] request = new byte[5 + "sessionhost".length() + 2];
        Thread relay = new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    in.readFully(new byte[in.readUnsignedShort() & 0xff]);
                    out.write(new byte[] {5, 0});
                    in.readFully(request);
                    out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    LoopbackPeer.echo(in, out);
                    socket.close();
                } catch (IOException e) {
                }
            }
        };
        relay.start();
        assertEchoes("sessionhost", 1494, settings("SSLEnable", "On", "SSLProxyHost", "localhost:" + server.getLocalPort(),
                "SSLNoCACerts", "1", "SSLCACert0", "testca.crt"));
        assertEquals("sessionhost", new String(request, 5, 11, "ASCII"));
        assertEquals(1494, ((request[16] & 0xff) << 8) | (request[17] & 0xff));
    }

    @Test
    public void caCertCountFromUserSettings() {
        LightweightProfile profile = new LightweightProfile();
        profile.setString("SSLCACert0", "testca.crt");
        profile.setStringInSection("user", "WFClient", "SSLNoCACerts", "1", false);
        assertArrayEquals(new String[] {"testca.crt"}, new ProxySettings(profile).getAutoDetector().getCaCerts());
    }

    @Test
    public void bypassListRules() {
        assertTrue(new ProxyBypassList("<local>").matches("intranet:80"));
        assertFalse(new ProxyBypassList("<local>").matches("www.corp.com:80"));
        assertTrue(new ProxyBypassList("*.corp.com").matches("Srv.Corp.com:1494"));
        assertTrue(new ProxyBypassList("10.*").matches("10.1.2.3:1494"));
        assertFalse(new ProxyBypassList("10.*").matches("110.1.2.3:1494"));
        // an entry with a port matches that port only
        assertTrue(new ProxyBypassList("a.com;srv:2598").matches("srv:2598"));
        assertFalse(new ProxyBypassList("a.com;srv:2598").matches("srv:1494"));
        assertTrue(new ProxyBypassList("a.com, b.com").matches("b.com:1494"));
        assertFalse(new ProxyBypassList("").matches("b.com:1494"));
    }
}
