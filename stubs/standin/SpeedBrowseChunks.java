/*
 * Stand-in for the server side of the image chunk channel (CTXSBR, SpeedBrowse), part of the
 * session server stand-in: no such server can be had here. Written from what the client's
 * SpeedBrowse driver reads. An input line "chunk ID FILE" sends the file's bytes as chunk ID:
 * a create command with the first part, a grow command for each further part, then finish
 * (each command: 2-byte length, command, pad, 2-byte chunk id, its fields and data). The display
 * channel's cache orders then name the chunk as a key of an image (see README "Image chunks").
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class SpeedBrowseChunks {

    /** The client's part size unless the server commits another. */
    static final int PART = 1024;

    /** Runs one "chunk" input line (the words after "chunk"). */
    static void run(SessionServer server, String line) throws IOException {
        String[] w = line.trim().split("\\s+", 2);
        int id = Integer.parseInt(w[0]);
        byte[] data = Files.readAllBytes(new File(w[1]).toPath());
        int first = Math.min(PART, data.length);
        server.sendChannel("CTXSBR", command(2, id, new int[] {data.length, first}, data, 0, first));
        for (int at = first; at < data.length; at += PART) {
            int n = Math.min(PART, data.length - at);
            server.sendChannel("CTXSBR", command(3, id, new int[] {n}, data, at, n));
        }
        server.sendChannel("CTXSBR", command(4, id, new int[0], data, 0, 0));
    }

    static byte[] command(int op, int id, int[] fields, byte[] data, int at, int n) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        SessionServer.writeShort(c, 2 + 2 * fields.length + n);
        c.write(op);
        c.write(0);
        SessionServer.writeShort(c, id);
        for (int f : fields) SessionServer.writeShort(c, f);
        c.write(data, at, n);
        return c.toByteArray();
    }
}
