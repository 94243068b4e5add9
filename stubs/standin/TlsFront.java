/*
 * Stand-in for the SSL relay in front of a session server: a separate host program, not part of
 * the client. It serves TLS 1.0 (RC4 or 3DES with RSA key exchange) through the JDK's own
 * SSLServerSocket, with the key and certificate of a PKCS#12 file; inside the TLS connection it
 * takes the client's SOCKS 5 request (no authentication) and relays the bytes both ways to the
 * requested port on loopback, where the session server stand-in listens.
 *
 * Start: java -cp target/classes standin.TlsFront PORT KEYSTORE.p12 PASSWORD
 */
package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class TlsFront {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: TlsFront PORT KEYSTORE.p12 PASSWORD");
            System.exit(2);
        }
        SSLServerSocket listener = listen(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
        System.out.println("TLS front on " + listener.getLocalSocketAddress());
        serve(listener);
    }

    /** A TLS 1.0 listener on loopback; the old protocol and suites are allowed in this process. */
    public static SSLServerSocket listen(int port, String keyFile, char[] password) throws Exception {
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLSv1");
        context.init(managers.getKeyManagers(), null, null);
        SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listener.setEnabledProtocols(new String[] {"TLSv1"});
        listener.setEnabledCipherSuites(new String[] {"SSL_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA"});
        return listener;
    }

    public static void serve(SSLServerSocket listener) throws Exception {
        while (true) {
            final Socket client = listener.accept();
            new Thread() {
                public void run() {
                    try {
                        relay(client);
                    } catch (Exception e) {
                        System.out.println("TLS front: " + e);
                    }
                }
            }.start();
        }
    }

    /** SOCKS 5 without authentication, then a pipe to the requested port on loopback. */
    static void relay(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        byte[] greeting = new byte[2];
        in.readFully(greeting);
        in.readFully(new byte[greeting[1]]);
        out.write(new byte[] {5, 0});
        out.flush();
        byte[] request = new byte[4];
        in.readFully(request);
        int addressLength = request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.readUnsignedByte();
        byte[] address = new byte[addressLength];
        in.readFully(address);
        int port = in.readUnsignedShort();
        System.out.println("TLS front: " + ((javax.net.ssl.SSLSocket) client).getSession().getCipherSuite() + ", connect to "
                + (request[3] == 3 ? new String(address, "US-ASCII") : "address") + ":" + port);
        final Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
        out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
        out.flush();
        Thread back = new Thread() {
            public void run() {
                pipe(server, client);
            }
        };
        back.start();
        pipe(client, server);
    }

    static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; out.flush()) {
                out.write(buffer, 0, n);
            }
        } catch (Exception closed) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (Exception ignored) {
            }
        }
    }
}
