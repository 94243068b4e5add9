/*
 * Stand-in for the server side of the control channel (CTXCTL), part of the session server
 * stand-in: no such server can be had here. Written from what the client's control driver reads
 * and writes, it names the client's answers; the server's requests are plain "CTXCTL DATA" lines
 * (2-byte length, command, pad, body): 0 asks for the client's settings (2-byte offset of the
 * first item, item count; items of 2-byte type, length, pad, value), 2 tells the session state,
 * 9 asks the client to open a URL or program (2-byte offset, then the name and a NUL).
 */
package standin;

class CtlChannel {

    /** The client's data on CTXCTL, from b[from] on. */
    static void print(byte[] b, int from) {
        int command = b[from + 2] & 0xFF;
        if (command == 1) {
            StringBuilder s = new StringBuilder("client> control: settings answer");
            int at = from + 4 + SessionServer.readShort(b, from + 4), count = b[from + 6] & 0xFF;
            for (int i = 0; i < count && at + 4 <= b.length; i++) {
                int type = SessionServer.readShort(b, at), length = b[at + 2] & 0xFF;
                s.append(", item ").append(type).append(": ").append(type == 3
                        ? "largest data " + SessionServer.readShort(b, at + 4)
                        : type == 6 ? "enabled " + b[at + 4] : "value " + b[at + 4]);
                at += Math.max(length, 4);
            }
            System.out.println(s);
        } else if (command == 10) {
            int status = b[from + 4];
            System.out.println("client> control: open program answer " + status + (status == 0 ? " (opened)" : " (not opened)"));
        } else if (command == 3) {
            StringBuilder name = new StringBuilder();
            for (int at = from + 4 + SessionServer.readShort(b, from + 4); at + 1 < b.length && SessionServer.readShort(b, at) != 0; at += 2) {
                name.append((char) SessionServer.readShort(b, at));
            }
            System.out.println("client> control: application launch request " + name);
        }
    }
}
