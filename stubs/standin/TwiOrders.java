/*
 * Part of the session server stand-in (see SessionServer): the seamless window (TWI) orders
 * that the server sends on the client's CTXTWI channel, written from what the client's TWI
 * driver reads. Each order is an opcode byte, the 2-byte length of its body, then the body;
 * numbers are little-endian, a rectangle is left, top, right, bottom.
 *
 * Input lines (after "twi"):
 *   start W H                     seamless session start for a work area of W x H, with the
 *                                 window metrics (borders, corners, caption, icon, screen)
 *   open ID X Y W H "TITLE" [STYLE]  a new top-level window (STYLE hex, default 10C00000:
 *                                 visible, with a caption)
 *   move ID X Y W H               new bounds of a window
 *   close ID                      the window is gone
 *
 * The client's log off request (control code 51) ends the session: the server sends its
 * termination command (5, length 1, type 1), and the client disconnects. Its request to start a
 * program in the session (0x34) is answered as started (0x32 with the request's handle, state 0), and a window of the program's
 * name opens (id 100 + handle). Its request to close a window (14 with the window's id, as the
 * connection centre's Terminate sends it) is answered with that window's close order.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class TwiOrders {

    /** The CTXTWI channel data of one input line. */
    static byte[] order(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (w[0].equals("start")) {
            int[] v = numbers(rest, 2);
            b.write(1); // screen count, as the client keeps it
            b.write(new byte[7], 0, 7);
            short16(b, v[0]);
            short16(b, v[1]);
            b.write(0);
            int32(b, 1);
            // then the window metrics: borders, corners, caption and icon sizes, the screen
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            int32(m, 0);
            int[] sizes = {4, 4, 1, 1, 0, 0, 0, 0, 16, 16, 16, 16, 0, 0, 0, 0};
            for (int i = 0; i < sizes.length; i++) short16(m, sizes[i]);
            short16(m, 18); // caption height
            short16(m, 18);
            short16(m, 16); // icon
            short16(m, 16);
            short16(m, v[0]);
            short16(m, v[1]);
            m.write(new byte[6], 0, 6);
            ByteArrayOutputStream both = new ByteArrayOutputStream();
            byte[] start = packet(1, b), metrics = packet(0x0D, m);
            both.write(start, 0, start.length);
            both.write(metrics, 0, metrics.length);
            return both.toByteArray();
        }
        if (w[0].equals("open")) {
            int q = rest.indexOf('"'), e = rest.indexOf('"', q + 1);
            int[] v = numbers(rest.substring(0, q), 5);
            String style = rest.substring(e + 1).trim();
            int32(b, v[0]);
            short16(b, 0); // effects
            int32(b, 0); // extended style
            int32(b, style.isEmpty() ? 0x10C00000 : (int) Long.parseLong(style, 16));
            rectangle(b, v);
            rectangle(b, v);
            int32(b, 0); // no owner
            byte[] title = rest.substring(q + 1, e).getBytes(StandardCharsets.ISO_8859_1);
            b.write(title, 0, title.length);
            b.write(0);
            return packet(10, b);
        }
        if (w[0].equals("move")) {
            int[] v = numbers(rest, 5);
            int32(b, v[0]);
            int32(b, 8); // only the bounds follow
            short16(b, 0);
            rectangle(b, v);
            return packet(12, b);
        }
        if (w[0].equals("close")) {
            int32(b, numbers(rest, 1)[0]);
            return packet(11, b);
        }
        throw new IllegalArgumentException("unknown TWI order: " + line);
    }

    /** The client's data on CTXTWI, from b[from] on. */
    static void received(SessionServer server, byte[] b, int from) throws java.io.IOException {
        if (b.length > from && (b[from] & 0xFF) == 51) {
            System.out.println("client> seamless: log off; server> session ends");
            server.sendPacket(new byte[] {5, 1, 1}, true);
        } else if (b.length > from + 17 && (b[from] & 0xFF) == 0x34) {
            int handle = (b[from + 7] & 0xFF) | (b[from + 8] & 0xFF) << 8;
            int end = from + 17;
            while (end < b.length && b[end] != 0) end++;
            String program = new String(b, from + 17, end - from - 17, StandardCharsets.ISO_8859_1);
            System.out.println("client> seamless: open " + program + " (handle " + handle + "); server> started");
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int32(reply, handle);
            int32(reply, 0);
            server.sendChannel("CTXTWI", packet(0x32, reply));
            server.sendChannel("CTXTWI", order("open " + (100 + handle) + " 40 40 200 120 \"" + program + "\""));
        } else if (b.length >= from + 7 && (b[from] & 0xFF) == 14) {
            int id = SessionServer.readShort(b, from + 3) | SessionServer.readShort(b, from + 5) << 16;
            System.out.println("client> seamless: close window " + id + "; server> closed");
            server.sendChannel("CTXTWI", order("close " + id));
        }
    }

    static byte[] packet(int opcode, ByteArrayOutputStream body) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(opcode);
        short16(p, body.size());
        p.write(body.toByteArray(), 0, body.size());
        return p.toByteArray();
    }

    /** X Y W H from v[1..4], as left, top, right, bottom. */
    static void rectangle(ByteArrayOutputStream b, int[] v) {
        int32(b, v[1]);
        int32(b, v[2]);
        int32(b, v[1] + v[3]);
        int32(b, v[2] + v[4]);
    }

    static int[] numbers(String s, int n) {
        String[] w = s.trim().split("\\s+");
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = Integer.parseInt(w[i]);
        return v;
    }

    static void short16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    static void int32(ByteArrayOutputStream b, int v) {
        short16(b, v);
        short16(b, v >> 16);
    }
}
