package com.pelvaro.sdk.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.sdk.security.certificate.CertificateRevocationCache;
import com.pelvaro.sdk.security.exceptions.SslCertificateLoaderException;
import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.ssl.ALLConnectionModel;
import com.pelvaro.sdk.security.ssl.ConnectionModel;
import com.pelvaro.sdk.security.ssl.SslProtocolVersion;
import com.pelvaro.zalmerix.net.ssl.SslSocket2;
import com.zalmerix.certificate.CertificateManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.util.Vector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SDK's SSL sockets against the JDK's server (server.p12: "localhost" signed by "Test CA",
 * both SHA1withRSA).
 */
public class SslSocketTest {
    static {
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        // sessions without the extended master secret, so that they can be resumed
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
    }

    private static final char[] PASSWORD = "changeit".toCharArray();

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    private static KeyStore keys(String file) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(SslSocketTest.class.getResourceAsStream(file), PASSWORD);
        return keys;
    }

    /**
     * A server of one protocol and suite for the given number of connections; each takes a SOCKS 5
     * connect request without authentication, then echoes what it reads. The ids of the sessions
     * go to sessionIds. Returns the port.
     */
    private static int echoServer(String keyFile, String protocol, String suite, final int connections,
            final Vector sessionIds) throws Exception {
        return echoServer(keyFile, protocol, suite, connections, sessionIds, null);
    }

    /** The same, asking the client for a certificate that the given one (a PEM resource) issued. */
    private static int echoServer(String keyFile, String protocol, String suite, final int connections,
            final Vector sessionIds, String clientIssuer) throws Exception {
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys(keyFile), PASSWORD);
        SSLContext context = SSLContext.getInstance(protocol);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        if (clientIssuer != null) {
            KeyStore issuers = KeyStore.getInstance("PKCS12");
            issuers.load(null, null);
            issuers.setCertificateEntry("client", CertificateFactory.getInstance("X.509")
                    .generateCertificate(SslSocketTest.class.getResourceAsStream(clientIssuer)));
            trust.init(issuers);
        }
        context.init(managers.getKeyManagers(), clientIssuer == null ? null : trust.getTrustManagers(), null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, connections, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(clientIssuer != null);
        server.setEnabledProtocols(new String[] { protocol });
        server.setEnabledCipherSuites(new String[] { suite });
        new Thread() {
            public void run() {
                for (int i = 0; i < connections; i++) {
                    try (SSLSocket socket = (SSLSocket) server.accept()) {
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        OutputStream out = socket.getOutputStream();
                        in.readFully(new byte[3]);
                        out.write(new byte[] { 5, 0 });
                        byte[] request = new byte[5];
                        in.readFully(request);
                        in.readFully(new byte[request[4] + 2]);
                        out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
                        sessionIds.addElement(socket.getSession().getId());
                        for (int b; (b = in.read()) >= 0; out.flush())
                            out.write(b);
                    } catch (Exception closed) {
                    }
                }
                try {
                    server.close();
                } catch (Exception ignored) {
                }
            }
        }.start();
        return server.getLocalPort();
    }

    /** A model trusting the CA of the given PEM file, as the client's CA files are. */
    private static ConnectionModel model(String caFile, String commonName) throws Exception {
        ConnectionModel model = new ALLConnectionModel();
        model.addCACertificate(SslSocketTest.class.getResourceAsStream(caFile));
        model.setCommonName(commonName);
        return model;
    }

    /** Connects through the SSL server, sends "hello" and returns the framing overhead. */
    private static int echoHello(int port, ConnectionModel model) throws Exception {
        java.net.Socket socket = SocketFactory.createMultiplexedSslSocket("127.0.0.1", port, "session-server", 1494, model);
        socket.getOutputStream().write("hello".getBytes());
        socket.getOutputStream().flush();
        byte[] echo = new byte[5];
        for (int n = 0; n < echo.length; )
            n += socket.getInputStream().read(echo, n, echo.length - n);
        assertEquals("hello", new String(echo));
        int overhead = SocketFactory.getFramingOverhead(socket);
        socket.close();
        return overhead;
    }

    @Test
    public void dataRoundTripsOverTls10WithRc4TripleDesAndDes() throws Exception {
        assertEquals(33, echoHello(echoServer("/server.p12", "TLSv1", "SSL_RSA_WITH_RC4_128_SHA", 1, new Vector()), model("/testca.crt", "localhost")));
        assertEquals(33, echoHello(echoServer("/server.p12", "TLSv1", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", 1, new Vector()), model("/testca.crt", "localhost")));
        ConnectionModel des = model("/testca.crt", "localhost");
        des.setCipherSuites(new String[] { "TLS_RSA_WITH_DES_CBC_SHA" });
        echoHello(echoServer("/server.p12", "TLSv1", "SSL_RSA_WITH_DES_CBC_SHA", 1, new Vector()), des);
    }

    /** Connects with the keys and the CA file given and returns the message of the refusal. */
    private static String refusal(String keyFile, String caFile) throws Exception {
        return refusal(keyFile, model(caFile, "localhost"));
    }

    private static String refusal(String keyFile, ConnectionModel model) throws Exception {
        try {
            echoHello(echoServer(keyFile, "TLSv1", "SSL_RSA_WITH_RC4_128_SHA", 1, new Vector()), model);
        } catch (SslException e) {
            return e.getMessage();
        }
        throw new AssertionError("connected");
    }

    @Test
    public void eachCertificateFaultHasItsOwnMessage() throws Exception {
        // other.p12: "other.example" from the test CA; untrusted.p12: "localhost", self-signed;
        // expired.p12: "localhost", self-signed, valid in January 2020 only (expired.crt)
        assertEquals("The server certificate was issued to \"other.example\", not to \"localhost\".",
                refusal("/other.p12", "/testca.crt"));
        assertEquals("The server certificate comes from \"localhost\", which is not a trusted certificate authority.",
                refusal("/untrusted.p12", "/testca.crt"));
        ConnectionModel noCa = new ALLConnectionModel();
        noCa.setCommonName("localhost");
        try {
            echoHello(echoServer("/server.p12", "TLSv1", "SSL_RSA_WITH_RC4_128_SHA", 1, new Vector()), noCa);
            throw new AssertionError("connected");
        } catch (SslException e) {
            assertEquals("No CA certificate could be loaded.", e.getMessage());
        }
        String expired = refusal("/expired.p12", "/expired.crt");
        assertTrue(expired, expired.startsWith("The certificate \"localhost\" was valid from ") && expired.endsWith("; it has expired."));
    }

    @Test
    public void wildcardCertificateServesTheNamesBelowIt() throws Exception {
        // wildcard.p12: "*.example.test", self-signed (wildcard.crt)
        assertEquals(33, echoHello(echoServer("/wildcard.p12", "TLSv1", "SSL_RSA_WITH_RC4_128_SHA", 1, new Vector()),
                model("/wildcard.crt", "relay.example.test")));
        assertEquals("The server certificate was issued to \"*.example.test\", not to \"localhost\".",
                refusal("/wildcard.p12", "/wildcard.crt"));
    }

    @Test
    public void dsaIdentityInPkcs8SignsForTheServerThatAsksForIt() throws Exception {
        // client-dsa.pem: a DSA certificate (self-signed) and its key (PKCS#8), from a keytool keystore
        ConnectionModel model = model("/testca.crt", "localhost");
        model.addIdentity(new java.io.File(SslSocketTest.class.getResource("/client-dsa.pem").toURI()), "changeit");
        int port = echoServer("/server.p12", "TLSv1", "SSL_RSA_WITH_RC4_128_SHA", 2, new Vector(), "/client-dsa.pem");
        assertEquals(33, echoHello(port, model));
        // a second socket of the same model reads the identity again
        assertEquals(33, echoHello(port, model));
    }

    @Test
    public void caFolderIsReadWithItsSubfoldersAndNamesTheFileThatFailed() throws Exception {
        File folder = folders.newFolder();
        new File(folder, "sub").mkdir();
        Files.copy(SslSocketTest.class.getResourceAsStream("/testca.crt"), new File(folder, "sub/testca.crt").toPath());
        Files.write(new File(folder, "notes.txt").toPath(), "no certificate".getBytes());
        ConnectionModel model = new ALLConnectionModel();
        model.setCommonName("localhost");
        try {
            model.addCACertificate(folder);
            throw new AssertionError("no file failed");
        } catch (SslCertificateLoaderException e) {
            assertArrayEquals(new String[] { new File(folder, "notes.txt").getPath() }, e.getCertificateFileNames());
        }
        assertEquals(33, echoHello(echoServer("/server.p12", "TLSv1", "SSL_RSA_WITH_RC4_128_SHA", 1, new Vector()), model));
    }

    @Test
    public void revocationListRefusesItsCertificatesAndMustBeHad() throws Exception {
        // crlca.crt ("Test CRL CA") issued crlserver.p12 and revoked.p12 (both "localhost");
        // crlca.crl lists revoked.p12's certificate
        ConnectionModel model = model("/crlca.crt", "localhost");
        model.setSslRevocationLookup(new CertificateRevocationCache(folders.newFolder()),
                ConnectionModel.REVOCATION_POLICY_MUST_CHECK);
        assertEquals("The revocation list of \"Test CRL CA\" could not be loaded.", refusal("/crlserver.p12", model));
        File crls = folders.newFolder();
        for (int i = 0; i < 20; i++) // files that hold no list, listed before or after the list
            Files.write(new File(crls, i + ".crl").toPath(), "no list".getBytes());
        Files.copy(SslSocketTest.class.getResourceAsStream("/crlca.crl"), new File(crls, "crlca.crl").toPath());
        model.setSslRevocationLookup(new CertificateRevocationCache(crls), ConnectionModel.REVOCATION_POLICY_MUST_CHECK);
        assertEquals(33, echoHello(echoServer("/crlserver.p12", "TLSv1", "SSL_RSA_WITH_RC4_128_SHA", 1, new Vector()), model));
        String revoked = refusal("/revoked.p12", model);
        assertTrue(revoked, revoked.startsWith("The certificate \"localhost\" (serial number ")
                && revoked.contains(" was revoked by \"Test CRL CA\" on ") && revoked.endsWith(": KEY_COMPROMISE."));
    }

    @Test
    public void revocationCheckTakesAServerIssuedByADsaCa() throws Exception {
        // dsaserver.p12: RSA "localhost" issued by the DSA certificate of client-dsa.pem
        ConnectionModel model = model("/client-dsa.pem", "localhost");
        model.setSslRevocationLookup(new CertificateRevocationCache(folders.newFolder()),
                ConnectionModel.REVOCATION_POLICY_CHECK);
        assertEquals(33, echoHello(echoServer("/dsaserver.p12", "TLSv1", "SSL_RSA_WITH_RC4_128_SHA", 1, new Vector()), model));
    }

    @Test
    public void connectionThatEndsInTheHandshakeIsClosed() throws Exception {
        java.net.ServerSocket server = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                SocketFactory.createSslSocket("127.0.0.1", server.getLocalPort(), model("/testca.crt", "localhost"));
            } catch (Exception refused) {
            }
        }).start();
        try (java.net.Socket peer = server.accept()) {
            new DataInputStream(peer.getInputStream()).readFully(new byte[5]);
            // the server ends the connection before its hello; the client must close its socket
            peer.shutdownOutput();
            peer.setSoTimeout(5000);
            while (peer.getInputStream().read() >= 0)
                ;
        }
        server.close();
    }

    @Test
    public void sslThreeSessionIsResumedOnTheNextConnection() throws Exception {
        Vector sessionIds = new Vector();
        int port = echoServer("/server.p12", "SSLv3", "SSL_RSA_WITH_RC4_128_MD5", 2, sessionIds);
        ConnectionModel model = model("/testca.crt", "localhost");
        model.removeAllowedProtocol(SslProtocolVersion.TLSV10);
        echoHello(port, model);
        echoHello(port, model);
        assertArrayEquals((byte[]) sessionIds.elementAt(0), (byte[]) sessionIds.elementAt(1));
    }

    /** The engine's socket over a plain loopback connection, before any handshake. */
    private static SslSocket2 wrappedSocket(java.net.ServerSocket server) throws Exception {
        java.net.Socket tcp = new java.net.Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        return (SslSocket2) new CertificateManager().createDecoder().createSocket(tcp, null, 0, true);
    }

    @Test
    public void needClientAuthReadsBackWhatWasSet() throws Exception {
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SslSocket2 socket = wrappedSocket(server);
            socket.setNeedClientAuth(true);
            assertTrue(socket.getNeedClientAuth());
        }
    }

    @Test
    public void enabledSuitesAreTheOnesSet() throws Exception {
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SslSocket2 socket = wrappedSocket(server);
            String[] one = { "TLS_RSA_WITH_RC4_128_SHA" };
            socket.setEnabledCipherSuites(one);
            assertArrayEquals(one, socket.getEnabledCipherSuites());
        }
    }
}
