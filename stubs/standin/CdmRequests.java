/*
 * Stand-in for the server side of client drive mapping (channel CTXCDM), part of the session
 * server stand-in: no such server can be had here. Written from what the client's drive mapping
 * driver reads and writes. An input line "cdm VERB PATH [DATA]" sends the requests of one job on
 * a mapped drive, waits for each answer and prints what it says:
 *   cdm list H:\*          find: the names, sizes and attributes of the matching entries
 *   cdm read H:\a.txt      open for reading, read up to 1000 bytes, close; prints the text
 *   cdm write H:\b.txt DATA  create a new file, write DATA into it, close
 * A refused request prints the client's status code (1283: access denied).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class CdmRequests {

    /** How long an answer may take; the client may be waiting for its user to allow access. */
    static final long TIMEOUT_MS = 120000;

    final SessionServer server;
    private byte[] received = new byte[0];
    private int request;

    CdmRequests(SessionServer server) {
        this.server = server;
    }

    /** The client's data on CTXCDM, from b[from] on. */
    synchronized void received(byte[] b, int from) {
        byte[] joined = Arrays.copyOf(received, received.length + b.length - from);
        System.arraycopy(b, from, joined, received.length, b.length - from);
        received = joined;
        notifyAll();
    }

    /** The next n bytes of the client's answers. */
    synchronized byte[] take(int n) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (received.length < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new IOException("cdm: no answer from the client");
            wait(left);
        }
        byte[] b = Arrays.copyOf(received, n);
        received = Arrays.copyOfRange(received, n, received.length);
        return b;
    }

    /** Runs one "cdm" input line (the words after "cdm"). */
    void run(String line) throws IOException, InterruptedException {
        String[] w = line.trim().split("\\s+", 3);
        String verb = w[0], path = w.length > 1 ? w[1] : "";
        byte[] name = path.getBytes(StandardCharsets.ISO_8859_1);
        if (verb.equals("list")) {
            // find: name length, reply bytes at most, entries at most, name
            send(5, new int[] {name.length, 1000}, 100, name, null);
            byte[] h = take(9);
            int length = SessionServer.readShort(h, 4), status = SessionServer.readShort(h, 6);
            byte[] e = take(length);
            System.out.println("cdm list " + path + ": status " + status + ", " + (h[8] & 0xFF) + " entries");
            for (int at = 0; at + 12 <= e.length; ) {
                int size = SessionServer.readShort(e, at + 4) | SessionServer.readShort(e, at + 6) << 16;
                int attributes = SessionServer.readShort(e, at + 8), shortLength = e[at + 10] & 0xFF, longLength = e[at + 11] & 0xFF;
                String shortName = text(e, at + 12, shortLength), longName = text(e, at + 12 + shortLength, longLength);
                System.out.println("    " + (longLength > 0 ? longName + " (" + shortName + ")" : shortName)
                        + ", " + size + " bytes" + ((attributes & 0x10) != 0 ? ", folder" : "")
                        + ((attributes & 1) != 0 ? ", read-only" : ""));
                at += 12 + shortLength + longLength;
            }
        } else if (verb.equals("read")) {
            // open: name length, access 0 (read), name; answer: handle, status
            send(1, new int[] {name.length, 0}, -1, name, null);
            byte[] a = take(6);
            int handle = SessionServer.readShort(a, 2), status = SessionServer.readShort(a, 4);
            if (status != 0) {
                System.out.println("cdm read " + path + ": open refused, status " + status);
                return;
            }
            // read: handle, offset (4 bytes), length; answer: 12-byte header, then the data
            send(3, new int[] {handle, 0, 0, 1000}, -1, null, null);
            byte[] h = take(12);
            int count = SessionServer.readShort(h, 8);
            status = SessionServer.readShort(h, 10);
            byte[] data = take(count);
            close(handle);
            System.out.println("cdm read " + path + ": status " + status + ", " + count + " bytes: \""
                    + new String(data, StandardCharsets.ISO_8859_1) + "\"");
        } else if (verb.equals("write")) {
            byte[] data = SessionServer.bytes(w.length > 2 ? w[2] : "");
            // create: name length, access 2 (write), disposition 1 (new file), flags, name;
            // answer: handle, status
            send(0, new int[] {name.length, 2, 1, 0, 0, 0}, -1, name, null);
            byte[] a = take(6);
            int handle = SessionServer.readShort(a, 2), status = SessionServer.readShort(a, 4);
            if (status != 0) {
                System.out.println("cdm write " + path + ": create refused, status " + status);
                return;
            }
            // write: handle, offset (4 bytes), length, data; answer: handle, bytes written, status
            send(4, new int[] {handle, 0, 0, data.length}, -1, null, data);
            byte[] r = take(8);
            close(handle);
            System.out.println("cdm write " + path + ": status " + SessionServer.readShort(r, 6)
                    + ", " + SessionServer.readShort(r, 4) + " bytes written");
        } else {
            System.out.println("cdm: unknown request " + verb + "; line skipped");
        }
    }

    void close(int handle) throws IOException {
        send(2, new int[] {handle}, -1, null, null);
    }

    /** A request: command, request number, 2-byte fields, an optional byte field, name, data. */
    void send(int command, int[] shorts, int oneByte, byte[] name, byte[] data) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(command);
        p.write(++request & 0xFF);
        for (int v : shorts) SessionServer.writeShort(p, v);
        if (oneByte >= 0) p.write(oneByte);
        if (name != null) p.write(name, 0, name.length);
        if (data != null) p.write(data, 0, data.length);
        server.sendChannel("CTXCDM", p.toByteArray());
    }

    /** A name of an entry; the client pads short names with NULs. */
    static String text(byte[] b, int at, int length) {
        String s = new String(b, at, Math.min(length, b.length - at), StandardCharsets.ISO_8859_1);
        return s.indexOf(0) >= 0 ? s.substring(0, s.indexOf(0)) : s;
    }
}
