/*
 * Stand-in for the server side of the local text echo channel (CTXZLC), part of the session
 * server stand-in: no such server can be had here. Written from what the client's echo driver
 * reads and writes. An input line "zl field ID X Y W H" describes a text field of the session's
 * screen (X, Y, W, H in pixels): it first sends the glyph font of GlyphFonts (characters 20..7e)
 * on CTXZLFK, known by the CRC of its header, then on CTXZLC opens the field as channel ID, sets
 * that font, the field's colours (black on white) and its caret, and starts the echo; a field line
 * not run before first negotiates the echo's capabilities (protocol version 2). "zl ack ID"
 * tells the client that the server has taken its keys for field ID. The client's messages on
 * CTXZLC are printed by name; its echo on and off are answered for its side, and an on after an
 * off opens the fields again.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ZlFields {

    final SessionServer server;
    /** The field lines run, opened again when the client switches its echo back on. */
    final List<String> fields = new ArrayList<String>();
    boolean off;

    ZlFields(SessionServer server) {
        this.server = server;
    }

    /** Runs one "zl" input line (the words after "zl"). */
    synchronized void run(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        int id = Integer.parseInt(w[1]);
        if (w[0].equals("ack")) {
            send(0x8c, new byte[] {(byte) id, 0, 0, 0});
            return;
        }
        if (!fields.contains(line)) {
            fields.add(line);
            // capabilities from 4 on, 1 of them: protocol version (1), 5 bytes, mode 0, version 2
            send(0x80, new byte[] {4, 0, 1, 0, 1, 0, 5, 0, 2});
        }
        int x = Integer.parseInt(w[2]), y = Integer.parseInt(w[3]), width = Integer.parseInt(w[4]), height = Integer.parseInt(w[5]);
        byte[] header = GlyphFonts.header();
        int crc = crc(header);
        server.fonts.run(Integer.toHexString(crc) + " 20 7e");
        // open: channel, pad, type 1 (a text field); left, top, font context, session id (the
        // client's buffer length, 1460), bottom; origin; field rectangle; selection mode 0
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(id);
        b.write(0);
        SessionServer.writeShort(b, 1);
        int[] open = {0, 0, 0, 1460, 0, 0, 0, x, y, x + width, y + height};
        for (int v : open) GlyphFonts.writeInt(b, v);
        SessionServer.writeShort(b, 0);
        send(0x83, b.toByteArray());
        // font: channel, 1 (load), pad, cache index 0, offset of the header
        b.reset();
        b.write(new byte[] {(byte) id, 1, 0, 0, 0, 0, 8, 0}, 0, 8);
        b.write(header, 0, header.length);
        send(0x86, b.toByteArray());
        // colours: text, background, caret, selection, two unused
        write(id, 4, new int[] {0x000000, 0xFFFFFF, 0x000000, 0x3399FF, 0, 0});
        // caret: x1, y1, x2, y2, display mode 0
        int top = y + (height - GlyphFonts.METRICS.getHeight()) / 2;
        write(id, 1, new int[] {x + 2, top, x + 4, top + GlyphFonts.METRICS.getHeight(), 0});
        write(id, 12, new int[0]);
    }

    void write(int id, int command, int[] values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(id);
        b.write(command);
        for (int v : values) GlyphFonts.writeInt(b, v);
        send(0x85, b.toByteArray());
    }

    void send(int command, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        SessionServer.writeShort(b, body.length);
        b.write(command);
        b.write(0);
        b.write(body, 0, body.length);
        server.sendChannel("CTXZLC", b.toByteArray());
    }

    /** The CRC by which the client knows a font header (CRC-32, polynomial 04c11db7, MSB first). */
    static int crc(byte[] data) {
        int crc = ~(((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
        for (int i = 4; i < data.length; i++) {
            int c = (crc >>> 24) << 24;
            for (int j = 0; j < 8; j++) c = (c << 1) ^ (c < 0 ? 0x04c11db7 : 0);
            crc = c ^ ((crc << 8) | (data[i] & 0xFF));
        }
        return ~crc;
    }

    /** The client's data on CTXZLC, from b[from] on, named. */
    synchronized void received(byte[] b, int from) throws IOException {
        int command = b[from + 2] & 0xFF;
        if (command == 0x87 || command == 0x89) {
            System.out.println("client> echo: " + (command == 0x87 ? "on" : "off"));
            // the answer for the client's side (0): off closes its fields
            send(command + 1, new byte[] {0, 0, 0, 0});
            if (command == 0x87 && off) {
                for (String field : fields) run(field);
            }
            off = command == 0x89;
        } else if (command == 0x8b) {
            System.out.println("client> echo: key in field " + (b[from + 4] & 0xFF) + " awaits the server");
        } else if (command == 0x81) {
            System.out.println("client> echo: capabilities answer");
        }
    }
}
