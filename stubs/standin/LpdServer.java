/*
 * Stand-in for a line printer daemon (LPD), the print server that the client's LPR printers
 * ("lpr#host:queue") send their jobs to; a separate host program, not part of the client. It
 * listens on loopback, takes the "receive a printer job" command of RFC 1179 for any queue, acks
 * each subcommand, and stores the job's data file (and its control file) under the given folder,
 * named as the client named them; it prints one line per file.
 *
 * Start: java -cp target/classes standin.LpdServer FOLDER [PORT]
 * The client's LPR code always connects to port 515, the default here.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LpdServer {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LpdServer FOLDER [PORT]");
            System.exit(2);
        }
        ServerSocket listener = listen(args.length > 1 ? Integer.parseInt(args[1]) : 515);
        System.out.println("lpd listening on " + listener.getLocalPort());
        serve(listener, new File(args[0]));
    }

    public static ServerSocket listen(int port) throws IOException {
        return new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    /** Takes one connection after another until the listener is closed. */
    public static void serve(ServerSocket listener, File folder) throws IOException {
        while (true) {
            try (Socket client = listener.accept()) {
                receive(new DataInputStream(client.getInputStream()), client.getOutputStream(), folder);
            } catch (IOException e) {
                if (listener.isClosed()) return;
                System.out.println("lpd: " + e);
            }
        }
    }

    static void receive(DataInputStream in, OutputStream out, File folder) throws IOException {
        String command = line(in);
        if (command == null || command.length() < 2 || command.charAt(0) != 2) {
            out.write(1);
            return;
        }
        String queue = command.substring(1);
        out.write(0);
        for (String sub; (sub = line(in)) != null; ) {
            // 2: control file, 3: data file, each "COUNT NAME"; 1 aborts the job
            if (sub.length() < 2 || sub.charAt(0) != 2 && sub.charAt(0) != 3) {
                out.write(sub.startsWith("\001") ? 0 : 1);
                continue;
            }
            String[] w = sub.substring(1).split(" ", 2);
            byte[] file = new byte[Integer.parseInt(w[0])];
            out.write(0);
            in.readFully(file);
            in.readByte();
            File target = new File(folder, new File(w[1]).getName());
            try (FileOutputStream f = new FileOutputStream(target)) {
                f.write(file);
            }
            out.write(0);
            System.out.println("lpd: queue " + queue + ", " + (sub.charAt(0) == 2 ? "control" : "data")
                    + " file " + target + ", " + file.length + " bytes");
        }
    }

    /** One line up to LF, or null at the end of the connection. */
    static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString("ISO-8859-1");
            b.write(c);
        }
        return b.toString("ISO-8859-1");
    }
}
