/*
 * Stand-in for the server side of the glyph font channel (CTXZLFK), part of the session server
 * stand-in: no such server can be had here. Written from what the client's font driver reads and
 * writes. An input line "font CRC FIRST LAST" (hex) makes a font of the machine's monospaced
 * face, 14 point, known to the client by the number CRC: the font's header, its character range
 * FIRST..LAST, then a 1-bit bitmap of each character drawn here. The client's requests on the
 * channel are printed by name.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class GlyphFonts {

    static final Font FACE = new Font(Font.MONOSPACED, Font.PLAIN, 14);
    static final FontMetrics METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY).getGraphics().getFontMetrics(FACE);

    final SessionServer server;

    GlyphFonts(SessionServer server) {
        this.server = server;
    }

    /** Runs one "font" input line (the words after "font"). */
    void run(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        int crc = (int) Long.parseLong(w[0], 16), first = Integer.parseInt(w[1], 16), last = Integer.parseInt(w[2], 16);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeInt(b, crc);
        byte[] header = header();
        b.write(header, 0, header.length);
        writeInt(b, METRICS.getAscent());
        writeInt(b, METRICS.getDescent());
        send(0x86, b.toByteArray());
        b.reset();
        writeInt(b, crc);
        SessionServer.writeShort(b, first);
        SessionServer.writeShort(b, last - first + 1);
        send(0x87, b.toByteArray());
        sendBitmaps(first, last);
    }

    /** The font's 92-byte header: baseline, size, weight, pitch, point size, 8 attribute bytes, 64-byte name. */
    static byte[] header() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int[] header = {-METRICS.getAscent(), METRICS.getHeight(), 400, 1, FACE.getSize()};
        for (int v : header) writeInt(b, v);
        b.write(new byte[8], 0, 8);
        byte[] name = FACE.getFontName().getBytes("ISO-8859-1");
        b.write(name, 0, Math.min(name.length, 63));
        b.write(new byte[64 - Math.min(name.length, 63)], 0, 64 - Math.min(name.length, 63));
        return b.toByteArray();
    }

    /**
     * One bitmap command a character: first, last, size, height, left, width, top, pad, rows; a
     * bit is set where the character leaves its cell clear (the client draws set bits in the
     * background colour, clear bits in the text colour).
     */
    void sendBitmaps(int first, int last) throws IOException {
        int height = METRICS.getAscent() + METRICS.getDescent();
        for (int c = first; c <= last; c++) {
            int width = Math.max(1, METRICS.charWidth((char) c));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
            Graphics g = image.getGraphics();
            g.setFont(FACE);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 0, METRICS.getAscent());
            int rowBytes = (width + 7) / 8;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int[] fields = {c, c, rowBytes * height, height, 0, width, 0, 0};
            for (int v : fields) SessionServer.writeShort(b, v);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < rowBytes * 8; x += 8) {
                    int bits = 0;
                    for (int i = 0; i < 8; i++) {
                        if (x + i < width && (image.getRGB(x + i, y) & 0xFFFFFF) == 0) bits |= 0x80 >> i;
                    }
                    b.write(bits);
                }
            }
            send(0x88, b.toByteArray());
        }
    }

    /** The client's data on CTXZLFK, from b[from] on, named. */
    void received(byte[] b, int from) {
        int command = b[from + 2] & 0xFF, at = from + 4;
        if (command == 0x81) {
            System.out.println("client> fonts: query answer");
        } else if (command == 0x83) {
            System.out.println("client> fonts: request for the ranges of font " + SessionServer.readShort(b, at));
        } else if (command == 0x90) {
            System.out.println("client> fonts: request for the range of character " + SessionServer.readShort(b, at));
        } else if (command == 0x85) {
            System.out.println("client> fonts: request for the glyphs of " + SessionServer.readShort(b, at) + " range(s)");
        }
    }

    void send(int command, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        SessionServer.writeShort(b, body.length);
        b.write(command);
        b.write(0);
        b.write(body, 0, body.length);
        server.sendChannel("CTXZLFK", b.toByteArray());
    }

    static void writeInt(ByteArrayOutputStream b, int v) {
        SessionServer.writeShort(b, v);
        SessionServer.writeShort(b, v >> 16);
    }
}
