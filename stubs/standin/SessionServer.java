/*
 * Stand-in for the session server that the client connects to; no such server can be had on
 * these machines. A separate host program, not part of the client, written from what the
 * client's transport, protocol and winstation drivers read and write: it listens on loopback,
 * sends the detect string, runs the winstation init exchange (init request with capabilities,
 * the client's module descriptions and logon, the server's module answers), then sends the
 * channel data of its input and prints everything the client sends back, keyboard and mouse
 * commands by name with their key codes and pointer positions (InputNames). It computes nothing
 * for the client and holds no answer for it.
 *
 * Start: java -cp target/classes standin.SessionServer PORT [input-file | input-line...]
 * Input, one item a line ('#' starts a comment line; DATA is hex bytes and "quoted text"):
 *   version N       init request version: 6 (default) sends no capabilities, 7+ sends the cap
 *                   lines and takes the client's, 9+ also answers a code page (0)
 *   cap HEX         one capability record (2-byte length, 2-byte type, body) of the init request
 *   level N [BITS]  compression level answered: 0 none (default), 2, 3 or 4; BITS the window
 *                   (default 17); the server's packets after init are sent as stored blocks
 *   frame           2-byte length before every packet both ways (client framing driver on)
 *   encrypt         basic encryption: seed request, key check, then the XOR stream both ways
 *   secure [weak]   SecureICA (in place of encrypt): a header byte on every packet, after the
 *                   client's modules the key exchange, then RC5 both ways (see SecureIca); weak
 *                   offers a smaller prime than the client asks for
 *   bandwidth       bandwidth header byte before every packet after init, both ways
 *   NAME DATA       DATA on the channel the client listed as NAME (or a slot number); the
 *                   client's answers on CTXCTL are named by CtlChannel
 *   cdm VERB PATH [DATA]  drive mapping requests (list, read, write) on CTXCDM; see CdmRequests
 *   font CRC FIRST LAST  a glyph font on CTXZLFK, characters FIRST..LAST (hex); see GlyphFonts
 *   zl field ID X Y W H | zl ack ID  a text field for the local echo on CTXZLC; see ZlFields
 *   chunk ID FILE   the file's bytes as image chunk ID on CTXSBR; see SpeedBrowseChunks
 *   send DATA       winstation driver command bytes, as the client's packet decoder reads them
 *   packet DATA     one packet sent as given, not compressed (a block compressed elsewhere)
 *   twi ORDER       a seamless window order on CTXTWI, written by TwiOrders (see there)
 *   tw1 ORDER       a display order of the older thinwire version on CTXTW (ThinwireOneOrders)
 *   pn LINE         a farm channel packet on CTXPN, written by FarmChannel (see there)
 *   wait MS         pause
 *   drop            drop the connection (reset); the lines after it run on the next connection
 * Once the client closes its connection, the lines not yet run also go to the next connection.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionServer {

    static final byte[] DETECT = {0x7F, 0x7F, 'I', 'C', 'A', 0};
    static final String[] KINDS = {"logon", "?", "winstation", "virtual", "protocol", "transport"};

    int version = 6, level, bits = 17, capCount, next;
    boolean frame, encrypt, bandwidth;
    String secureMode;
    SecureIca secure;
    final ByteArrayOutputStream caps = new ByteArrayOutputStream();
    final List<String[]> steps = new ArrayList<String[]>();
    final CdmRequests cdm = new CdmRequests(this);
    final GlyphFonts fonts = new GlyphFonts(this);
    final ZlFields zl = new ZlFields(this);

    // per connection
    DataInputStream in;
    OutputStream out;
    boolean keyed, session, lzStarted;
    byte key, sendChain, recvChain;
    byte[] pending = new byte[0], clientCaps;
    final Map<String, Integer> slots = new LinkedHashMap<String, Integer>();

    public SessionServer(List<String> lines) throws IOException {
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            if (w[0].equals("version")) version = Integer.parseInt(rest);
            else if (w[0].equals("cap")) { caps.write(bytes(rest)); capCount++; }
            else if (w[0].equals("level")) {
                String[] v = rest.split("\\s+");
                level = Integer.parseInt(v[0]);
                if (v.length > 1) bits = Integer.parseInt(v[1]);
            }
            else if (w[0].equals("frame")) frame = true;
            else if (w[0].equals("encrypt")) encrypt = true;
            else if (w[0].equals("bandwidth")) bandwidth = true;
            else if (w[0].equals("secure")) secureMode = rest;
            else steps.add(new String[] {w[0], rest});
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SessionServer PORT [input-file | input-line...]");
            System.exit(2);
        }
        List<String> lines = new ArrayList<String>(Arrays.asList(args).subList(1, args.length));
        if (args.length == 2 && new File(args[1]).isFile()) {
            lines = Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8);
        }
        SessionServer server = new SessionServer(lines);
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + listener.getLocalSocketAddress());
        server.serve(listener);
    }

    /** Serves one connection after another until the process ends. */
    public void serve(ServerSocket listener) throws IOException {
        while (true) {
            Socket s = listener.accept();
            System.out.println("connection from " + s.getRemoteSocketAddress());
            try {
                run(s);
            } catch (Exception e) {
                System.out.println("connection ended: " + e);
            } finally {
                s.close();
            }
        }
    }

    void run(Socket s) throws Exception {
        s.setTcpNoDelay(true);
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
        keyed = session = lzStarted = false;
        pending = new byte[0];
        clientCaps = null;
        slots.clear();
        secure = secureMode == null ? null : new SecureIca(secureMode);

        out.write(DETECT);
        out.flush();
        say("client detect answer", readFully(6), 0);
        if (encrypt) handshake();

        // init request: version, then the capability list or two pad bytes, so that the first
        // data after the detect string is at least 6 bytes long
        ByteArrayOutputStream init = new ByteArrayOutputStream();
        init.write(version);
        if (version > 6) {
            init.write(new byte[] {0, (byte) capCount, 4, 0});
            caps.writeTo(init);
        } else {
            init.write(new byte[] {0, 0});
        }
        sendPacket(command(0, init.toByteArray()), false);

        // the client's module descriptions, the last one with 0 modules remaining
        List<Integer> protocols = new ArrayList<Integer>();
        byte[] c;
        do {
            c = nextCommand();
            if (c == null) return;
            print(c);
            if ((c[0] & 0xFF) == 1 && c.length > 39 && c[6] == 4) protocols.add(c[39] & 0xFF);
            if (secure != null) secure.request(c);
        } while ((c[0] & 0xFF) != 1 || c.length < 6 || c[5] != 0);
        if (secure != null) secure.handshake(this);

        // answers: a protocol driver module for each protocol the client named, then the winstation
        for (int i = 0; i < protocols.size(); i++) {
            byte[] pd = {9, 0, (byte) (protocols.size() - i), 4, 0, 0, 0, 0, (byte) (int) protocols.get(i)};
            say("server> protocol module answer", pd, 0);
            sendPacket(command(2, pd), false);
        }
        byte[] wd = winstationAnswer();
        say("server> winstation module answer", wd, 0);
        sendPacket(command(2, wd), false);

        do {
            c = nextCommand();
            if (c == null) return;
            print(c);
        } while ((c[0] & 0xFF) != 4);
        session = true;
        System.out.println("session open; client channels " + slots);

        Thread printer = new Thread() {
            public void run() {
                try {
                    for (byte[] c; (c = nextCommand()) != null; ) print(c);
                    System.out.println("client closed the connection");
                } catch (Exception e) {
                    System.out.println("connection closed: " + e);
                }
            }
        };
        printer.start();
        while (next < steps.size() && !s.isClosed() && printer.isAlive()) {
            String[] step = steps.get(next++);
            if (step[0].equals("drop")) {
                System.out.println("server> drop");
                // reset rather than close, as a connection lost on the network ends
                s.setSoLinger(true, 0);
                s.close();
            } else if (step[0].equals("wait")) {
                Thread.sleep(Long.parseLong(step[1].trim()));
            } else if (step[0].equals("cdm")) {
                cdm.run(step[1]);
            } else if (step[0].equals("zl")) {
                zl.run(step[1]);
            } else if (step[0].equals("font")) {
                fonts.run(step[1]);
            } else if (step[0].equals("chunk")) {
                SpeedBrowseChunks.run(this, step[1]);
            } else if (step[0].equals("send") || step[0].equals("packet")) {
                byte[] data = bytes(step[1]);
                say("server> " + step[0], data, 0);
                sendPacket(data, step[0].equals("send"));
            } else if (step[0].equals("twi")) {
                sendChannel("CTXTWI", TwiOrders.order(step[1]));
            } else if (step[0].equals("tw1")) {
                sendChannel("CTXTW", ThinwireOneOrders.order(step[1]));
            } else if (step[0].equals("pn")) {
                sendChannel("CTXPN", FarmChannel.packet(step[1]));
            } else {
                sendChannel(step[0], bytes(step[1]));
            }
        }
        printer.join();
    }

    /** Basic encryption: ask for the client's seed, then check the key both ways. */
    void handshake() throws IOException {
        // seed request, padded: the client takes nothing after the detect string below 6 bytes
        sendPacket(new byte[] {2, 0, 0, 0, 0, 0}, false);
        byte[] r = readChunk(3);
        say("client seed answer", r, 0);
        key = r[2];
        sendChain = recvChain = (byte) (key | 0x43);
        byte[] block = "PermCrypt".getBytes(StandardCharsets.US_ASCII);
        crypt(block, 0, true);
        byte[] packet = new byte[block.length + 1];
        packet[0] = 7;
        System.arraycopy(block, 0, packet, 1, block.length);
        sendPacket(packet, false);
        r = readChunk(packet.length);
        crypt(r, 1, false);
        say("client key check answer", r, 0);
        keyed = true;
    }

    /** Stream XOR of the basic encryption: each byte with the previous encrypted byte and the key. */
    void crypt(byte[] b, int from, boolean encrypting) {
        for (int i = from; i < b.length; i++) {
            if (encrypting) {
                b[i] ^= sendChain ^ key;
                sendChain = b[i];
            } else {
                byte c = b[i];
                b[i] ^= recvChain ^ key;
                recvChain = c;
            }
        }
    }

    /** The winstation module answer: header, then the fields the client reads from offset 26. */
    byte[] winstationAnswer() {
        byte[] list = clientCaps != null ? clientCaps : new byte[] {0, 0, 4, 0};
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(new byte[] {0, 0, 0, 2, 0, 0, (byte) version, 0}, 0, 8);
        p.write(new byte[18], 0, 18);
        p.write(0); // window of the client's own compression: none
        p.write(level == 0 ? 0 : bits);
        writeShort(p, 4096); // largest packet
        writeShort(p, level);
        if (version > 6) {
            writeShort(p, list.length);
            writeShort(p, version >= 9 ? 38 : 36);
        }
        if (version >= 9) writeShort(p, 0); // code page: the client's own
        if (version > 6) p.write(list, 0, list.length);
        byte[] b = p.toByteArray();
        b[0] = (byte) b.length;
        b[1] = (byte) (b.length >> 8);
        return b;
    }

    void sendChannel(String name, byte[] data) throws IOException {
        Integer slot = slots.get(name);
        if (slot == null && name.matches("\\d+")) slot = Integer.valueOf(name);
        if (slot == null) {
            System.out.println("server> no channel " + name + " in the client's list; line skipped");
            return;
        }
        int n = data.length;
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        if (n == 1) {
            p.write(47);
        } else if (n + 1 <= 255) {
            p.write(48);
            p.write(n + 1);
        } else {
            p.write(49);
            writeShort(p, n + 1);
        }
        p.write(slot);
        p.write(data, 0, n);
        say("server> " + name + " (slot " + slot + "), " + n + " bytes", data, 0);
        sendPacket(p.toByteArray(), true);
    }

    /**
     * Sends one packet: after init a bandwidth header and the stored-block form of the
     * compression level, then the encryption stream, then the frame length.
     */
    synchronized void sendPacket(byte[] data, boolean encode) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        if (session && bandwidth) p.write(0);
        if (session && encode && level == 2) {
            if (!lzStarted) p.write(new byte[4], 0, 4); // history length of the first block
            writeShort(p, 0); // no coded bytes
            writeShort(p, data.length);
            p.write(data, 0, data.length);
        } else if (session && encode && level >= 3) {
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += 8191) {
                int n = Math.min(8191, data.length - i);
                p.write(data, i, n);
                // stream header, read from the end: id (raw coder), then the length (n * 2) low 7 bits first
                int v = n * 2;
                byte[] h = v < 128 ? new byte[] {(byte) v, (byte) 0xFC}
                        : new byte[] {(byte) (v >> 7), (byte) (v | 0x80), (byte) 0xFC};
                byte[] all = new byte[h.length + headers.size()];
                System.arraycopy(h, 0, all, 0, h.length);
                System.arraycopy(headers.toByteArray(), 0, all, h.length, headers.size());
                headers.reset();
                headers.write(all, 0, all.length);
            }
            headers.writeTo(p);
        } else {
            p.write(data, 0, data.length);
        }
        if (session && level == 2) lzStarted = true;
        byte[] b = p.toByteArray();
        if (keyed) crypt(b, 0, true);
        if (secure != null) b = secure.wrap(b);
        if (frame) out.write(new byte[] {(byte) b.length, (byte) (b.length >> 8)});
        out.write(b);
        out.flush();
    }

    /** One packet from the client: a frame, or n bytes (any available when n is 0). */
    byte[] readChunk(int n) throws IOException {
        byte[] b;
        if (frame) {
            byte[] h = readFully(2);
            b = readFully((h[0] & 0xFF) | (h[1] & 0xFF) << 8);
        } else if (n > 0) {
            b = readFully(n);
        } else {
            byte[] t = new byte[8192];
            int k = in.read(t);
            if (k < 0) return null;
            b = Arrays.copyOf(t, k);
        }
        if (keyed) crypt(b, 0, false);
        if (secure != null) b = secure.unwrap(b);
        return b;
    }

    byte[] readFully(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** The next whole client command, or null when the client has closed the connection. */
    byte[] nextCommand() throws IOException {
        while (true) {
            int len = pending.length == 0 ? 0 : commandLength(pending);
            if (len < 0) len = pending.length; // unknown command: the rest as it is
            if (len > 0 && len <= pending.length) {
                byte[] c = Arrays.copyOf(pending, len);
                pending = Arrays.copyOfRange(pending, len, pending.length);
                return c;
            }
            byte[] b = readChunk(0);
            if (b == null) return null;
            int from = 0;
            if (session && bandwidth && b.length > 0) from = BandwidthHeader.read(b);
            b = session && level >= 3 ? unpackStreams(b, from) : Arrays.copyOfRange(b, from, b.length);
            byte[] joined = Arrays.copyOf(pending, pending.length + b.length);
            System.arraycopy(b, 0, joined, pending.length, b.length);
            pending = joined;
        }
    }

    /**
     * Length of the client command at the start of b (0 while incomplete, -1 if unknown), from
     * the client's writers: 1-byte length after 5, 48, 61, 63; 2-byte after 1, 4, 6, 49, 58,
     * 60, 65, 67, 68; fixed size for 7, 9, 13, 47, 55.
     */
    static int commandLength(byte[] b) {
        switch (b[0] & 0xFF) {
            case 7: case 9: return 1;
            case 55: return 2;
            case 47: return 3;
            case 13: return 6;
            case 50: return 4;
            case 5: case 48: case 61: case 63:
                return b.length < 2 ? 0 : 2 + (b[1] & 0xFF);
            case 1: case 4: case 6: case 49: case 58: case 60: case 65: case 67: case 68:
                return b.length < 3 ? 0 : 3 + ((b[1] & 0xFF) | (b[2] & 0xFF) << 8);
            default: return -1;
        }
    }

    /**
     * Level 3 and 4 client packets: data streams from the start, their headers read from the
     * end. Raw streams give winstation bytes; a stream of another coder is data of that channel.
     */
    static byte[] unpackStreams(byte[] b, int from) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int dst = from, prev = b.length - 1;
        while (prev - dst >= 2) {
            int id = b[prev--] & 0xFF;
            if (id == 0xF8) {
                prev -= (b[prev] & 0xFF) + 2;
                continue;
            }
            int t = b[prev--] & 0xFF, len = t & 0x7F;
            for (int shift = 7; (t & 0x80) != 0; shift += 7) {
                t = b[prev--] & 0xFF;
                len |= t << shift;
            }
            if ((id & 1) != 0) {
                System.out.println("client> compressed stream, not expanded here");
                break;
            }
            int n = len >>> 1, coder = id >>> 2;
            if (coder != 0x3F) o.write(new byte[] {49, (byte) (n + 1), (byte) ((n + 1) >> 8), (byte) coder}, 0, 4);
            o.write(b, dst, n);
            dst += n;
        }
        return o.toByteArray();
    }

    void print(byte[] c) throws IOException {
        int op = c[0] & 0xFF;
        if (op == 47 || op == 48 || op == 49 || op == 67) {
            int at = op == 47 ? 1 : op == 48 ? 2 : 3, slot = c[at] & 0xFF;
            String name = String.valueOf(slot);
            for (Map.Entry<String, Integer> e : slots.entrySet()) {
                if (e.getValue() == slot) name = e.getKey();
            }
            say("client> " + name + " (slot " + slot + "), " + (c.length - at - 1) + " bytes", c, at + 1);
            if (name.equals("CTXCDM")) cdm.received(c, at + 1);
            if (name.equals("CTXCTL")) CtlChannel.print(c, at + 1);
            if (name.equals("CTXPN")) FarmChannel.print(c, at + 1);
            if (name.equals("CTXZLFK")) fonts.received(c, at + 1);
            if (name.equals("CTXZLC")) zl.received(c, at + 1);
            if (name.equals("CTXTWI")) TwiOrders.received(this, c, at + 1);
        } else if (op == 1 && c.length >= 39) {
            printModule(Arrays.copyOfRange(c, 3, c.length));
        } else if (InputNames.describe(c) != null) {
            say("client> " + InputNames.describe(c), c, 0);
        } else {
            say("client> command " + op + (commandLength(c) < 0 ? " (unknown, rest of packet)" : ""), c, 0);
        }
    }

    /** A client module description: 36-byte header, then what its kind writes. */
    void printModule(byte[] m) {
        int kind = m[3] & 0xFF;
        say("client> module " + (kind < KINDS.length ? KINDS[kind] : String.valueOf(kind))
                + " " + text(m, 6, 12) + " " + text(m, 19, 8) + " " + m[4] + "." + m[5]
                + ", " + (m[2] & 0xFF) + " more", m, 0);
        if (kind != 2 || m.length < 76) return;
        // winstation: channel count at 72, offset of its 10-byte entries at 74; capabilities
        // length and offset at 82 and 84 when the init request sent capabilities
        int count = readShort(m, 72), at = readShort(m, 74);
        for (int i = 0; i < count && at + 10 * i + 10 <= m.length; i++) {
            slots.put(text(m, at + 10 * i, 7), readShort(m, at + 10 * i + 8));
        }
        if (version > 6 && m.length >= 86) {
            int len = readShort(m, 82), off = readShort(m, 84);
            if (len > 0 && off + len <= m.length) clientCaps = Arrays.copyOfRange(m, off, off + len);
        }
    }

    static byte[] command(int op, byte[] body) {
        byte[] c = new byte[body.length + 3];
        c[0] = (byte) op;
        c[1] = (byte) body.length;
        c[2] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, c, 3, body.length);
        return c;
    }

    static void writeShort(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    static int readShort(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    static String text(byte[] b, int at, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = at; i < at + len && i < b.length && b[i] != 0; i++) s.append((char) (b[i] & 0xFF));
        return s.toString().trim();
    }

    /** DATA: hex bytes (pairs of digits, spaces anywhere between pairs) and "quoted text". */
    static byte[] bytes(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); ) {
            char c = s.charAt(i);
            if (c == '"') {
                int e = s.indexOf('"', i + 1);
                if (e < 0) e = s.length();
                for (int j = i + 1; j < e; j++) b.write(s.charAt(j));
                i = e + 1;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else {
                int e = i;
                while (e < s.length() && !Character.isWhitespace(s.charAt(e)) && s.charAt(e) != '"') e++;
                if ((e - i) % 2 != 0) throw new IllegalArgumentException("odd hex digits: " + s.substring(i, e));
                for (int j = i; j < e; j += 2) b.write(Integer.parseInt(s.substring(j, j + 2), 16));
                i = e;
            }
        }
        return b.toByteArray();
    }

    /** Prints a title and a hex dump of b from offset from, 16 bytes a line with their text. */
    static void say(String title, byte[] b, int from) {
        StringBuilder s = new StringBuilder(title).append('\n');
        for (int i = from; i < b.length; i += 16) {
            StringBuilder t = new StringBuilder();
            s.append(String.format("    %04x ", i - from));
            for (int j = i; j < i + 16; j++) {
                if (j < b.length) {
                    int c = b[j] & 0xFF;
                    s.append(String.format(" %02x", c));
                    t.append(c >= 32 && c < 127 ? (char) c : '.');
                } else {
                    s.append("   ");
                }
            }
            s.append("  ").append(t).append('\n');
        }
        System.out.print(s);
    }
}
