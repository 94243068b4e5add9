package com.pelvaro.sdk.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.sdk.security.exceptions.SslException;
import com.pelvaro.sdk.security.ssl.ALLConnectionModel;
import com.pelvaro.sdk.security.ssl.ConnectionModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Security;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Test;

/**
 * The SDK's SSL socket against the JDK's TLS 1.0 server (server.p12: "localhost" signed by
 * "Test CA", both SHA1withRSA).
 */
public class SslSocketTest {
    static {
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
    }

    private static final char[] PASSWORD = "changeit".toCharArray();

    private static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(SslSocketTest.class.getResourceAsStream("/server.p12"), PASSWORD);
        return keys;
    }

    /**
     * A TLS 1.0 server with one suite that takes a SOCKS 5 connect request without authentication,
     * then echoes what it reads; returns its port.
     */
    private static int echoServer(String suite) throws Exception {
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLSv1");
        context.init(managers.getKeyManagers(), null, null);
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setEnabledProtocols(new String[] { "TLSv1" });
        server.setEnabledCipherSuites(new String[] { suite });
        new Thread() {
            public void run() {
                try (java.net.Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    in.readFully(new byte[3]);
                    out.write(new byte[] { 5, 0 });
                    out.flush();
                    byte[] request = new byte[5];
                    in.readFully(request);
                    in.readFully(new byte[request[4] + 2]);
                    out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
                    for (int b; (b = in.read()) >= 0; out.flush())
                        out.write(b);
                } catch (Exception closed) {
                } finally {
                    try {
                        server.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }.start();
        return server.getLocalPort();
    }

    private static ConnectionModel model(String commonName) throws Exception {
        ConnectionModel model = new ALLConnectionModel();
        model.addCACertificate(new ByteArrayInputStream(keys().getCertificate("ca").getEncoded()));
        model.setCommonName(commonName);
        return model;
    }

    @Test
    public void dataRoundTripsOverRc4AndTripleDes() throws Exception {
        String[] suites = { "SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA" };
        for (int i = 0; i < suites.length; i++) {
            java.net.Socket socket = SocketFactory.createMultiplexedSslSocket("127.0.0.1", echoServer(suites[i]),
                    "session-server", 1494, model("localhost"));
            socket.getOutputStream().write("hello".getBytes());
            socket.getOutputStream().flush();
            byte[] echo = new byte[5];
            for (int n = 0; n < echo.length; )
                n += socket.getInputStream().read(echo, n, echo.length - n);
            assertEquals("hello", new String(echo));
            assertEquals(33, SocketFactory.getFramingOverhead(socket));
            socket.close();
        }
    }

    @Test
    public void certificateForAnotherNameIsRefused() throws Exception {
        try {
            SocketFactory.createMultiplexedSslSocket("127.0.0.1", echoServer("SSL_RSA_WITH_RC4_128_SHA"),
                    "session-server", 1494, model("other.example"));
            fail();
        } catch (SslException e) {
            // the handshake's own failure travels wrapped in the SDK's exception
            java.io.StringWriter trace = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(trace));
            assertTrue(trace.toString(), trace.toString().indexOf("Certificate Validation Exception 32\nExpectedCN:  other.example") >= 0);
        }
    }
}
