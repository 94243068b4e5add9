/*
 * Stand-in for the SSL relay in front of a session server: a separate host program, not part of
 * the client. It serves TLS 1.0 (RC4 or 3DES with RSA key exchange) through the JDK's own
 * SSLServerSocket, with the key and certificate of a PKCS#12 file; inside the TLS connection it
 * takes the client's SOCKS 5 request and relays the bytes both ways to the requested port on
 * loopback, where the session server stand-in listens. Given a USER and a SECRET, it asks the
 * client for them first (the client SDK's credential method 0x80: a user name and a password
 * prompt), and refuses other answers; else it asks for no authentication.
 *
 * Start: java -cp target/classes standin.TlsFront PORT KEYSTORE.p12 PASSWORD [USER SECRET]
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
        if (args.length != 3 && args.length != 5) {
            System.err.println("usage: TlsFront PORT KEYSTORE.p12 PASSWORD [USER SECRET]");
            System.exit(2);
        }
        SSLServerSocket listener = listen(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
        System.out.println("TLS front on " + listener.getLocalSocketAddress());
        serve(listener, args.length == 5 ? args[3] : null, args.length == 5 ? args[4] : null);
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
        serve(listener, null, null);
    }

    /** Serves the relay; with a user (not null), each client must answer it and its secret. */
    public static void serve(SSLServerSocket listener, final String user, final String secret) throws Exception {
        while (true) {
            final Socket client = listener.accept();
            new Thread() {
                public void run() {
                    try {
                        relay(client, user, secret);
                    } catch (Exception e) {
                        System.out.println("TLS front: " + e);
                    }
                }
            }.start();
        }
    }

    /** SOCKS 5, asking for the user if one is given, then a pipe to the requested port on loopback. */
    static void relay(Socket client, String user, String secret) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        byte[] greeting = new byte[2];
        in.readFully(greeting);
        in.readFully(new byte[greeting[1]]);
        out.write(new byte[] {5, (byte) (user == null ? 0 : 0x80)});
        out.flush();
        if (user != null && !askCredentials(in, new DataOutputStream(out), user, secret)) {
            client.close();
            return;
        }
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

    /**
     * Method 0x80: status 1 with a message and two prompts (type 4, user name; type 5, password),
     * each text a length byte and UTF-16 characters; the client answers 1, 0, the count, then
     * each type with its text. The result: status 0 (accepted) or 2 (refused), a message, no prompts.
     */
    static boolean askCredentials(DataInputStream in, DataOutputStream out, String user, String secret)
            throws IOException {
        out.writeByte(1);
        writeText(out, "The relay needs your user name and password.");
        out.writeByte(2);
        out.writeByte(4);
        writeText(out, "User name:");
        out.writeByte(5);
        writeText(out, "Password:");
        out.flush();
        in.readFully(new byte[2]);
        String[] answers = new String[in.readUnsignedByte()];
        for (int i = 0; i < answers.length; i++) {
            in.readUnsignedByte();
            char[] text = new char[in.readUnsignedByte()];
            for (int j = 0; j < text.length; j++)
                text[j] = in.readChar();
            answers[i] = new String(text);
        }
        boolean accepted = answers.length == 2 && user.equals(answers[0]) && secret.equals(answers[1]);
        System.out.println("TLS front: credentials of " + (answers.length > 0 ? answers[0] : "nobody")
                + (accepted ? " accepted" : " refused"));
        out.writeByte(accepted ? 0 : 2);
        writeText(out, accepted ? "" : "The user name or password is not right.");
        out.writeByte(0);
        out.flush();
        return accepted;
    }

    static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeByte(text.length());
        out.writeChars(text);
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
