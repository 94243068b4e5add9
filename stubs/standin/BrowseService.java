/*
 * Stand-in for the server browse service that the client asks for the address of a published
 * application or server by name; no such service can be had on these machines. A separate host
 * program, not part of the client, written from what the client's browsers send and read. It
 * knows only the names given on its command line and listens on loopback, on one port number
 * for both:
 *   TCP (HTTP): the XML browser. It answers a POST's RequestProtocolInfo with
 *               ResponseProtocolInfo, and a RequestAddress with ResponseAddress holding the
 *               ServerAddress of the UnspecifiedName, or ErrorId "unspecified" (no match) for a
 *               name it doesn't know. One request a connection.
 *   UDP:        the browse datagrams (a 28-byte header: total length, version, type, cookie,
 *               20 bytes; 2-byte fields low byte first, 2-byte offsets to data after the
 *               body). Type 0x30 (who is the master browser?) is answered by 0x31 naming this
 *               host at offset 32; 0x36 (are you there?) by 0x37; 0x34 (the address of a name)
 *               by 0x35 with the name's IPv4 address (type 2 or 11 as asked, 0 if unknown);
 *               0x32 (list) by 0x33 with the names.
 * Each request is printed.
 *
 * Start: java -cp target/classes standin.BrowseService PORT NAME=HOST:PORT...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class BrowseService {

    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n"
            + "<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\r\n<NFuseProtocol version=\"4.3\">\r\n";

    final Map<String, String> names = new LinkedHashMap<String, String>();

    public BrowseService(String[] pairs, int from) {
        for (int i = from; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            names.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        final BrowseService service = new BrowseService(args, 1);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        final ServerSocket http = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
        final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, http.getLocalPort()));
        System.out.println("browse service listening on " + http.getLocalPort() + " (TCP and UDP)");
        Thread datagrams = new Thread(() -> service.serve(udp));
        datagrams.setDaemon(true);
        datagrams.start();
        while (true) {
            final Socket s = http.accept();
            new Thread(() -> service.answer(s)).start();
        }
    }

    /** One HTTP request on the connection, answered and closed. */
    void answer(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            int length = 0;
            for (String line; (line = readLine(in)).length() > 0;)
                if (line.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(line.substring(15).trim());
            byte[] body = new byte[length];
            in.readFully(body);
            String request = new String(body, StandardCharsets.UTF_8);
            System.out.println("http: " + request.replaceAll("\\s*\r\n\\s*", " "));
            String response;
            if (request.contains("<RequestProtocolInfo>")) {
                response = "<ResponseProtocolInfo>\r\n<ServerAddress addresstype=\"dns-port\" />\r\n</ResponseProtocolInfo>\r\n";
            } else {
                String address = names.get(text(request, "UnspecifiedName"));
                response = "<ResponseAddress>\r\n" + (address != null
                        ? "<ServerAddress addresstype=\"dns-port\">" + address + "</ServerAddress>\r\n"
                        : "<ErrorId>unspecified</ErrorId>\r\n") + "</ResponseAddress>\r\n";
            }
            byte[] xml = (XML_HEAD + response + "</NFuseProtocol>\r\n").getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + xml.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(xml);
            out.flush();
            s.close();
        } catch (IOException e) {
            System.out.println("http: " + e);
        }
    }

    static String readLine(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) throw new IOException("connection ended");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    static String text(String xml, String tag) {
        int at = xml.indexOf("<" + tag + ">");
        return at < 0 ? null : xml.substring(at + tag.length() + 2, xml.indexOf("</" + tag + ">", at));
    }

    /** Answers each browse datagram. */
    void serve(DatagramSocket udp) {
        byte[] buffer = new byte[512];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                udp.receive(p);
                byte[] reply = reply(buffer, p.getLength(), udp.getLocalAddress().getAddress());
                if (reply != null)
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                System.out.println("udp: " + e);
            }
        }
    }

    byte[] reply(byte[] in, int length, byte[] self) throws IOException {
        if (length < 28) return null;
        int type = in[3] & 0xff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, 28);
        if (type == 0x30) {
            System.out.println("udp: who is the master browser?");
            word(out, 0);
            word(out, 0);
            out.write(self);
        } else if (type == 0x36) {
            System.out.println("udp: are you there?");
        } else if (type == 0x34) {
            String name = string(in, word(in, 28), length);
            int asked = word(in, 30);
            String address = names.get(name);
            System.out.println("udp: address of " + name + (address == null ? " (unknown)" : ""));
            word(out, address == null ? 0 : asked);
            word(out, address == null ? 0 : 1);
            word(out, 38);
            word(out, 0);
            word(out, 0);
            out.write(new byte[8]);
            String host = address == null ? "0.0.0.0" : address.substring(0, address.lastIndexOf(':') < 0
                    ? address.length() : address.lastIndexOf(':'));
            out.write(InetAddress.getByName(host).getAddress());
        } else if (type == 0x32) {
            System.out.println("udp: list of names");
            word(out, 0);
            word(out, 1);
            word(out, names.size());
            word(out, 36);
            for (String name : names.keySet()) {
                for (char c : (name + "\0").toCharArray())
                    word(out, c);
            }
        } else {
            System.out.println("udp: type " + Integer.toHexString(type) + " not answered");
            return null;
        }
        byte[] reply = out.toByteArray();
        reply[0] = (byte) reply.length;
        reply[1] = (byte) (reply.length >> 8);
        reply[3] = (byte) (type + 1);
        return reply;
    }

    static void word(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static int word(byte[] in, int at) {
        return (in[at] & 0xff) | (in[at + 1] & 0xff) << 8;
    }

    /** A zero-ended two-byte-character string at the offset. */
    static String string(byte[] in, int at, int length) {
        StringBuilder b = new StringBuilder();
        for (; at + 1 < length && word(in, at) != 0; at += 2)
            b.append((char) word(in, at));
        return b.toString();
    }
}
