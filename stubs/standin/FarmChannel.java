/*
 * Part of the session server stand-in (see SessionServer): the farm channel (CTXPN) that the
 * farm browser logs on through and reads a farm's applications from, written from what the
 * client's farm channel driver (005's PNVirtualDriver) reads and writes. The client's driver
 * opens the channel framed, so each line is one packet: 2-byte length, type byte, then fields
 * that hold offsets from the packet's start; numbers are little-endian, strings NUL-terminated
 * UTF-16 (or ASCII after the word "ascii").
 *
 * Input lines (after "pn"):
 *   caps HEX                 type 0: the server's capability list (HEX as the list is laid out;
 *                            the client answers with its own, type 1)
 *   logon                    type 3: asks for the user's credentials (answered with type 4)
 *   state N                  type 5: 0 logged on, 1 refused, 2 account expired, 3 ended
 *   farm [ascii] NAME        type 16: the farm's name (the client asks for updates, type 7)
 *   apps [ascii] [more] [removed] FOLDER\NAME;...  type 12: application entries (more: a part
 *                            follows; removed: the entries are no longer offered)
 *   launch [ascii] FOLDER\NAME  type 14: one entry to launch
 *   refresh                  type 11: the client asks for the whole list again (type 9)
 * An entry is its header, a common attribute record (folder, description, 640x480, 256
 * colours, TCP/IP) and an icon record with a blank 32x32 icon.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

class FarmChannel {

    static final String[] CLIENT = {"?", "capabilities answer", "?", "?", "credentials",
            "?", "logoff", "update enable", "update disable", "update request", "update cancel",
            "?", "?", "?", "?", "subscribe"};

    static int nextId = 1;

    /** The CTXPN channel data of one input line. */
    static byte[] packet(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        boolean ascii = rest.startsWith("ascii");
        if (ascii) rest = rest.substring(5).trim();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (w[0].equals("caps")) {
            byte[] caps = SessionServer.bytes(rest);
            b.write(0);
            SessionServer.writeShort(b, 8); // where the list starts
            b.write(1); // version
            b.write(0);
            b.write(caps, 0, caps.length);
            return wrap(0, b);
        } else if (w[0].equals("logon")) {
            b.write(0);
            SessionServer.writeShort(b, 0); // no saved password
            SessionServer.writeShort(b, 10); // no key
            SessionServer.writeShort(b, 0);
            return wrap(3, b);
        } else if (w[0].equals("state")) {
            b.write(0);
            int32(b, Integer.parseInt(rest));
            return wrap(5, b);
        } else if (w[0].equals("farm")) {
            b.write(0);
            int32(b, 0);
            SessionServer.writeShort(b, 10);
            byte[] name = text(rest, ascii);
            b.write(name, 0, name.length);
            return wrap(16, b);
        } else if (w[0].equals("apps") || w[0].equals("launch")) {
            boolean more = rest.startsWith("more ");
            if (more) rest = rest.substring(5).trim();
            boolean removed = rest.startsWith("removed ");
            if (removed) rest = rest.substring(8).trim();
            String[] names = w[0].equals("launch") ? new String[] {rest} : rest.split("\\s*;\\s*");
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            for (String n : names) {
                byte[] e = entry(n, ascii);
                entries.write(e, 0, e.length);
            }
            b.write(0);
            if (w[0].equals("launch")) {
                SessionServer.writeShort(b, 6);
            } else {
                SessionServer.writeShort(b, names.length);
                SessionServer.writeShort(b, 12);
                int32(b, (more ? 1 : 0) | (removed ? 16 : 0));
            }
            b.write(entries.toByteArray(), 0, entries.size());
            return wrap(w[0].equals("launch") ? 14 : 12, b);
        } else if (w[0].equals("refresh")) {
            return wrap(11, b);
        }
        throw new IllegalArgumentException("pn: unknown line " + line);
    }

    static byte[] wrap(int type, ByteArrayOutputStream body) {
        byte[] p = new byte[body.size() + 3];
        p[0] = (byte) p.length;
        p[1] = (byte) (p.length >> 8);
        p[2] = (byte) type;
        System.arraycopy(body.toByteArray(), 0, p, 3, body.size());
        return p;
    }

    /** One application entry; its offsets count from the entry's start. */
    static byte[] entry(String path, boolean ascii) {
        int cut = path.lastIndexOf('\\');
        byte[] name = text(path.substring(cut + 1), ascii), folder = text(cut < 0 ? "" : path.substring(0, cut), ascii);
        int at = 12 + 32 + 16;
        int nameAt = at, folderAt = nameAt + name.length, descAt = folderAt + folder.length, iconAt = descAt + name.length;
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        SessionServer.writeShort(e, iconAt + 640);
        SessionServer.writeShort(e, nameAt);
        SessionServer.writeShort(e, 2); // attribute records
        SessionServer.writeShort(e, 12);
        int32(e, nextId++);
        // common attributes
        SessionServer.writeShort(e, 32);
        SessionServer.writeShort(e, 1);
        int32(e, 0);
        SessionServer.writeShort(e, folderAt);
        SessionServer.writeShort(e, descAt);
        int32(e, 1); // TCP/IP
        int32(e, 0);
        SessionServer.writeShort(e, 640);
        SessionServer.writeShort(e, 480);
        e.write(new byte[] {2, 1, 0, 0, 0, 1, 0, 0}, 0, 8); // colour, window type, scale, sound, video, encryption, desktop, pad
        // icon
        SessionServer.writeShort(e, 16);
        SessionServer.writeShort(e, 2);
        int32(e, 0);
        int32(e, 0);
        SessionServer.writeShort(e, iconAt);
        SessionServer.writeShort(e, 0);
        e.write(name, 0, name.length);
        e.write(folder, 0, folder.length);
        e.write(name, 0, name.length);
        e.write(new byte[640], 0, 640);
        return e.toByteArray();
    }

    static byte[] text(String s, boolean ascii) {
        return (s + "\0").getBytes(ascii ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16LE);
    }

    static void int32(ByteArrayOutputStream b, int v) {
        SessionServer.writeShort(b, v);
        SessionServer.writeShort(b, v >> 16);
    }

    /** The client's data on CTXPN, from b[from] on: names the packet and its plain fields. */
    static void print(byte[] b, int from) {
        if (b.length < from + 3) return;
        int type = b[from + 2] & 0xFF;
        StringBuilder s = new StringBuilder("client> farm channel: ").append(type < CLIENT.length ? CLIENT[type] : "type " + type);
        if (type == 4 && b.length >= from + 20) {
            s.append(", saved password ").append(SessionServer.readShort(b, from + 4))
                    .append(", user ").append(field(b, from, 6)).append(", domain ").append(field(b, from, 10))
                    .append(", logon type ").append(SessionServer.readShort(b, from + 18));
        } else if ((type == 6 || type == 7 || type == 15) && b.length >= from + 6) {
            s.append(' ').append(SessionServer.readShort(b, from + 4));
        } else if (type == 9 && b.length >= from + 12) {
            s.append(", method ").append(SessionServer.readShort(b, from + 4)).append(", status ").append(SessionServer.readShort(b, from + 8));
        }
        System.out.println(s);
    }

    /** A string the client sent as a 2-byte offset and 2-byte length at b[from + at]. */
    static String field(byte[] b, int from, int at) {
        int off = SessionServer.readShort(b, from + at), len = SessionServer.readShort(b, from + at + 2);
        if (off == 0 || from + off + len > b.length) return "(none)";
        return new String(b, from + off, len, StandardCharsets.UTF_16LE).replace("\0", "");
    }
}
