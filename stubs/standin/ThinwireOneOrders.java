/*
 * Part of the session server stand-in (see SessionServer): display orders of the older thinwire
 * version (thinwire 1) on the client's CTXTW channel, written from what the client's thinwire 1
 * decoder (ThinwireOneProtocol and its BitReader) reads. Numbers are little-endian.
 *
 * Input lines (after "tw1"):
 *   start W H                 0x83: the server asks for thinwire 1; the session is W x H, 8 bits
 *                             a pixel, with the bitmap cache sizes the client offers
 *   palette INDEX RRGGBB...   0x87: palette entries from INDEX on
 *   fill X Y W H INDEX        0x03: a rectangle filled with the solid brush of palette entry
 *                             INDEX (raster op F0, the brush copied)
 */
package standin;

import java.io.ByteArrayOutputStream;

public class ThinwireOneOrders {

    /** The CTXTW channel data of one input line. */
    static byte[] order(String line) {
        String[] w = line.trim().split("\\s+");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (w[0].equals("start")) {
            b.write(0x83);
            b.write(0);
            b.write(0);
            TwiOrders.short16(b, 0x8000); // cache index size
            TwiOrders.int32(b, 0x80000); // cache data size
            TwiOrders.int32(b, 0); // flags: no persistent cache
            TwiOrders.short16(b, 8); // bits a pixel
            TwiOrders.short16(b, 0);
            TwiOrders.short16(b, 20); // header size, up to the size list
            TwiOrders.short16(b, 1); // one size
            TwiOrders.short16(b, Integer.parseInt(w[1]));
            TwiOrders.short16(b, Integer.parseInt(w[2]));
        } else if (w[0].equals("palette")) {
            String rgb = w[2];
            b.write(0x87);
            b.write(Integer.parseInt(w[1]));
            b.write(0); // neither stored nor taken from the cache
            b.write(rgb.length() / 6 - 1);
            for (int i = 0; i < rgb.length(); i += 2) b.write(Integer.parseInt(rgb.substring(i, i + 2), 16));
        } else if (w[0].equals("fill")) {
            int[] v = TwiOrders.numbers(line.trim().substring(4), 5);
            b.write(0x03);
            b.write(0xF0);
            b.write(141); // brush: a direct colour, the byte after it
            b.write(v[4]);
            // x (11 bits), y (10 bits) and size form 7 (a packed pair follows)
            int packed = 7 << 21 | v[0] << 10 | v[1];
            b.write(packed >> 8);
            b.write(packed >> 16);
            b.write(packed);
            int pw = v[2] - 1, ph = v[3] - 1;
            b.write(pw);
            b.write(ph);
            b.write((pw >> 8) << 4 | ph >> 8);
        } else {
            throw new IllegalArgumentException("tw1 order? " + line);
        }
        return b.toByteArray();
    }
}
